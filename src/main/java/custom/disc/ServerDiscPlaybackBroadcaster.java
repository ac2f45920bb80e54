/*
 * Tells every player tracking a block position that custom disc playback started or stopped there,
 * skipping players whose client has not registered the matching channel. Start packets carry the
 * position and then the override id. Stop packets carry only the position.
 */
package custom.disc;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class ServerDiscPlaybackBroadcaster {
	private ServerDiscPlaybackBroadcaster() {
	}

	public static void broadcastStart(class_3218 world, class_2338 pos, String overrideId) {
		for (class_3222 player : PlayerLookup.tracking(world, pos)) {
			if (!ServerPlayNetworking.canSend(player, CustomMusicDisc.PLAY_OVERRIDE_S2C_PACKET_ID)) {
				continue;
			}

			class_2540 buf = PacketByteBufs.create();
			// The position is written before the id, so the receiving side must read them in that
			// order.
			buf.method_10807(pos);
			buf.method_10788(overrideId, 1024);
			ServerPlayNetworking.send(player, CustomMusicDisc.PLAY_OVERRIDE_S2C_PACKET_ID, buf);
		}
	}

	public static void broadcastStop(class_3218 world, class_2338 pos) {
		for (class_3222 player : PlayerLookup.tracking(world, pos)) {
			if (!ServerPlayNetworking.canSend(player, CustomMusicDisc.STOP_OVERRIDE_S2C_PACKET_ID)) {
				continue;
			}

			class_2540 buf = PacketByteBufs.create();
			buf.method_10807(pos);
			ServerPlayNetworking.send(player, CustomMusicDisc.STOP_OVERRIDE_S2C_PACKET_ID, buf);
		}
	}
}

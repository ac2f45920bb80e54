// Stand-in for Fabric API's ServerPlayNetworking: the server's channel receivers, called on the network thread;
// a player can be sent to only on a channel that its client registered.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
	private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

	private ServerPlayNetworking() {
	}

	public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
		return RECEIVERS.putIfAbsent(channel, handler) == null;
	}

	public static boolean hasReceiver(class_2960 channel) {
		return RECEIVERS.containsKey(channel);
	}

	/**
	 * Fabric API checks the channels this player's client announced; this stub instead uses the
	 * modded flag and client receivers registered anywhere in the JVM.
	 */
	public static boolean canSend(class_3222 player, class_2960 channel) {
		return player.field_13987.modded && !player.method_14239() && ClientPlayNetworking.hasReceiver(channel);
	}

	public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
		byte[] bytes = buf.toByteArray();
		player.field_13987.sendRaw(() -> ClientPlayNetworking.receive(channel, new class_2540(bytes)));
	}

	public static void receive(class_3222 player, class_2960 channel, class_2540 buf) {
		PlayChannelHandler handler = RECEIVERS.get(channel);
		if (handler != null) {
			handler.receive(player.method_5682(), player, player.field_13987, buf, (id, reply) -> send(player, id, reply));
		}
	}

	@FunctionalInterface
	public interface PlayChannelHandler {
		void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
	}
}

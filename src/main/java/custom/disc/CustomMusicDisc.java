/*
 * Mod entry point that declares six packet ids under MOD_ID and registers receivers for the two
 * client-to-server ones. Each receiver reads its fields on the networking thread and hands the
 * work to ServerDiscOverrideState on the server thread through execute. On join, a player whose
 * client can receive both the apply-override and audio-chunk channels gets every current override
 * synced; any other player is disconnected.
 */
package custom.disc;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomMusicDisc implements ModInitializer {
	public static final String MOD_ID = "custom-music-disc";
	public static final class_2960 UPDATE_DISC_C2S_PACKET_ID = id("update_disc_c2s");
	public static final class_2960 PLAYBACK_FINISHED_C2S_PACKET_ID = id("playback_finished_c2s");
	public static final class_2960 APPLY_OVERRIDE_S2C_PACKET_ID = id("apply_override_s2c");
	public static final class_2960 AUDIO_CHUNK_S2C_PACKET_ID = id("audio_chunk_s2c");
	public static final class_2960 PLAY_OVERRIDE_S2C_PACKET_ID = id("play_override_s2c");
	public static final class_2960 STOP_OVERRIDE_S2C_PACKET_ID = id("stop_override_s2c");
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		// State is initialized before any receiver can hand it work.
		ServerDiscOverrideState.initialize();

		// The hand value then three strings of at most 1024 characters each; this read order must
		// match the sender's write order.
		ServerPlayNetworking.registerGlobalReceiver(UPDATE_DISC_C2S_PACKET_ID, (server, player, handler, buf, responseSender) -> {
			class_1268 hand = buf.method_10818(class_1268.class);
			String songName = buf.method_10800(1024);
			String artist = buf.method_10800(1024);
			String audioUrl = buf.method_10800(1024);
			server.execute(() -> ServerDiscOverrideState.applyPlayerUpdate(server, player, hand, songName, artist, audioUrl));
		});

		// Sent by ClientDiscPlaybackManager when a track reaches its natural end.
		ServerPlayNetworking.registerGlobalReceiver(PLAYBACK_FINISHED_C2S_PACKET_ID, (server, player, handler, buf, responseSender) -> {
			class_2338 pos = buf.method_10811();
			String overrideId = buf.method_10800(1024);
			server.execute(() -> ServerDiscOverrideState.handlePlaybackFinished(player, pos, overrideId));
		});

		// Clients without the mod's channels are disconnected.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			server.execute(() -> {
				// Only these two channels are tested; a client missing either is kicked with the
				// message below and gets no sync.
				if (!ServerPlayNetworking.canSend(handler.method_32311(), APPLY_OVERRIDE_S2C_PACKET_ID)
					|| !ServerPlayNetworking.canSend(handler.method_32311(), AUDIO_CHUNK_S2C_PACKET_ID)) {
					handler.method_14367(class_2561.method_43470("Missing required client mod: Custom Music Disc (" + MOD_ID + ")"));
					return;
				}
				ServerDiscOverrideState.syncAllTo(handler.method_32311());
			});
		});

		LOGGER.info("Custom Music Disc initialized");
	}

	/**
	 * Namespaces a path under MOD_ID, e.g. custom-music-disc:update_disc_c2s.
	 */
	private static class_2960 id(String path) {
		return new class_2960(MOD_ID, path);
	}
}

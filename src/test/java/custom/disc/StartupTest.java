/*
 * Launches one game, shared by every test, in a temporary folder seeded first with a server store,
 * a client store and a server audio cache, then checks what starting and joining do with them:
 * pruning of cached audio that no stored recording names, channel registration on both sides,
 * loading of the client store, metadata sent at once to a modded joiner with its audio only after
 * 2.5 s, and disconnection of a client without the mod.
 */
package custom.disc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import host.Game;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
	/**
	 * No download from this URL is expected: its audio already sits in the server's cache under
	 * the URL's key, so the joiner's copy can only come from the server.
	 */
	private static final String URL = "http://127.0.0.1:9/stored.ogg";
	private static final byte[] AUDIO = new byte[70_000];

	@TempDir
	static Path gameDir;
	static Path serverAudio;
	static Game game;

	@BeforeAll
	static void startWithStoredRecordings() throws Exception {
		// A fixed seed gives the same 70,000 bytes on each run, for the byte-for-byte check after
		// the transfer.
		new Random(7).nextBytes(AUDIO);
		Path config = Files.createDirectories(gameDir.resolve("config/custom-music-disc"));
		Files.writeString(config.resolve("server-overrides.json"),
				"{\"stored\": {\"songName\": \"Stored Song\", \"artist\": \"Stored Artist\", \"audioUrl\": \"" + URL + "\"}}");
		Files.writeString(config.resolve("overrides.json"),
				"{\"client-only\": {\"songName\": \"Local Song\", \"artist\": \"Local Artist\", \"audioUrl\": \"https://example.com/local.ogg\"}}");
		serverAudio = Files.createDirectories(gameDir.resolve("custom-music-disc-audio-server"));
		Files.write(serverAudio.resolve(DiscOverrideData.audioCacheKey(URL) + ".ogg"), AUDIO);
		// Two audio endings that no recording names, which startup must delete, and one text file,
		// which it must keep.
		for (String leftover : List.of("stale.ogg", "old.wav", "notes.txt")) {
			Files.writeString(serverAudio.resolve(leftover), "left over from an older recording");
		}
		// Launching runs the entrypoints that read these folders, so every file above has to be
		// written first.
		game = Game.launch(gameDir);
	}

	@Test
	void serverStartPrunesAudioNoRecordingNamesAndRegistersItsChannels() {
		assertTrue(Files.exists(serverAudio.resolve(DiscOverrideData.audioCacheKey(URL) + ".ogg")));
		assertFalse(Files.exists(serverAudio.resolve("stale.ogg")));
		assertFalse(Files.exists(serverAudio.resolve("old.wav")));
		assertTrue(Files.exists(serverAudio.resolve("notes.txt")));
		assertTrue(ServerPlayNetworking.hasReceiver(CustomMusicDisc.UPDATE_DISC_C2S_PACKET_ID));
		assertTrue(ServerPlayNetworking.hasReceiver(CustomMusicDisc.PLAYBACK_FINISHED_C2S_PACKET_ID));
	}

	@Test
	void clientStartLoadsItsStoreCreatesItsCacheAndRegistersItsChannels() {
		assertTrue(Files.isDirectory(gameDir.resolve("custom-music-disc-audio")));
		assertEquals("Local Artist - Local Song", DiscOverrideManager.getNowPlayingText("client-only").getString());
		for (var channel : List.of(CustomMusicDisc.APPLY_OVERRIDE_S2C_PACKET_ID, CustomMusicDisc.AUDIO_CHUNK_S2C_PACKET_ID,
				CustomMusicDisc.PLAY_OVERRIDE_S2C_PACKET_ID, CustomMusicDisc.STOP_OVERRIDE_S2C_PACKET_ID)) {
			assertTrue(ClientPlayNetworking.hasReceiver(channel), channel.toString());
		}
	}

	@Test
	void joiningClientGetsMetadataAtOnceAndAudioFromTwoAndAHalfSecondsOn() throws Exception {
		Path clientStore = gameDir.resolve("config/custom-music-disc/overrides.json");
		Path clientAudio = gameDir.resolve("custom-music-disc-audio/" + DiscOverrideData.audioCacheKey(URL) + ".ogg");
		long joined = System.currentTimeMillis();
		game.join("Joiner", true);
		assertTrue(Game.await(() -> TestGame.read(clientStore).contains("Stored Song"), 2_000));
		// The metadata has arrived but the audio must still be missing; it may then arrive within
		// ten seconds, but not before 2.5 s from joining.
		assertFalse(Files.exists(clientAudio));
		assertTrue(Game.await(() -> Files.exists(clientAudio), 10_000));
		assertTrue(System.currentTimeMillis() - joined >= 2_500);
		assertArrayEquals(AUDIO, Files.readAllBytes(clientAudio));
	}

	@Test
	void clientWithoutTheModIsDisconnected() {
		class_3222 vanilla = game.join("Vanilla", false);
		// Without the mod the joiner has no client in this game, so the server must drop it within
		// five seconds, give a reason naming the mod, and no longer list it.
		assertTrue(Game.await(vanilla::method_14239, 5_000));
		assertEquals("Missing required client mod: Custom Music Disc (custom-music-disc)", vanilla.field_13987.disconnectReason.getString());
		assertFalse(game.server.method_3760().method_14571().contains(vanilla));
	}
}

/*
 * Drives the client side of the disc mod with no recording involved. Metadata and audio chunks are
 * sent either as real server-to-client packets or by calling DiscOverrideManager's handlers on the
 * client. Each test then checks the resulting files in the override store and the audio cache. One
 * game and one temporary directory are shared by every test, so each test uses its own override id
 * and URL, and so its own cache file named by DiscOverrideData.audioCacheKey.
 */
package custom.disc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import host.Game;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientAudioTest {
	@TempDir
	static Path gameDir;
	static Game game;
	static Path audioDir;

	@BeforeAll
	static void launch() {
		game = TestGame.launchAndJoin(gameDir);
		// The client audio cache: a finished transfer lands here as the URL's cache key plus .ogg.
		audioDir = gameDir.resolve("custom-music-disc-audio");
	}

	private static byte[] audio(int size) {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the bytes depend only on the size, so repeating a call with
		// the same size gives the same bytes.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	private static void sendMetadata(String id, String song, String artist, String url) {
		class_2540 buf = PacketByteBufs.create();
		// Field order is override id, song, artist, URL; the first test sends a blank song, artist
		// and URL to remove the override.
		buf.method_10788(id, 1024).method_10788(song, 1024).method_10788(artist, 1024).method_10788(url, 1024);
		ServerPlayNetworking.send(game.player, CustomMusicDisc.APPLY_OVERRIDE_S2C_PACKET_ID, buf);
	}

	/** Expects the URL's audio under the id, as the metadata the server sends first does. */
	private static String expect(String id, String url) {
		// Calls the client handler directly, skipping the packet, so the chunks that follow find
		// an override whose URL matches their key; the URLs passed here are already in normalized
		// form, so this key equals the one the client derives.
		game.onClient(() -> DiscOverrideManager.applyOverrideFromServer(id, "Song", "Artist", url));
		return DiscOverrideData.audioCacheKey(url);
	}

	private static void chunk(String id, String key, int totalSize, int index, int count, byte[] bytes) {
		game.onClient(() -> DiscOverrideManager.handleAudioChunkFromServer(id, key, totalSize, index, count, bytes));
	}

	@Test
	void metadataStoresAnOverrideAndABlankUrlRemovesItWithItsAudio() throws Exception {
		Path store = gameDir.resolve("config/custom-music-disc/overrides.json");
		String url = "https://example.com/stored.ogg";
		// A cache file that no override names, which storing an override is expected to delete.
		Files.writeString(audioDir.resolve("stale.ogg"), "no override names this file");
		sendMetadata("stored", "Stored Song", "Stored Artist", url);
		assertTrue(Game.await(() -> TestGame.read(store).contains("\"songName\": \"Stored Song\"") && !Files.exists(audioDir.resolve("stale.ogg")), 5_000));

		String key = DiscOverrideData.audioCacheKey(url);
		// One chunk holding all 100 bytes completes the transfer at once, so the file is checked
		// right away without waiting.
		chunk("stored", key, 100, 0, 1, audio(100));
		assertTrue(Files.exists(audioDir.resolve(key + ".ogg")));
		// Blank song, artist and URL remove the entry together with its cached audio.
		sendMetadata("stored", "", "", "");
		assertTrue(Game.await(() -> !TestGame.read(store).contains("stored") && !Files.exists(audioDir.resolve(key + ".ogg")), 5_000));
	}

	@Test
	void chunkPacketsAreReassembledIntoTheCacheFile() throws Exception {
		String key = expect("packets", "https://example.com/packets.ogg");
		byte[] bytes = audio(70_000);
		for (int index = 0; index < 3; index++) {
			class_2540 buf = PacketByteBufs.create();
			// Each packet carries the id, the key, the total size, its index and the count of 3;
			// cutting 70,000 bytes at 30,720 gives slices of 30,720, 30,720 and 8,560.
			buf.method_10788("packets", 1024).method_10788(key, 1024).writeInt(bytes.length).writeInt(index).writeInt(3);
			buf.method_10813(Arrays.copyOfRange(bytes, index * 30_720, Math.min(bytes.length, (index + 1) * 30_720)));
			ServerPlayNetworking.send(game.player, CustomMusicDisc.AUDIO_CHUNK_S2C_PACKET_ID, buf);
		}
		Path file = audioDir.resolve(key + ".ogg");
		// These chunks travel as packets, so the file is awaited rather than checked at once.
		assertTrue(Game.await(() -> Files.exists(file), 5_000));
		assertArrayEquals(bytes, Files.readAllBytes(file));
	}

	@Test
	void outOfOrderChunksAreDroppedWhileChunkZeroOrAChangedTransferRestarts() throws Exception {
		String key = expect("ordered", "https://example.com/ordered.ogg");
		byte[] bytes = audio(40);
		byte[] first = Arrays.copyOf(bytes, 20);
		byte[] second = Arrays.copyOfRange(bytes, 20, 40);
		Path file = audioDir.resolve(key + ".ogg");
		// A chunk 1 before any chunk 0 is dropped. A chunk 0 with other bytes, and then the right
		// chunk 0, each restart the transfer, so nothing is written until the matching chunk 1
		// arrives.
		chunk("ordered", key, 40, 1, 2, second);
		chunk("ordered", key, 40, 0, 2, audio(20));
		chunk("ordered", key, 40, 0, 2, first);
		assertFalse(Files.exists(file));
		chunk("ordered", key, 40, 1, 2, second);
		assertArrayEquals(bytes, Files.readAllBytes(file));

		// Same id but a new URL, and so a new key.
		String otherKey = expect("ordered", "https://example.com/replaced.ogg");
		chunk("ordered", otherKey, 40, 0, 2, audio(20));
		// A total of 60 in 3 chunks differs from the 40 in 2 that chunk 0 began, so the transfer
		// restarts; the chunk 1 after that no longer follows a chunk 0 and is dropped.
		chunk("ordered", otherKey, 60, 1, 3, second);
		chunk("ordered", otherKey, 40, 1, 2, second);
		assertFalse(Files.exists(audioDir.resolve(otherKey + ".ogg")));
	}

	@Test
	void badMetadataEscapingKeysAndTinyFilesWriteNothing() {
		String key = expect("rejected", "https://example.com/rejected.ogg");
		// In order: an empty id, a total of zero, index 1 of a single chunk, a key that climbs out
		// of the cache directory, and a 16-byte file; none of them may create a file.
		chunk("", key, 40, 0, 1, audio(40));
		chunk("rejected", key, 0, 0, 1, new byte[0]);
		chunk("rejected", key, 40, 1, 1, audio(40));
		chunk("rejected", "../escaped", 40, 0, 1, audio(40));
		chunk("rejected", key, 16, 0, 1, audio(16));
		assertFalse(Files.exists(audioDir.resolve(key + ".ogg")));
		assertFalse(Files.exists(gameDir.resolve("escaped.ogg")));
	}
}

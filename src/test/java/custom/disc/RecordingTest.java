/*
 * Records discs end to end on one shared game, against a local server that serves a tone under
 * several paths, plain text, a 13 MB block of zeros and a damaged MP3. Most tests hold a new
 * vanilla disc and save song, artist and URL through the edit screen. They then check the chat
 * answer, the disc's tags and display, both override stores and both audio caches. The server
 * processes audio and answers later, so many checks await chat lines or files.
 */
package custom.disc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import host.Game;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1813;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordingTest {
	@TempDir
	static Path gameDir;
	static Game game;
	static String host;

	@BeforeAll
	static void launch() throws Exception {
		byte[] tone = TestGame.tone(0.5);
		// Damaged from byte 20000 on, so ffmpeg reports a decoding error for nearly every frame
		byte[] damaged = TestGame.tone(120, ".mp3");
		// Every 16th byte from index 20,000 on is inverted: 20,000, 20,016, 20,032 and so on.
		for (int index = 20_000; index < damaged.length; index += 16) {
			damaged[index] ^= (byte) 0xFF;
		}
		host = TestGame.serve(Map.of("/tone.wav", tone, "/other.wav", tone, "/slow.wav", tone, "/slow-other.wav", tone,
				"/text.wav", "this is not audio at all".getBytes(), "/huge.wav", new byte[13 * 1024 * 1024],
				"/stall.wav", tone, "/damaged.mp3", damaged));
		game = TestGame.launchAndJoin(gameDir);
	}

	private static class_1799 newDisc() {
		return TestGame.hold(game, new class_1799(class_1802.MUSIC_DISC_CAT));
	}

	@Test
	void editScreenOpensPrefilledAndKeepsABadUrlOnScreen() {
		class_1799 disc = newDisc();
		disc.method_7948().method_10582("CustomMusicDiscSongName", "Old Song");
		game.useItem(class_1268.field_5808);
		assertInstanceOf(CustomMusicDiscConfigScreen.class, game.screen());
		// Field labels, the hint and the disc's item id come first, then the current values: the
		// song name prefilled from the tag, with artist and URL blank.
		assertEquals(List.of("Song Name", "Artist", "Audio URL", "Upload your audio file to https://catbox.moe/ to get a direct URL.",
				"minecraft:music_disc_cat", "Old Song", "", "", "Save"), game.screenText());

		List<String> answer = TestGame.record(game, "Song", "Artist", "not a url");
		// An invalid URL is refused with DiscOverrideData's message after the Recording failed
		// prefix, shown in style color class_124.field_1061, and the screen stays open.
		assertEquals(List.of("[Custom Music Disc] Recording failed: audio URL is not a valid URL"), answer);
		assertEquals(class_124.field_1061, game.chat().get(game.chat().size() - 1).method_10866().method_10973());
		assertInstanceOf(CustomMusicDiscConfigScreen.class, game.screen());
		game.onClient(() -> game.screen().method_25419());
	}

	@Test
	void recordingLeavesTheSongOnTheDiscInBothStoresAndTheSameAudioOnBothSides() throws Exception {
		class_1799 disc = newDisc();
		List<String> answer = TestGame.record(game, "Song", "Artist", host + "/tone.wav");
		// A valid recording answers twice, first while processing and then once saved, and the
		// screen closes.
		assertEquals(List.of("[Custom Music Disc] Processing audio...", "[Custom Music Disc] Recording saved successfully."), answer);
		assertNull(game.screen());

		class_2487 nbt = disc.method_7969();
		String id = nbt.method_10558("CustomMusicDiscOverrideId");
		// The pending request id is empty again once the request has finished.
		assertEquals(List.of("Song", "Artist", host + "/tone.wav", ""), List.of(nbt.method_10558("CustomMusicDiscSongName"),
				nbt.method_10558("CustomMusicDiscArtist"), nbt.method_10558("CustomMusicDiscAudioUrl"), nbt.method_10558("CustomMusicDiscPendingRequestId")));
		class_2561 name = disc.method_7964();
		// The name stays Music Disc in style color class_124.field_1075, and the lowest HideFlags
		// bit must be set.
		assertEquals("Music Disc", name.getString());
		assertEquals(class_124.field_1075, name.method_10866().method_10973());
		assertFalse(name.method_10866().method_10966());
		assertTrue(disc.method_7958());
		assertEquals(1, nbt.method_10550("HideFlags") & 1);

		// Both stores write the same entry under the disc's override id, indented four spaces; the
		// client store is written later, so it is awaited.
		String stored = "\"" + id + "\": {\n    \"songName\": \"Song\",\n    \"artist\": \"Artist\",\n    \"audioUrl\": \"" + host + "/tone.wav\"";
		assertTrue(TestGame.read(gameDir.resolve("config/custom-music-disc/server-overrides.json")).contains(stored));
		assertTrue(Game.await(() -> TestGame.read(gameDir.resolve("config/custom-music-disc/overrides.json")).contains(stored), 5_000));
		String file = DiscOverrideData.audioCacheKey(host + "/tone.wav") + ".ogg";
		Path clientAudio = gameDir.resolve("custom-music-disc-audio").resolve(file);
		assertTrue(Game.await(() -> Files.exists(clientAudio), 5_000));
		byte[] serverBytes = Files.readAllBytes(gameDir.resolve("custom-music-disc-audio-server").resolve(file));
		// The server's file starts with the Ogg signature OggS, and the client received the very
		// same bytes.
		assertEquals("OggS", new String(serverBytes, 0, 4));
		assertArrayEquals(serverBytes, Files.readAllBytes(clientAudio));
	}

	@Test
	void tooltipShowsArtistAndSongInPlaceOfTheVanillaLine() {
		class_1799 disc = newDisc();
		assertEquals(List.of("Music Disc", "C418 - cat"), game.tooltip(disc).stream().map(class_2561::getString).toList());
		TestGame.record(game, "Tooltip Song", "Tooltip Artist", host + "/tone.wav");
		List<class_2561> lines = game.tooltip(disc);
		assertEquals(List.of("Music Disc", "Tooltip Artist - Tooltip Song"), lines.stream().map(class_2561::getString).toList());
		// The replacing line must keep the vanilla line's style.
		assertEquals(((class_1813) class_1802.MUSIC_DISC_CAT).method_8011().method_10866(), lines.get(1).method_10866());
	}

	@Test
	void blankUrlClearsTheDiscBothStoresAndTheAudio() {
		class_1799 disc = newDisc();
		TestGame.record(game, "Cleared", "Artist", host + "/other.wav");
		String id = disc.method_7969().method_10558("CustomMusicDiscOverrideId");
		Path clientAudio = gameDir.resolve("custom-music-disc-audio/" + DiscOverrideData.audioCacheKey(host + "/other.wav") + ".ogg");
		assertTrue(Game.await(() -> Files.exists(clientAudio), 5_000));

		int before = game.chat().size();
		TestGame.save(game, "", "", "");
		// Clearing is awaited on the disc itself; an empty server task then runs before the server
		// store is read.
		assertTrue(Game.await(() -> disc.method_7969() == null, 5_000));
		game.onServer(() -> { });
		assertEquals("Music Disc", disc.method_7964().getString());
		assertFalse(disc.method_7958());
		assertFalse(TestGame.read(gameDir.resolve("config/custom-music-disc/server-overrides.json")).contains(id));
		assertTrue(Game.await(() -> !TestGame.read(gameDir.resolve("config/custom-music-disc/overrides.json")).contains(id) && !Files.exists(clientAudio), 5_000));
		assertFalse(Files.exists(gameDir.resolve("custom-music-disc-audio-server/" + clientAudio.getFileName())));
		// Clearing a disc sends no chat message.
		assertEquals(List.of(), TestGame.chatSince(game, before));
	}

	@Test
	void sameDataAgainChangesNothingAndANewerRequestWins() throws Exception {
		class_1799 disc = newDisc();
		TestGame.record(game, "Same", "Artist", host + "/tone.wav");
		String id = disc.method_7969().method_10558("CustomMusicDiscOverrideId");
		int before = game.chat().size();
		TestGame.save(game, "Same", "Artist", host + "/tone.wav");
		// Saving the same song, artist and URL again starts no processing and produces no chat.
		settle();
		assertEquals(List.of(), TestGame.chatSince(game, before));

		TestGame.save(game, "Older", "Artist", host + "/slow.wav");
		// Two quick saves are both processed, but only one saved message appears; the extra second
		// shows that no late answer for the older save follows.
		TestGame.save(game, "Newer", "Artist", host + "/tone.wav?newer");
		assertTrue(Game.await(() -> TestGame.chatSince(game, before).contains("[Custom Music Disc] Recording saved successfully."), 10_000));
		Thread.sleep(1_000L);
		assertEquals(List.of("[Custom Music Disc] Processing audio...", "[Custom Music Disc] Processing audio...",
				"[Custom Music Disc] Recording saved successfully."), TestGame.chatSince(game, before));
		assertEquals("Newer", disc.method_7969().method_10558("CustomMusicDiscSongName"));
		// The new recording keeps the disc's override id.
		assertEquals(id, disc.method_7969().method_10558("CustomMusicDiscOverrideId"));
	}

	@Test
	void discIsFoundAfterItMovedToTheCursorOrTheGroundAndMissedWhenGone() {
		class_1799 disc = newDisc();
		int before = game.chat().size();
		TestGame.save(game, "Cursor", "", host + "/slow.wav");
		// The disc must carry a pending request before it moves, so the result has to find it
		// somewhere else.
		awaitPending(disc);
		game.onServer(() -> {
			game.player.method_6122(class_1268.field_5808, class_1799.field_8037);
			game.player.field_7512.method_34254(disc);
		});
		assertTrue(Game.await(() -> TestGame.chatSince(game, before).toString().contains("Recording saved"), 10_000));
		assertEquals("Cursor", disc.method_7969().method_10558("CustomMusicDiscSongName"));

		game.onServer(() -> game.player.field_7512.method_34254(class_1799.field_8037));
		TestGame.hold(game, disc);
		TestGame.save(game, "Ground", "", host + "/slow-other.wav");
		awaitPending(disc);
		game.onServer(() -> {
			game.player.method_6122(class_1268.field_5808, class_1799.field_8037);
			// This time the disc lies as an item entity at 40, 70, -40 in the player's world, and
			// the result still reaches it.
			game.player.method_51469().method_8649(new class_1542(game.player.method_51469(), 40.0, 70.0, -40.0, disc));
		});
		assertTrue(Game.await(() -> disc.method_7969().method_10558("CustomMusicDiscSongName").equals("Ground"), 10_000));

		class_1799 goneDisc = newDisc();
		int beforeGone = game.chat().size();
		TestGame.save(game, "Gone", "", host + "/slow.wav?gone");
		awaitPending(goneDisc);
		// With the disc gone from the hand and nowhere else, the request ends in the failure
		// message and the disc gets no override id.
		game.onServer(() -> game.player.method_6122(class_1268.field_5808, class_1799.field_8037));
		assertTrue(Game.await(() -> TestGame.chatSince(game, beforeGone).contains(
				"[Custom Music Disc] Recording failed: could not find the target disc after processing (keep it in inventory or near you)"), 10_000));
		assertEquals("", goneDisc.method_7969().method_10558("CustomMusicDiscOverrideId"));
	}

	private static void awaitPending(class_1799 disc) {
		assertTrue(Game.await(() -> disc.method_7985() && !disc.method_7969().method_10558("CustomMusicDiscPendingRequestId").isEmpty(), 5_000));
	}

	/** Lets a packet the client sent reach the server thread and be handled. */
	private static void settle() throws InterruptedException {
		Thread.sleep(500L);
		game.onServer(() -> { });
	}

	@Test
	void failedFetchesTellTheReasonAndLeaveTheDiscAlone() {
		class_1799 disc = newDisc();
		List<String> notFound = TestGame.record(game, "Song", "Artist", host + "/missing.ogg");
		// A 404 reports the download path's reason and then the direct path's reason, with no
		// exception class name in the text.
		assertTrue(notFound.get(1).startsWith("[Custom Music Disc] Recording failed: audio fetch failed (download path: audio URL returned HTTP 404; direct path: "), notFound.get(1));
		assertFalse(notFound.get(1).contains("Exception"), notFound.get(1));
		List<String> notAudio = TestGame.record(game, "Song", "Artist", host + "/text.wav");
		assertTrue(notAudio.get(1).contains("did not provide a valid audio stream"), notAudio.get(1));
		List<String> tooLarge = TestGame.record(game, "Song", "Artist", host + "/huge.wav");
		// 13 × 1024 × 1024 bytes reads as 13.0 MB against the 12.0 MB maximum.
		assertEquals("[Custom Music Disc] Recording failed: audio file is too large (13.0 MB). Max allowed: 12.0 MB", tooLarge.get(1));
		List<String> stalled = TestGame.record(game, "Song", "Artist", host + "/stall.wav");
		assertTrue(stalled.get(1).contains("(download path: audio download timed out after 3 seconds; direct path: "), stalled.get(1));
		// None of the four failures changes the disc.
		assertFalse(disc.method_7985());
	}

	@Test
	void audioThatFfmpegReportsManyDecodingErrorsForIsStillRecorded() {
		newDisc();
		List<String> answer = TestGame.record(game, "Damaged", "Artist", host + "/damaged.mp3");
		assertEquals("[Custom Music Disc] Recording saved successfully.", answer.get(1));
	}

	@Test
	void onlyVanillaMusicDiscsAreEdited() throws Exception {
		TestGame.hold(game, new class_1799(class_1802.DIAMOND));
		// A non-disc item opens no edit screen.
		game.useItem(class_1268.field_5808);
		assertNull(game.screen());

		// A music disc registered under another namespace is not vanilla: saving for it gives no
		// chat and leaves disc.method_7985() false.
		class_1813 modDisc = class_2378.method_10230(class_7923.field_41178, new class_2960("othermod", "music_disc_x"),
				new class_1813("Other - X", new class_2960("othermod", "x"), 60));
		class_1799 disc = TestGame.hold(game, new class_1799(modDisc));
		int before = game.chat().size();
		TestGame.save(game, "Song", "Artist", host + "/tone.wav");
		settle();
		assertEquals(List.of(), TestGame.chatSince(game, before));
		assertFalse(disc.method_7985());
	}
}

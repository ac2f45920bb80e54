/*
 * Plays a recorded disc in jukeboxes on one shared game. It checks that the mod streams the cached
 * audio in place of the vanilla record sound, what reaches the sound device, and how stops from
 * either side are handled. Setup records one disc against a local tone server and waits for its
 * client cache file. Each test then places its own jukebox at a different x, so positions and
 * playback threads never mix. Streaming is detected by a playback thread named after the position,
 * and samples are read back from the file named by ALSA_CAPTURE_FILE.
 */
package custom.disc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.Map;

import custom.disc.mixin.JukeboxBlockEntityInvoker;
import host.Game;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1144;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3419;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JukeboxTest {
	@TempDir
	static Path gameDir;
	static Game game;
	static String host;
	static class_1799 recorded;
	static Path clientAudio;

	@BeforeAll
	static void recordADisc() throws Exception {
		// host is the base URL prefix; the recorded URL is host plus /tone.wav, and its cache key
		// names the client file awaited below.
		host = TestGame.serve(Map.of("/tone.wav", TestGame.tone(1.0)));
		game = TestGame.launchAndJoin(gameDir);
		// This disc stays in the test class; tests insert copies of it, so it keeps its tags.
		recorded = TestGame.hold(game, new class_1799(class_1802.MUSIC_DISC_CAT));
		TestGame.record(game, "Song", "Artist", host + "/tone.wav");
		clientAudio = gameDir.resolve("custom-music-disc-audio/" + DiscOverrideData.audioCacheKey(host + "/tone.wav") + ".ogg");
		assertTrue(Game.await(() -> Files.exists(clientAudio), 10_000));
	}

	private static class_2338 insert(int x, class_1799 disc) {
		class_2338 pos = new class_2338(x, 64, 0);
		game.placeJukebox(pos);
		TestGame.hold(game, disc);
		// Clearing the overlay text first means the value read after insertion is the one this
		// insertion set.
		game.client.field_1705.recordPlayingOverlay = null;
		game.useOnBlock(pos, class_1268.field_5808);
		return pos;
	}

	private static void takeOut(class_2338 pos) {
		// Using the jukebox with class_1799.field_8037 in hand is how the tests take the disc out.
		TestGame.hold(game, class_1799.field_8037);
		game.useOnBlock(pos, class_1268.field_5808);
	}

	private static void pause(boolean paused) {
		// Tests pause before inserting so a stream can be seen before the song runs out, and
		// playback is expected to hold while paused.
		game.onClient(() -> game.client.method_1507(paused ? new class_437(class_2561.method_43470("Game Menu")) { } : null));
	}

	@AfterEach
	void unpause() {
		// Runs after every test, so a test that fails while paused does not leave the next one
		// paused.
		pause(false);
	}

	/** Waits until the client has handled everything the server sent it so far. */
	private static void receivedAllSent() {
		CompletableFuture<Void> handled = new CompletableFuture<>();
		// The task is queued behind everything already sent, so it runs only after the earlier
		// packets were handled; join waits without a timeout.
		game.player.field_13987.sendToClient(client -> handled.complete(null));
		handled.join();
	}

	private static List<Thread> playbackThreads(class_2338 pos) {
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("custom-music-disc-playback-" + pos.method_10063())).toList();
	}

	private static boolean streaming(class_2338 pos) {
		// Needs both the manager's entry and a live thread, because the entry alone is present
		// while playback still waits for its audio.
		return ClientDiscPlaybackManager.isManagedAt(pos) && !playbackThreads(pos).isEmpty();
	}

	private static boolean stopped(class_2338 pos) {
		// Stopped on both sides: the jukebox reports no playback and the client manager no longer
		// tracks the position.
		return !game.jukebox(pos).isPlaying() && !ClientDiscPlaybackManager.isManagedAt(pos);
	}

	private static boolean recordSoundAt(class_2338 pos) {
		return game.client.method_1483().playing.stream().anyMatch(sound -> sound.pos().equals(pos) && sound.category() == class_3419.field_15247);
	}

	/** The 16-bit stereo samples the last stream wrote to the sound device: left, then right. */
	private static short[][] capturedChannels() throws Exception {
		// Little-endian 16-bit samples, left and right interleaved; 8 bytes give 4 samples and so
		// 2 frames, and an odd trailing sample is left out.
		ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(Path.of(System.getenv("ALSA_CAPTURE_FILE")))).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		short[][] channels = new short[2][samples.remaining() / 2];
		for (int frame = 0; frame < channels[0].length; frame++) {
			channels[0][frame] = samples.get();
			channels[1][frame] = samples.get();
		}
		return channels;
	}

	private static boolean silent(short[] channel) {
		for (short sample : channel) {
			if (sample != 0) {
				return false;
			}
		}
		// An empty channel also counts as silent, which is why the far-away check also demands a
		// length.
		return true;
	}

	@Test
	void recordedDiscStreamsItsAudioInPlaceOfTheVanillaSound() throws Exception {
		pause(true);
		class_2338 pos = insert(0, recorded.method_7972());
		receivedAllSent();
		// The overlay shows buildDisplayName's Artist - Song, and no vanilla record sound plays at
		// the position.
		assertEquals("Now Playing: Artist - Song", game.client.field_1705.recordPlayingOverlay);
		assertFalse(recordSoundAt(pos));
		assertTrue(Game.await(() -> streaming(pos), 5_000));
		pause(false);
		assertTrue(Game.await(() -> stopped(pos), 10_000));
		short[][] channels = capturedChannels();
		assertTrue(channels[0].length > 30_000, "frames: " + channels[0].length);
		assertFalse(silent(channels[0]));
		assertFalse(silent(channels[1]));
	}

	@Test
	void streamIsPannedByTheListenersYawAndSilentFromSixtyFourBlocks() throws Exception {
		// From the player's starting place, a jukebox at x = -8 must be heard on the right channel
		// only.
		class_2338 toTheRight = insert(-8, recorded.method_7972());
		assertTrue(Game.await(() -> stopped(toTheRight), 10_000));
		short[][] channels = capturedChannels();
		assertTrue(silent(channels[0]));
		assertFalse(silent(channels[1]));

		// From x = 80.5, the jukebox at x = 8 is about 72 blocks away, which is beyond 64. The
		// stream still writes over 30,000 frames, but all of them are zero, and the position is
		// reset afterwards.
		game.client.field_1724.method_5814(80.5, 64.0, 0.5);
		class_2338 farAway = insert(8, recorded.method_7972());
		assertTrue(Game.await(() -> stopped(farAway), 10_000));
		game.client.field_1724.method_5814(0.5, 64.0, 0.5);
		channels = capturedChannels();
		assertTrue(channels[1].length > 30_000 && silent(channels[0]) && silent(channels[1]));
	}

	@Test
	void vanillaDiscsKeepTheirRecordSoundEvenWithTagsButNoOverrideId() {
		class_1799 tagged = new class_1799(class_1802.MUSIC_DISC_13);
		// A song-name tag without an override id must not make the disc a managed one.
		tagged.method_7948().method_10582("CustomMusicDiscSongName", "Not Recorded");
		class_2338 pos = insert(16, tagged);
		receivedAllSent();
		assertTrue(game.client.method_1483().playing.contains(new class_1144.PlayingSound(new class_2960("minecraft", "music_disc.13"), class_3419.field_15247, pos)));
		assertEquals("Now Playing: C418 - 13", game.client.field_1705.recordPlayingOverlay);
		assertFalse(ClientDiscPlaybackManager.isManagedAt(pos));
		takeOut(pos);
		receivedAllSent();
		assertFalse(recordSoundAt(pos));
	}

	@Test
	void takingTheDiscOutOrWorldEvent1011StopsPlaybackAtOnce() {
		pause(true);
		class_2338 pos = insert(24, recorded.method_7972());
		assertTrue(Game.await(() -> streaming(pos), 5_000));
		takeOut(pos);
		assertTrue(Game.await(() -> !streaming(pos) && stopped(pos), 5_000));

		class_2338 other = insert(25, recorded.method_7972());
		assertTrue(Game.await(() -> streaming(other), 5_000));
		// World event 1011 on the client ends the stream while the disc stays in, so the disc is
		// taken out afterwards.
		game.onClient(() -> game.client.field_1687.method_20290(1011, other, 0));
		assertTrue(Game.await(() -> !streaming(other), 5_000));
		takeOut(other);
	}

	@Test
	void songEndingOnTheClientStopsTheJukeboxOnTheServer() {
		class_2338 pos = insert(32, recorded.method_7972());
		assertTrue(Game.await(() -> stopped(pos), 10_000));
		// After the song ends, the jukebox stops but still holds the disc with the recorded
		// override id.
		assertEquals(recorded.method_7969().method_10558("CustomMusicDiscOverrideId"), ServerDiscOverrideState.getOverrideId(game.jukebox(pos).method_5438(0)));
		assertFalse(recordSoundAt(pos));
	}

	@Test
	void unapprovedStopsAreVetoedAnApprovalIsUsedOnceAndSwappedReportsAreIgnored() throws Exception {
		pause(true);
		class_2338 pos = insert(40, recorded.method_7972());
		assertTrue(Game.await(() -> streaming(pos), 5_000));
		// A stop the mod did not approve, and a finished report naming another disc, must both
		// leave the jukebox and the stream running.
		game.onServer(() -> ((JukeboxBlockEntityInvoker) game.jukebox(pos)).customMusicDisc$invokeStopPlaying());
		game.onServer(() -> ServerDiscOverrideState.handlePlaybackFinished(game.player, pos, "another-disc"));
		Thread.sleep(300L);
		assertTrue(game.jukebox(pos).isPlaying() && streaming(pos));

		game.onServer(() -> {
			// Approval and stop happen in one server task; the approval is used up, so consuming
			// it again gives false.
			ServerDiscOverrideState.approveManagedStop(pos);
			((JukeboxBlockEntityInvoker) game.jukebox(pos)).customMusicDisc$invokeStopPlaying();
		});
		assertTrue(Game.await(() -> stopped(pos) && !streaming(pos), 5_000));
		assertFalse(ServerDiscOverrideState.consumeManagedStopApproval(pos));
		takeOut(pos);
	}

	@Test
	void playbackWaitsForAudioThatIsStillArrivingThenStreamsItOnce() throws Exception {
		byte[] audio = Files.readAllBytes(clientAudio);
		// Deleting the cached file makes the inserted disc wait for its audio; sending the bytes
		// back later also restores the file for other tests.
		Files.delete(clientAudio);
		pause(true);
		class_2338 pos = insert(48, recorded.method_7972());
		Thread.sleep(1_000L);
		assertTrue(game.jukebox(pos).isPlaying() && ClientDiscPlaybackManager.isManagedAt(pos));
		String id = recorded.method_7969().method_10558("CustomMusicDiscOverrideId");
		String key = DiscOverrideData.audioCacheKey(host + "/tone.wav");
		// The whole file goes as one chunk, under the recorded disc's id and the tone URL's key.
		game.onClient(() -> DiscOverrideManager.handleAudioChunkFromServer(id, key, audio.length, 0, 1, audio));
		assertTrue(Game.await(() -> streaming(pos), 5_000));
		Thread.sleep(500L);
		// Half a second later there must still be exactly one playback thread, so the arriving
		// audio started the stream only once.
		assertEquals(1, playbackThreads(pos).size());
		pause(false);
		assertTrue(Game.await(() -> stopped(pos), 10_000));
	}

	@Test
	void clearingARecordingStopsItsPlaybackAlsoOnceTheSameMetadataRestartedIt() throws Exception {
		class_1799 disc = TestGame.hold(game, new class_1799(class_1802.MUSIC_DISC_CAT));
		// A separate URL gives this recording its own cache file, so clearing it leaves the shared
		// tone audio alone.
		TestGame.record(game, "Short Lived", "Artist", host + "/tone.wav?cleared");
		Path audio = clientAudio.resolveSibling(DiscOverrideData.audioCacheKey(host + "/tone.wav?cleared") + ".ogg");
		assertTrue(Game.await(() -> Files.exists(audio), 10_000));
		// Copied before insertion so a disc with the same override id stays available to clear the
		// recording later.
		class_1799 copy = disc.method_7972();
		String id = copy.method_7969().method_10558("CustomMusicDiscOverrideId");
		pause(true);
		class_2338 pos = insert(56, disc);
		assertTrue(Game.await(() -> streaming(pos), 10_000));
		Thread first = playbackThreads(pos).get(0);
		// Applying the same metadata again ends the first thread and starts a new stream.
		game.onClient(() -> DiscOverrideManager.applyOverrideFromServer(id, "Short Lived", "Artist", host + "/tone.wav?cleared"));
		first.join(5_000L);
		assertTrue(Game.await(() -> streaming(pos), 5_000));
		TestGame.hold(game, copy);
		// An update for the held copy with blank song, artist and URL clears the recording: the
		// stream must stop and copy.method_7985() must turn false.
		ClientPlayNetworking.send(CustomMusicDisc.UPDATE_DISC_C2S_PACKET_ID, PacketByteBufs.create().method_10817(class_1268.field_5808)
				.method_10788("", 1024).method_10788("", 1024).method_10788("", 1024));
		assertTrue(Game.await(() -> !streaming(pos) && !copy.method_7985(), 5_000));
	}
}

/*
 * Streams an OGG file, decoded with STB Vorbis, to a Java Sound line for each position that has a
 * play request, mixing it to mono and then panning and fading it by the player's offset and yaw.
 * playAt records the request in REQUESTED and queues a start on the single control thread. That
 * thread retries every 250 ms while the audio file is absent, then hands the session to its own
 * playback thread. REQUESTED and ACTIVE are shared by all these threads and keyed by the
 * position's long form; two-argument removes keep an older session from clearing a newer one's
 * entries. A track that runs out while still running sends a finished packet to the server.
 */
package custom.disc;

import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_746;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;

@Environment(EnvType.CLIENT)
public final class ClientDiscPlaybackManager {
	/**
	 * At most 40 retries 250 ms apart, so a start waits about 10 seconds for its audio file before
	 * giving up.
	 */
	private static final int MAX_WAIT_ATTEMPTS = 40;
	private static final long WAIT_MS = 250L;
	/**
	 * Frames decoded per read; the output chunk is 1024 frames × 4 bytes (16-bit stereo) = 4096
	 * bytes.
	 */
	private static final int CHUNK_FRAMES = 1024;
	/**
	 * At or beyond 64 units from the position's centre both gains are zero; see currentGains.
	 */
	private static final double MAX_DISTANCE = 64.0D;

	/**
	 * One thread runs every start attempt and retry in sequence, so the checks in scheduleStart
	 * never interleave with each other; as a daemon it does not keep the JVM alive.
	 */
	private static final ScheduledExecutorService CONTROL_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "custom-music-disc-control");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Sessions that have a playback thread; a key is present from just before its thread starts
	 * until the session is stopped or its thread finishes.
	 */
	private static final Map<Long, PlaybackSession> ACTIVE = new ConcurrentHashMap<>();
	/**
	 * Override id last requested at each position; scheduleStart compares against it to tell
	 * whether its start is still wanted.
	 */
	private static final Map<Long, String> REQUESTED = new ConcurrentHashMap<>();

	private ClientDiscPlaybackManager() {
	}

	/**
	 * The request is recorded before the old session stops, so any start still queued for an older
	 * id sees the new one and abandons itself; the method_4875 call is skipped when method_1483
	 * returns null.
	 */
	public static void playAt(class_2338 pos, String overrideId) {
		long key = pos.method_10063();
		REQUESTED.put(key, overrideId);
		stopSession(key);
		class_310 client = class_310.method_1551();
		if (client.method_1483() != null) {
			client.method_1483().method_4875(null, class_3419.field_15247);
		}
		scheduleStart(pos, overrideId, 0);
	}

	public static void stopAt(class_2338 pos) {
		long key = pos.method_10063();
		REQUESTED.remove(key);
		stopSession(key);
	}

	/**
	 * Restarts every position whose request has this id; replacing an existing key's value during
	 * the loop is allowed by ConcurrentHashMap's weakly consistent iterator.
	 */
	public static void refreshOverride(String overrideId) {
		for (Map.Entry<Long, String> entry : REQUESTED.entrySet()) {
			if (!overrideId.equals(entry.getValue())) {
				continue;
			}
			playAt(class_2338.method_10092(entry.getKey()), overrideId);
		}
	}

	/**
	 * Removing entries through stopAt while iterating is allowed for a ConcurrentHashMap and
	 * throws no ConcurrentModificationException.
	 */
	public static void stopByOverride(String overrideId) {
		for (Map.Entry<Long, String> entry : REQUESTED.entrySet()) {
			if (!overrideId.equals(entry.getValue())) {
				continue;
			}
			stopAt(class_2338.method_10092(entry.getKey()));
		}
	}

	/**
	 * True while a request is pending, including a start still waiting for its file, or while a
	 * session is registered.
	 */
	public static boolean isManagedAt(class_2338 pos) {
		long key = pos.method_10063();
		return REQUESTED.containsKey(key) || ACTIVE.containsKey(key);
	}

	private static void scheduleStart(class_2338 pos, String overrideId, int attempt) {
		CONTROL_EXECUTOR.execute(() -> {
			long key = pos.method_10063();
			String requested = REQUESTED.get(key);
			// A newer playAt or a stopAt has replaced or cleared the request while this start was
			// queued, so it is stale. A registered session means another start of the same request,
			// such as a retry while the audio was arriving, got there first.
			if (!overrideId.equals(requested) || ACTIVE.containsKey(key)) {
				return;
			}

			// A null path is handled like a file not yet on disk and falls through to the retry
			// path.
			Path path = DiscOverrideManager.getAudioPathForOverride(overrideId);
			if (path != null && Files.exists(path)) {
				PlaybackSession session = new PlaybackSession(overrideId, pos);
				// Registered before the thread starts so a stopAt racing with the start can find
				// and stop this session. One that ran between the check above and here has already
				// changed the request, so the session is dropped again.
				ACTIVE.put(key, session);
				if (!overrideId.equals(REQUESTED.get(key))) {
					ACTIVE.remove(key, session);
					return;
				}
				Thread thread = new Thread(() -> playPcmStream(session, path), "custom-music-disc-playback-" + key);
				thread.setDaemon(true);
				session.thread = thread;
				thread.start();
				return;
			}

			// The audio may still be downloading; retry a limited number of times.
			if (attempt < MAX_WAIT_ATTEMPTS) {
				// The retry re-enters scheduleStart and repeats its checks; attempt 0 plus 40
				// retries makes 41 tries in all.
				CONTROL_EXECUTOR.schedule(() -> scheduleStart(pos, overrideId, attempt + 1), WAIT_MS, TimeUnit.MILLISECONDS);
			} else {
				CustomMusicDisc.LOGGER.warn("Audio file not ready for override {}", overrideId);
			}
		});
	}

	/**
	 * Runs on the session's own thread until the stream ends, the session is stopped or an error
	 * is thrown, then frees the decoder and line and unregisters the session.
	 */
	private static void playPcmStream(PlaybackSession session, Path path) {
		long key = session.pos.method_10063();
		// Set only when decoding runs out while the session is still running, so a stopped or
		// failed session never reports completion.
		boolean completedNaturally = false;
		VorbisDecoder decoder = null;
		try {
			decoder = openVorbisDecoder(path);

			// Output is 16-bit signed little-endian stereo at the file's sample rate whatever its
			// channel count, because each frame is downmixed and re-panned below.
			AudioFormat outputFormat = new AudioFormat(decoder.sampleRate(), 16, 2, true, false);
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, outputFormat);
			SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
			line.open(outputFormat, 16384);
			line.start();
			// Published in the volatile field so stopSession on another thread can stop, flush and
			// close this line.
			session.line = line;

			// Holds one chunk of interleaved samples, 1024 × channels shorts, e.g. 2048 for a
			// stereo file.
			ShortBuffer decodeBuffer = BufferUtils.createShortBuffer(CHUNK_FRAMES * decoder.channels());
			byte[] stereoBytes = new byte[CHUNK_FRAMES * 4];
			while (session.running) {
				// While shouldPausePlayback holds, the line is stopped and polled every 50 ms; an
				// interrupt ends the session instead.
				while (session.running && shouldPausePlayback()) {
					if (line.isRunning()) {
						line.stop();
					}
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ignored) {
						Thread.currentThread().interrupt();
						session.running = false;
						break;
					}
				}
				// Catches a stop from another thread, or the interrupt above, before any more
				// audio is decoded.
				if (!session.running) {
					break;
				}
				if (!line.isRunning()) {
					line.start();
				}

				decodeBuffer.clear();
				// STB returns frames per channel here and zero at end of stream, which ends the
				// loop as a natural finish.
				int decodedUnits = STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder.handle(), decoder.channels(), decodeBuffer);
				if (decodedUnits <= 0) {
					break;
				}

				// Guards against the count being read as interleaved samples rather than frames;
				// see normalizeFrameCount.
				int frames = normalizeFrameCount(decodedUnits, decoder.channels(), decodeBuffer.capacity());
				if (frames <= 0) {
					continue;
				}
				// Gains are read once per chunk, so panning and distance change in steps of 1024
				// frames, about 23 ms at 44100 Hz.
				Gains gains = currentGains(session.pos);
				for (int i = 0; i < frames; i++) {
					short sample = readMonoSample(decodeBuffer, i, decoder.channels());
					short left = scaleSample(sample, gains.left());
					short right = scaleSample(sample, gains.right());
					int stereoIndex = i * 4;

					// 16-bit little-endian stereo frame
					stereoBytes[stereoIndex] = (byte) (left & 0xFF);
					stereoBytes[stereoIndex + 1] = (byte) ((left >> 8) & 0xFF);
					stereoBytes[stereoIndex + 2] = (byte) (right & 0xFF);
					stereoBytes[stereoIndex + 3] = (byte) ((right >> 8) & 0xFF);
				}
				// SourceDataLine.write blocks until the line takes the bytes, which paces decoding
				// to playback speed.
				line.write(stereoBytes, 0, frames * 4);
			}

			// Only a natural end drains buffered audio; a stopped session has its line flushed and
			// closed instead.
			if (session.running) {
				completedNaturally = true;
				line.drain();
			}
		} catch (Exception exception) {
			// Decode, line and write failures all end the session here without reporting
			// completion.
			CustomMusicDisc.LOGGER.error("Failed custom playback {} at {}", session.overrideId, session.pos, exception);
		} finally {
			if (decoder != null) {
				try {
					decoder.close();
				} catch (Exception ignored) {
				}
			}
			// Does nothing when stopSession has already released the line and set it to null.
			stopSessionResources(session);
			// The two-argument remove leaves the entry alone if a newer session has taken this key.
			// The request is dropped only while this session still held the key: a stopped session
			// leaves it to stopAt, or to the playAt that restarted this position.
			if (ACTIVE.remove(key, session)) {
				REQUESTED.remove(key, session.overrideId);
			}
			// Only a natural end notifies the world and the server.
			if (completedNaturally) {
				markJukeboxInactive(session.pos, session.overrideId);
			}
		}
	}

	/**
	 * The caller owns the returned handle and must close it; on any failure here no handle is left
	 * open.
	 */
	private static VorbisDecoder openVorbisDecoder(Path path) throws IOException {
		// The stack frees the error and info structs on exit; only the native decoder handle
		// outlives this block.
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer error = stack.mallocInt(1);
			long handle = STBVorbis.stb_vorbis_open_filename(path.toString(), error, null);
			if (handle == 0L) {
				throw new IOException("Failed to decode OGG file: " + path.getFileName() + " (stb error " + error.get(0) + ")");
			}

			STBVorbisInfo info = STBVorbisInfo.mallocStack(stack);
			STBVorbis.stb_vorbis_get_info(handle, info);
			int channels = info.channels();
			int sampleRate = info.sample_rate();
			if (channels <= 0 || sampleRate <= 0) {
				// Closed here because no decoder object exists yet for the caller's finally to
				// close.
				STBVorbis.stb_vorbis_close(handle);
				throw new IOException("Invalid OGG stream format");
			}
			return new VorbisDecoder(handle, channels, sampleRate);
		}
	}

	/**
	 * Averages all channels of one frame into a mono sample; e.g. stereo samples 1000 and -200
	 * give 400, and an average of shorts always fits in a short.
	 */
	private static short readMonoSample(ShortBuffer decodeBuffer, int frameIndex, int channels) {
		int frameBase = frameIndex * channels;
		if (channels <= 1) {
			return decodeBuffer.get(frameBase);
		}
		int sum = 0;
		for (int channel = 0; channel < channels; channel++) {
			sum += decodeBuffer.get(frameBase + channel);
		}
		return (short) (sum / channels);
	}

	/**
	 * Turns the decoder's return into a frame count that fits the buffer; e.g. with 2 channels and
	 * capacity 2048, maxFrames is 1024, so 800 is taken as frames, 2048 as interleaved samples
	 * giving 1024, and 4000 is logged and capped at 1024.
	 */
	private static int normalizeFrameCount(int decodedUnits, int channels, int bufferCapacity) {
		if (channels <= 0 || bufferCapacity <= 0 || decodedUnits <= 0) {
			return 0;
		}
		int maxFrames = bufferCapacity / channels;
		if (maxFrames <= 0) {
			return 0;
		}
		if (decodedUnits <= maxFrames) {
			return decodedUnits;
		}
		// Fall back to treating the result as a total interleaved sample count.
		int fromInterleavedSamples = decodedUnits / channels;
		if (fromInterleavedSamples > 0 && fromInterleavedSamples <= maxFrames) {
			return fromInterleavedSamples;
		}
		CustomMusicDisc.LOGGER.warn("Unexpected vorbis decode size: units={}, channels={}, maxFrames={}", decodedUnits, channels, maxFrames);
		return maxFrames;
	}

	/**
	 * Polled from the playback thread, every 50 ms while it returns true.
	 */
	private static boolean shouldPausePlayback() {
		class_310 client = class_310.method_1551();
		return client.method_1493();
	}

	/**
	 * Queued onto the client thread with execute; the field_1687 call is skipped when it is null,
	 * and the packet is sent only when canSend accepts the finished channel.
	 */
	private static void markJukeboxInactive(class_2338 pos, String overrideId) {
		class_310 client = class_310.method_1551();
		client.execute(() -> {
			if (client.field_1687 != null) {
				client.field_1687.method_20290(1011, pos, 0);
			}
			if (ClientPlayNetworking.canSend(CustomMusicDisc.PLAYBACK_FINISHED_C2S_PACKET_ID)) {
				class_2540 buf = PacketByteBufs.create();
				buf.method_10807(pos);
				buf.method_10788(overrideId, DiscOverrideManager.MAX_TEXT_LENGTH);
				ClientPlayNetworking.send(CustomMusicDisc.PLAYBACK_FINISHED_C2S_PACKET_ID, buf);
			}
		});
	}

	/**
	 * Both gains are zero when there is no player, so playback continues silently rather than
	 * stopping.
	 */
	private static Gains currentGains(class_2338 sourcePos) {
		class_746 player = class_310.method_1551().field_1724;
		if (player == null) {
			return new Gains(0.0F, 0.0F);
		}

		double sx = sourcePos.method_10263() + 0.5D;
		double sy = sourcePos.method_10264() + 0.5D;
		double sz = sourcePos.method_10260() + 0.5D;
		double dx = sx - player.method_23317();
		double dy = sy - player.method_23318();
		double dz = sz - player.method_23321();
		double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (distance >= MAX_DISTANCE) {
			return new Gains(0.0F, 0.0F);
		}

		// Quadratic falloff: at 16 units (1 − 16/64)² = 0.5625, at 32 units 0.25, reaching 0 at
		// 64.
		double distanceGain = 1.0D - (distance / MAX_DISTANCE);
		distanceGain *= distanceGain;

		// Pan by projecting the horizontal direction onto the player's right vector.
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		// Straight above or below (horizontal distance under 1e-5) the direction is zero, giving
		// pan 0 and equal gains.
		double dirX = horizontal > 1.0E-5D ? dx / horizontal : 0.0D;
		double dirZ = horizontal > 1.0E-5D ? dz / horizontal : 0.0D;
		double yawRad = Math.toRadians(player.method_36454());
		// Right vector for a yaw in degrees; yaw 0 gives (−1, 0), so an offset of (−1, 0) pans
		// fully right.
		double rightX = -Math.cos(yawRad);
		double rightZ = -Math.sin(yawRad);
		double pan = clamp(dirX * rightX + dirZ * rightZ, -1.0D, 1.0D);

		// Constant-power pan: left² + right² equals distanceGain², pan 0 gives each side about
		// 0.707 × distanceGain, and pan 1 sends everything right.
		double left = Math.sqrt((1.0D - pan) * 0.5D) * distanceGain;
		double right = Math.sqrt((1.0D + pan) * 0.5D) * distanceGain;
		return new Gains((float) left, (float) right);
	}

	/**
	 * Clamps to the short range before the narrowing cast so a rounded product can never wrap
	 * around.
	 */
	private static short scaleSample(short sample, float gain) {
		int value = Math.round(sample * gain);
		if (value > Short.MAX_VALUE) {
			return Short.MAX_VALUE;
		}
		if (value < Short.MIN_VALUE) {
			return Short.MIN_VALUE;
		}
		return (short) value;
	}

	private static double clamp(double value, double min, double max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	/**
	 * Removing the session first means its thread's ACTIVE.remove(key, session) fails, so that
	 * thread leaves REQUESTED alone; then the loop is signalled and the line released.
	 */
	private static void stopSession(long key) {
		PlaybackSession session = ACTIVE.remove(key);
		if (session == null) {
			return;
		}
		session.running = false;
		stopSessionResources(session);
	}

	/**
	 * Each call is tried on its own so one failing step does not prevent the close; may run from
	 * both the stopping thread and the playback thread.
	 */
	private static void stopSessionResources(PlaybackSession session) {
		SourceDataLine line = session.line;
		if (line == null) {
			return;
		}
		try {
			line.stop();
		} catch (Exception ignored) {
		}
		try {
			line.flush();
		} catch (Exception ignored) {
		}
		try {
			line.close();
		} catch (Exception ignored) {
		}
		// Nulling marks the line released so a later call returns early.
		session.line = null;
	}

	@Environment(EnvType.CLIENT)
	private static final class PlaybackSession {
		private final String overrideId;
		private final class_2338 pos;
		private volatile boolean running = true;
		private volatile Thread thread;
		private volatile SourceDataLine line;

		private PlaybackSession(String overrideId, class_2338 pos) {
			this.overrideId = overrideId;
			this.pos = pos;
		}
	}

	@Environment(EnvType.CLIENT)
	private record Gains(float left, float right) {
	}

	@Environment(EnvType.CLIENT)
	private record VorbisDecoder(long handle, int channels, int sampleRate) implements AutoCloseable {
		@Override
		public void close() {
			STBVorbis.stb_vorbis_close(handle);
		}
	}
}

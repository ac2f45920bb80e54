/*
 * Keeps a server-side cache of remote audio, converted to mono Ogg Vorbis files named by a key
 * derived from the URL, and serves their bytes on request. ensureAudioCached checks for an
 * existing file and otherwise downloads the URL to a temp file with size and time caps, then runs
 * ffmpeg on it; if that fails for a reason other than size, ffmpeg is asked to fetch the URL
 * itself. Results are written to temp files and moved into place, so the final path only ever
 * receives a finished conversion. One lock serializes all cache writes and cleanup, and the
 * located ffmpeg command is cached for the life of the process.
 */
package custom.disc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class ServerAudioCache {
    /**
     * Guards the cache directory: every conversion and every cleanup runs while holding it, so
     * only one download or ffmpeg run happens at a time.
     */
    private static final Object AUDIO_IO_LOCK = new Object();
    /**
     * Guards the one-time ffmpeg lookup so two threads never probe candidates at once.
     */
    private static final Object FFMPEG_RESOLVE_LOCK = new Object();
    /**
     * Sent on both the HTTP requests and ffmpeg's direct fetch, so hosts see a desktop-browser
     * user agent.
     */
    private static final String BROWSER_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36";
    /**
     * 12 MiB, that is 12,582,912 bytes; formatMb shows it as "12.0".
     */
    private static final long DEFAULT_MAX_AUDIO_BYTES = 12L * 1024L * 1024L;
    private static final long DEFAULT_MAX_OUTPUT_AUDIO_BYTES = 18L * 1024L * 1024L;
    private static final int DEFAULT_MAX_DOWNLOAD_SECONDS = 45;
    private static final int DEFAULT_MAX_CONVERT_SECONDS = 60;
    /**
     * Each limit is read once from an environment variable when the class loads; changing the
     * variable later has no effect until restart.
     */
    private static final long MAX_AUDIO_DOWNLOAD_BYTES = resolveMaxAudioBytes();
    private static final long MAX_OUTPUT_AUDIO_BYTES = resolveMaxOutputAudioBytes();
    private static final int MAX_DOWNLOAD_SECONDS = resolveMaxDownloadSeconds();
    private static final int MAX_CONVERT_SECONDS = resolveMaxConvertSeconds();
    /**
     * Shared by the HEAD and GET requests; it follows every redirect and caps connection setup at
     * 20 seconds.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    /**
     * Set to true only after ffmpegCommand is written, so a thread that sees it true also sees the
     * command, which may be null when no ffmpeg was found.
     */
    private static volatile boolean ffmpegResolved;
    private static volatile String ffmpegCommand;

    private ServerAudioCache() {
    }

    /**
     * Null or blank URLs are ignored. A file larger than 16 bytes counts as a cache hit; anything
     * smaller is treated as a failed earlier attempt and converted again.
     */
    public static void ensureAudioCached(String normalizedAudioUrl) throws IOException, InterruptedException {
        if (normalizedAudioUrl == null || normalizedAudioUrl.isBlank()) {
            return;
        }

        synchronized (AUDIO_IO_LOCK) {
            Path targetPath = getAudioPath(normalizedAudioUrl);
            if (Files.exists(targetPath) && Files.size(targetPath) > 16L) {
                return;
            }

            convertUrlToMonoOgg(normalizedAudioUrl, targetPath);
        }
    }

    /**
     * Reads the whole cached file into memory; its size was capped by MAX_OUTPUT_AUDIO_BYTES when
     * it was converted.
     */
    public static byte[] readAudioBytes(String normalizedAudioUrl) throws IOException, InterruptedException {
        ensureAudioCached(normalizedAudioUrl);
        Path path = getAudioPath(normalizedAudioUrl);
        if (!Files.exists(path)) {
            throw new IOException("audio cache is missing for override");
        }

        return Files.readAllBytes(path);
    }

    public static String getAudioKey(String normalizedAudioUrl) {
        return DiscOverrideData.audioCacheKey(normalizedAudioUrl);
    }

    /**
     * Deletes every .ogg or .wav regular file in the cache directory whose full file name,
     * extension included, is not in expectedKeys. A failed delete is logged and the others still
     * proceed; a failure to list the directory is logged and nothing is thrown.
     */
    public static void cleanupUnused(Set<String> expectedKeys) {
        synchronized (AUDIO_IO_LOCK) {
            try {
                // Creating the directory first keeps Files.list from failing before any audio has
                // been cached.
                Files.createDirectories(getAudioRoot());
                try (Stream<Path> stream = Files.list(getAudioRoot())) {
                    stream.filter(Files::isRegularFile)
                            .filter(path -> {
                                String name = path.getFileName().toString();
                                return name.endsWith(".ogg") || name.endsWith(".wav");
                            })
                            .forEach(path -> {
                                String fileName = path.getFileName().toString();
                                if (expectedKeys.contains(fileName)) {
                                    return;
                                }

                                try {
                                    Files.deleteIfExists(path);
                                } catch (IOException exception) {
                                    CustomMusicDisc.LOGGER.warn("Failed deleting stale server audio cache file {}", path, exception);
                                }
                            });
                }
            } catch (IOException exception) {
                CustomMusicDisc.LOGGER.error("Failed cleaning server audio cache", exception);
            }
        }
    }

    /**
     * Must run under AUDIO_IO_LOCK, since the temp paths derive only from the output name and two
     * runs for the same URL would share them. For key k, the temps are "k.ogg.tmp.ogg" and
     * "k.ogg.src.tmp", left over from any earlier run and removed before starting.
     */
    private static void convertUrlToMonoOgg(String normalizedAudioUrl, Path outputPath)
        throws IOException, InterruptedException {
        Files.createDirectories(outputPath.getParent());

        // Resolved before any network work, so a server without ffmpeg fails at once with the
        // install hint.
        String executable = resolveFfmpegCommand();
        Path tempOutputPath = outputPath.resolveSibling(outputPath.getFileName().toString() + ".tmp.ogg");
        Path tempInputPath = outputPath.resolveSibling(outputPath.getFileName().toString() + ".src.tmp");
        Files.deleteIfExists(tempOutputPath);
        Files.deleteIfExists(tempInputPath);

        IOException localAttemptFailure = null;
        try {
            downloadRemoteAudioToTempFile(normalizedAudioUrl, tempInputPath);
            runFfmpegConvert(executable, tempInputPath.toString(), tempOutputPath, false);
            Files.move(tempOutputPath, outputPath, StandardCopyOption.REPLACE_EXISTING);
            return;
        } catch (IOException exception) {
            localAttemptFailure = exception;
            // Size limits and HTTP 413/414 would fail the same way on the direct path, so they are
            // rethrown here instead of falling back.
            if (isNonRetryableFetchFailure(exception)) {
                throw exception;
            }

            CustomMusicDisc.LOGGER.debug(
                "Local download+convert failed for {}, trying direct ffmpeg URL path",
                normalizedAudioUrl,
                exception
            );
        } finally {
            Files.deleteIfExists(tempOutputPath);
            Files.deleteIfExists(tempInputPath);
        }

        Files.deleteIfExists(tempOutputPath);

        // Fall back to letting ffmpeg fetch the URL itself
        try {
            runFfmpegConvert(executable, normalizedAudioUrl, tempOutputPath, true);
            Files.move(tempOutputPath, outputPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException directFailure) {
            // The final message carries both causes, for example "download path: audio URL
            // returned HTTP 403; direct path: ffmpeg exited with code 1: ...".
            String first = localAttemptFailure == null ? "unknown local conversion failure" : localAttemptFailure.getMessage();
            String second = directFailure.getMessage() == null ? "unknown direct conversion failure" : directFailure.getMessage();
            throw new IOException("audio fetch failed (download path: " + first + "; direct path: " + second + ")", directFailure);
        } finally {
            Files.deleteIfExists(tempOutputPath);
        }
    }

    /**
     * input is a local file path when remoteInput is false and the URL itself when true. The
     * arguments overwrite the output, print only errors, never read stdin, drop any video, and
     * encode mono 44,100 Hz Vorbis at quality 4 in an Ogg container.
     */
    private static void runFfmpegConvert(String executable, String input, Path tempOutputPath, boolean remoteInput)
        throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
            executable,
            "-y",
            "-loglevel",
            "error",
            "-nostdin"
        ));
        if (remoteInput) {
            command.add("-user_agent");
            command.add(BROWSER_USER_AGENT);
            // For a direct fetch, ffmpeg may only use the listed network protocols.
            command.add("-protocol_whitelist");
            command.add("http,https,tcp,tls,crypto");
        }

        command.add("-i");
        command.add(input);
        command.add("-vn");
        command.add("-ac");
        command.add("1");
        command.add("-ar");
        command.add("44100");
        command.add("-c:a");
        command.add("libvorbis");
        command.add("-q:a");
        command.add("4");
        command.add("-f");
        command.add("ogg");
        command.add(tempOutputPath.toString());

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // stderr is merged into stdout so a single reader collects ffmpeg's error text for
        // buildRecordingError.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        // The output is read on its own thread while ffmpeg runs, so a full pipe never blocks it.
        CompletableFuture<String> outputReader = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(process.getInputStream().readAllBytes());
            } catch (IOException exception) {
                return "";
            }
        }, runnable -> new Thread(runnable, "custom-music-disc-ffmpeg-output").start());
        boolean finished = process.waitFor(MAX_CONVERT_SECONDS, TimeUnit.SECONDS);
        if (!finished) {
            // Once the process is killed its output pipe closes, so the join below returns instead
            // of waiting forever.
            process.destroyForcibly();
            outputReader.join();
            Files.deleteIfExists(tempOutputPath);
            throw new IOException("audio conversion timed out after " + MAX_CONVERT_SECONDS + " seconds");
        }

        String output = outputReader.join();
        int exitCode = process.exitValue();
        if (exitCode != 0) {
            Files.deleteIfExists(tempOutputPath);
            throw new IOException(buildRecordingError(output, exitCode));
        }

        // Uses the same 16-byte threshold as the cache-hit check: an output that small is treated
        // as having no audio.
        if (!Files.exists(tempOutputPath) || Files.size(tempOutputPath) <= 16L) {
            Files.deleteIfExists(tempOutputPath);
            throw new IOException("input URL did not contain a decodable audio stream");
        }

        long outputSize = Files.size(tempOutputPath);
        // With the default 18 MiB cap, a 19,922,944-byte output gives "converted audio is too
        // large (19.0 MB). Max allowed: 18.0 MB".
        if (outputSize > MAX_OUTPUT_AUDIO_BYTES) {
            Files.deleteIfExists(tempOutputPath);
            throw new IOException("converted audio is too large (" + formatMb(outputSize)
                    + " MB). Max allowed: " + formatMb(MAX_OUTPUT_AUDIO_BYTES) + " MB");
        }
    }

    private static void downloadRemoteAudioToTempFile(String url, Path targetPath) throws IOException, InterruptedException {
        URI uri = URI.create(url);
        // The HEAD check only rejects early; the GET below still enforces the same cap on
        // Content-Length and on the bytes actually read.
        validateRemoteSizeBeforeDownload(uri);

        HttpRequest request = HttpRequest.newBuilder(uri)
            .header("User-Agent", BROWSER_USER_AGENT)
            .header("Accept", "audio/*,*/*;q=0.8")
            .header("Accept-Language", "en-US,en;q=0.9")
            .header("Referer", buildReferer(uri))
            .GET()
                .timeout(Duration.ofSeconds(MAX_DOWNLOAD_SECONDS))
            .build();

        HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        if (statusCode < 200 || statusCode >= 300) {
            throw new IOException("audio URL returned HTTP " + statusCode);
        }

        // A missing header gives -1, which passes this check and leaves enforcement to
        // copyWithLimit.
        long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        if (contentLength > MAX_AUDIO_DOWNLOAD_BYTES) {
            throw new IOException("audio file is too large (" + formatMb(contentLength) + " MB). Max allowed: "
                    + formatMb(MAX_AUDIO_DOWNLOAD_BYTES) + " MB");
        }

        try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(targetPath)) {
            copyWithLimit(input, output, MAX_AUDIO_DOWNLOAD_BYTES, MAX_DOWNLOAD_SECONDS);
        }

        // A 2xx response with no body is rejected here rather than handed to ffmpeg.
        if (!Files.exists(targetPath) || Files.size(targetPath) <= 0L) {
            throw new IOException("audio URL returned an empty file");
        }
    }

    /**
     * Best effort: a failed HEAD or a status outside 200–399 lets the GET go ahead, so servers
     * that do not support HEAD still work. It throws only when the server advertises a length
     * above the cap.
     */
    private static void validateRemoteSizeBeforeDownload(URI uri) throws IOException, InterruptedException {
        HttpRequest headRequest = HttpRequest.newBuilder(uri)
                .header("User-Agent", BROWSER_USER_AGENT)
                .header("Accept", "audio/*,*/*;q=0.8")
                .header("Accept-Language", "en-US,en;q=0.9")
                .header("Referer", buildReferer(uri))
                .method("HEAD", HttpRequest.BodyPublishers.noBody())
                .timeout(Duration.ofSeconds(Math.max(10, MAX_DOWNLOAD_SECONDS / 2)))
                .build();

        HttpResponse<Void> response;
        try {
            response = HTTP_CLIENT.send(headRequest, HttpResponse.BodyHandlers.discarding());
        } catch (IOException headFailure) {
            CustomMusicDisc.LOGGER.debug("HEAD preflight failed for {}, continuing with GET", uri, headFailure);
            return;
        }

        int statusCode = response.statusCode();
        if (statusCode < 200 || statusCode >= 400) {
            return;
        }

        long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        if (contentLength > MAX_AUDIO_DOWNLOAD_BYTES) {
            throw new IOException("audio file is too large (" + formatMb(contentLength) + " MB). Max allowed: "
                    + formatMb(MAX_AUDIO_DOWNLOAD_BYTES) + " MB");
        }
    }

    /**
     * Copies in 16 KiB chunks. The running total is checked before each write, so no more than
     * byteLimit bytes are written: a body of exactly 12,582,912 bytes passes under the default
     * cap, and one extra byte aborts without writing that last chunk.
     */
    private static void copyWithLimit(InputStream input, OutputStream output, long byteLimit, int maxSeconds) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0L;
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(maxSeconds);
        // A read waiting on a server that stopped sending is ended by closing the stream at the
        // deadline.
        CompletableFuture.delayedExecutor(maxSeconds, TimeUnit.SECONDS, Runnable::run).execute(() -> {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        });
        int read;
        try {
            while ((read = input.read(buffer)) != -1) {
                if (System.nanoTime() > deadlineNanos) {
                    throw new IOException("audio download timed out after " + maxSeconds + " seconds");
                }

                total += read;
                if (total > byteLimit) {
                    throw new IOException("audio file is too large (over " + formatMb(byteLimit) + " MB)");
                }

                output.write(buffer, 0, read);
            }
        } catch (IOException exception) {
            // A read that fails because the deadline task closed the stream is reported as a
            // timeout, with the close error attached as the cause.
            if (System.nanoTime() > deadlineNanos) {
                throw new IOException("audio download timed out after " + maxSeconds + " seconds", exception);
            }
            throw exception;
        }
    }

    /**
     * The variable is read as whole mebibytes: "20" gives 20,971,520 bytes, while "0", "-3" or
     * "abc" fall back to the 12 MiB default.
     */
    private static long resolveMaxAudioBytes() {
        String env = System.getenv("CUSTOM_MUSIC_DISC_MAX_AUDIO_MB");
        if (env == null || env.isBlank()) {
            return DEFAULT_MAX_AUDIO_BYTES;
        }

        try {
            long mb = Long.parseLong(env.trim());
            if (mb <= 0L) {
                return DEFAULT_MAX_AUDIO_BYTES;
            }

            return mb * 1024L * 1024L;
        } catch (NumberFormatException ignored) {
            return DEFAULT_MAX_AUDIO_BYTES;
        }
    }

    /**
     * Same parsing as resolveMaxAudioBytes, applied to the converted file; the fallback is 18 MiB.
     */
    private static long resolveMaxOutputAudioBytes() {
        String env = System.getenv("CUSTOM_MUSIC_DISC_MAX_OUTPUT_MB");
        if (env == null || env.isBlank()) {
            return DEFAULT_MAX_OUTPUT_AUDIO_BYTES;
        }

        try {
            long mb = Long.parseLong(env.trim());
            if (mb <= 0L) {
                return DEFAULT_MAX_OUTPUT_AUDIO_BYTES;
            }

            return mb * 1024L * 1024L;
        } catch (NumberFormatException ignored) {
            return DEFAULT_MAX_OUTPUT_AUDIO_BYTES;
        }
    }

    /**
     * Values that are zero, negative or not a number fall back to 45 seconds.
     */
    private static int resolveMaxDownloadSeconds() {
        String env = System.getenv("CUSTOM_MUSIC_DISC_MAX_DOWNLOAD_SECONDS");
        if (env == null || env.isBlank()) {
            return DEFAULT_MAX_DOWNLOAD_SECONDS;
        }

        try {
            int value = Integer.parseInt(env.trim());
            return value <= 0 ? DEFAULT_MAX_DOWNLOAD_SECONDS : value;
        } catch (NumberFormatException ignored) {
            return DEFAULT_MAX_DOWNLOAD_SECONDS;
        }
    }

    /**
     * Values that are zero, negative or not a number fall back to 60 seconds.
     */
    private static int resolveMaxConvertSeconds() {
        String env = System.getenv("CUSTOM_MUSIC_DISC_MAX_CONVERT_SECONDS");
        if (env == null || env.isBlank()) {
            return DEFAULT_MAX_CONVERT_SECONDS;
        }

        try {
            int value = Integer.parseInt(env.trim());
            return value <= 0 ? DEFAULT_MAX_CONVERT_SECONDS : value;
        } catch (NumberFormatException ignored) {
            return DEFAULT_MAX_CONVERT_SECONDS;
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the server's locale: 1,572,864 bytes
     * gives "1.5".
     */
    private static String formatMb(long bytes) {
        double mb = bytes / (1024.0 * 1024.0);
        return String.format(Locale.ROOT, "%.1f", mb);
    }

    /**
     * Keeps only the scheme, host and port, and ends with a slash; port -1 means the URI gave
     * none, so it is left out. A URI without a host yields only the scheme followed by "://", and
     * a null scheme defaults to https.
     */
    private static String buildReferer(URI uri) {
        String scheme = uri.getScheme() == null ? "https" : uri.getScheme();
        String host = uri.getHost() == null ? "" : uri.getHost();
        if (host.isBlank()) {
            return scheme + "://";
        }

        int port = uri.getPort();
        if (port == -1) {
            return scheme + "://" + host + "/";
        }

        return scheme + "://" + host + ":" + port + "/";
    }

    /**
     * Carriage returns become newlines, other control characters except newline and tab are
     * removed, and runs of newlines collapse to one space, so multi-line output fits in one
     * message. Two known ffmpeg phrases are mapped to shorter explanations.
     */
    private static String buildRecordingError(String ffmpegOutput, int exitCode) {
        String normalized = ffmpegOutput == null
            ? ""
            : ffmpegOutput.replace("\r", "\n").replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").replaceAll("\\n+", " ").trim();
        if (normalized.contains("Invalid data found when processing input")) {
            return "input URL did not provide a valid audio stream (ffmpeg exit code " + exitCode + ")";
        }
        if (normalized.contains("Output file #0 does not contain any stream")) {
            return "input URL did not contain an audio stream";
        }
        if (normalized.isBlank()) {
            return "ffmpeg exited with code " + exitCode;
        }

        return "ffmpeg exited with code " + exitCode + ": " + normalized;
    }

    /**
     * Matched on the lowercased message text: every "too large" message built in this class,
     * whether from HEAD, GET, the copy or the converted output, plus HTTP 413 and 414.
     */
    private static boolean isNonRetryableFetchFailure(IOException exception) {
        String message = exception.getMessage();
        if (message == null) {
            return false;
        }

        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("too large")
            || normalized.contains("returned http 413")
            || normalized.contains("returned http 414");
    }

    /**
     * The fast path skips the lock once detection is done. A failed detection is cached too, so a
     * missing ffmpeg is not searched for again until the process restarts.
     */
    private static String resolveFfmpegCommand() throws IOException {
        if (ffmpegResolved) {
            if (ffmpegCommand == null) {
                throw new IOException(buildMissingFfmpegMessage());
            }
            return ffmpegCommand;
        }

        synchronized (FFMPEG_RESOLVE_LOCK) {
            if (!ffmpegResolved) {
                ffmpegCommand = detectFfmpegCommand();
                ffmpegResolved = true;
            }
        }

        if (ffmpegCommand == null) {
            throw new IOException(buildMissingFfmpegMessage());
        }

        return ffmpegCommand;
    }

    /**
     * Candidates are tried in insertion order: the environment override, the bare names on PATH,
     * then the game directory and its tools folder. The LinkedHashSet drops duplicates, such as an
     * override set to "ffmpeg", so no command is probed twice.
     */
    private static String detectFfmpegCommand() {
        Set<String> candidates = new LinkedHashSet<>();

        String envOverride = System.getenv("CUSTOM_MUSIC_DISC_FFMPEG");
        if (envOverride != null && !envOverride.isBlank()) {
            candidates.add(envOverride.trim());
        }

        candidates.add("ffmpeg");
        candidates.add("ffmpeg.exe");

        var gameDir = FabricLoader.getInstance().getGameDir();
        candidates.add(gameDir.resolve("ffmpeg.exe").toString());
        candidates.add(gameDir.resolve("tools").resolve("ffmpeg.exe").toString());

        for (String candidate : candidates) {
            if (isFfmpegUsable(candidate)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * A candidate counts as usable only if "-version" exits with code 0 within 3 seconds; a
     * missing executable makes start throw, which returns false.
     */
    private static boolean isFfmpegUsable(String command) {
        try {
            Process process = new ProcessBuilder(command, "-version")
                    .redirectErrorStream(true)
                    .start();
            boolean finished = process.waitFor(3, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return false;
            }

            return process.exitValue() == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String buildMissingFfmpegMessage() {
        return "server ffmpeg is not installed (or not found). Install ffmpeg on the server and ensure it is in PATH, or set CUSTOM_MUSIC_DISC_FFMPEG.";
    }

    /**
     * The file name is the audio key plus ".ogg"; cleanupUnused compares whole file names,
     * extension included, against its expected set.
     */
    private static Path getAudioPath(String normalizedAudioUrl) {
        return getAudioRoot().resolve(getAudioKey(normalizedAudioUrl) + ".ogg");
    }

    /**
     * Resolved on each call from the game directory reported by the Fabric loader.
     */
    private static Path getAudioRoot() {
        return FabricLoader.getInstance().getGameDir().resolve("custom-music-disc-audio-server");
    }
}

/*
 * Keeps the client's disc overrides, keyed by override id and persisted as pretty-printed JSON. It
 * also keeps an .ogg cache built from chunked audio sent by the server. The override map is loaded
 * lazily on first use by loadOverridesIfNeeded. Updates from applyOverrideFromServer and completed
 * transfers in handleAudioChunkFromServer each prune cache files that no override or pending
 * transfer refers to, then tell ClientDiscPlaybackManager to refresh or stop playback. Playback
 * code finds files through getAudioPathForOverride, which builds the path from the cache key of
 * the normalized URL.
 */
package custom.disc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1813;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class DiscOverrideManager {
    /**
     * Shared cap for text fields and packet strings; the config screen and the client's packet code
     * use it.
     */
    public static final int MAX_TEXT_LENGTH = 1024;

    /**
     * MAP_TYPE carries the generic type, so Gson builds OverrideData records for the map values.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, OverrideData>>() {}.getType();
    /**
     * Held around chunk assembly, cache writes and every cleanup, so a cleanup never runs partway
     * through a chunk step.
     */
    private static final Object AUDIO_IO_LOCK = new Object();

    /**
     * Not final, because a load replaces the whole map.
     */
    private static Map<String, OverrideData> overrides = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending transfer per override id; a new transfer for the same id replaces
     * the old one.
     */
    private static final Map<String, IncomingAudioTransfer> incomingTransfers = new ConcurrentHashMap<>();
    /**
     * Set before the file is read, so a failed or missing load is not retried and the map simply
     * stays empty.
     */
    private static boolean loaded;

    private DiscOverrideManager() {
    }

    public static void initialize() {
        loadOverridesIfNeeded();
        ensureAudioFolder();
    }

    public static boolean isEditableDisc(class_1799 stack) {
        return stack.method_7909() instanceof class_1813;
    }

    /**
     * NBT strings on the stack take priority. If any one of the three is non-blank, all three are
     * returned as they are, even blank ones. Otherwise the stored override named by
     * CustomMusicDiscOverrideId is used, and EMPTY is returned when there is no id or no entry for
     * it.
     */
    public static OverrideData getPrefillData(class_1799 stack) {
        String songName = DiscOverrideData.sanitize(readStackString(stack, "CustomMusicDiscSongName"));
        String artist = DiscOverrideData.sanitize(readStackString(stack, "CustomMusicDiscArtist"));
        String audioUrl = DiscOverrideData.sanitize(readStackString(stack, "CustomMusicDiscAudioUrl"));

        if (!songName.isBlank() || !artist.isBlank() || !audioUrl.isBlank()) {
            return new OverrideData(songName, artist, audioUrl);
        }

        String overrideId = readStackString(stack, "CustomMusicDiscOverrideId");
        if (overrideId.isBlank()) {
            return OverrideData.EMPTY;
        }

        loadOverridesIfNeeded();
        return overrides.getOrDefault(overrideId, OverrideData.EMPTY);
    }

    /**
     * Returns null for a null or blank id, an unknown id, a blank URL, or a URL that fails
     * normalization. The path is computed, not checked for existence.
     */
    public static Path getAudioPathForOverride(String overrideId) {
        if (overrideId == null || overrideId.isBlank()) {
            return null;
        }

        loadOverridesIfNeeded();
        OverrideData data = overrides.get(overrideId);
        if (data == null || data.audioUrl().isBlank()) {
            return null;
        }

        String normalizedAudioUrl;
        try {
            normalizedAudioUrl = DiscOverrideData.normalizeAudioUrl(data.audioUrl());
        } catch (IllegalArgumentException exception) {
            return null;
        }

        if (normalizedAudioUrl.isBlank()) {
            return null;
        }

        return getAudioPathForNormalizedUrl(normalizedAudioUrl);
    }

    /**
     * Returns null when the override is unknown or buildDisplayName gives a blank string.
     */
    public static class_2561 getNowPlayingText(String overrideId) {
        if (overrideId == null || overrideId.isBlank()) {
            return null;
        }

        loadOverridesIfNeeded();
        OverrideData data = overrides.get(overrideId);
        if (data == null) {
            return null;
        }

        String display = DiscOverrideData.buildDisplayName(data.songName(), data.artist());
        if (display.isBlank()) {
            return null;
        }

        return class_2561.method_43470(display);
    }

    /**
     * Applies an override received from the server.
     * If same override ID already exists locally, this updates it; a blank audio URL removes it.
     */
    public static void applyOverrideFromServer(String overrideId, String songName, String artist, String audioUrl) {
        if (overrideId == null || overrideId.isBlank()) {
            return;
        }

        String normalizedAudioUrl;
        try {
            normalizedAudioUrl = DiscOverrideData.normalizeAudioUrl(audioUrl);
        } catch (IllegalArgumentException exception) {
            // A URL that fails normalization is treated as blank, so the override below is removed
            // rather than stored.
            normalizedAudioUrl = "";
        }

        OverrideData data = new OverrideData(
            DiscOverrideData.sanitize(songName),
            DiscOverrideData.sanitize(artist),
            normalizedAudioUrl
        );

        loadOverridesIfNeeded();

        if (data.audioUrl().isBlank()) {
            overrides.remove(overrideId);
        } else {
            overrides.put(overrideId, data);
        }

        // Every update is written to disk. Cleanup then deletes cached audio whose URL no longer
        // belongs to any override.
        saveOverrides();

        synchronized (AUDIO_IO_LOCK) {
            try {
                cleanupAudioCacheFiles();
            } catch (IOException exception) {
                CustomMusicDisc.LOGGER.warn("Failed cleaning client audio cache", exception);
            }
        }

        // A removed override stops its playback; a changed one is refreshed so new audio can be
        // picked up.
        if (data.audioUrl().isBlank()) {
            ClientDiscPlaybackManager.stopByOverride(overrideId);
        } else {
            ClientDiscPlaybackManager.refreshOverride(overrideId);
        }
    }

    public static void handleAudioChunkFromServer(String overrideId, String audioKey, int totalSize, int chunkIndex, int chunkCount, byte[] chunk) {
        // Bad arguments are dropped silently: blank ids or keys, non-positive sizes or counts, an
        // index outside [0, chunkCount), or a null chunk.
        if (overrideId == null || overrideId.isBlank() || audioKey == null || audioKey.isBlank() || totalSize <= 0 || chunkCount <= 0 || chunkIndex < 0 || chunkIndex >= chunkCount || chunk == null) {
            return;
        }

        boolean completed = false;

        synchronized (AUDIO_IO_LOCK) {
            try {
                // An existing transfer is kept only if key, size and count all match. Otherwise it
                // is replaced and its buffered bytes are discarded.
                IncomingAudioTransfer transfer = incomingTransfers.compute(overrideId, (id, existing) -> {
                    if (existing == null || !existing.matches(audioKey, totalSize, chunkCount)) {
                        return new IncomingAudioTransfer(audioKey, totalSize, chunkCount);
                    }

                    return existing;
                });

                // an out-of-order chunk is dropped unless it restarts the transfer
                if (chunkIndex != transfer.nextChunkIndex) {
                    if (chunkIndex == 0) {
                        transfer = new IncomingAudioTransfer(audioKey, totalSize, chunkCount);
                        incomingTransfers.put(overrideId, transfer);
                    } else {
                        return;
                    }
                }

                transfer.buffer.write(chunk);
                transfer.nextChunkIndex++;

                // The transfer finishes after the last chunk, or as soon as enough bytes arrive.
                // With chunkCount 4 and totalSize 100000, three chunks totalling 100000 bytes also
                // finish it. A buffer still short of totalSize is thrown away.
                if (transfer.nextChunkIndex >= transfer.chunkCount || transfer.buffer.size() >= transfer.totalSize) {
                    byte[] data = transfer.buffer.toByteArray();
                    if (data.length < transfer.totalSize) {
                        incomingTransfers.remove(overrideId);
                        return;
                    }

                    writeAudioCacheFile(transfer.audioKey, data, transfer.totalSize);
                    // The transfer is removed before cleanup. The new file then survives only if
                    // some stored override's URL maps to the same cache key.
                    incomingTransfers.remove(overrideId);

                    cleanupAudioCacheFiles();
                    completed = true;
                }
            } catch (IOException exception) {
                // Any I/O failure drops the partial transfer, so the next chunk 0 starts fresh.
                incomingTransfers.remove(overrideId);
                CustomMusicDisc.LOGGER.warn("Failed handling server audio chunk for {}", overrideId, exception);
            }
        }

        // Runs outside the lock, after the file is in place.
        if (completed) {
            ClientDiscPlaybackManager.refreshOverride(overrideId);
        }
    }

    /**
     * Writes to a temporary sibling and then moves it over the target. A key containing path
     * segments that leave the audio root is rejected. A leftover temporary file ends in .ogg, so a
     * later cleanup deletes it.
     */
    private static void writeAudioCacheFile(String audioKey, byte[] data, int expectedSize) throws IOException {
        Path audioRoot = getAudioRoot();
        Path targetPath = audioRoot.resolve(audioKey + ".ogg");
        if (!targetPath.normalize().startsWith(audioRoot.normalize())) {
            throw new IOException("server audio key escapes the audio cache folder");
        }
        Path tempPath = targetPath.resolveSibling(targetPath.getFileName().toString() + ".tmp.ogg");

        Files.createDirectories(targetPath.getParent());
        Files.deleteIfExists(tempPath);

        // Surplus bytes are cut off. For example, 100010 received bytes with an expected size of
        // 100000 keep only the first 100000.
        byte[] toWrite = (data.length == expectedSize)
            ? data
            : Arrays.copyOf(data, expectedSize);

        Files.write(tempPath, toWrite);

        // A file of 16 bytes or fewer is deleted and reported as an error instead of being cached.
        if (Files.size(tempPath) <= 16) {
            Files.deleteIfExists(tempPath);
            throw new IOException("server audio payload is not a valid ogg");
        }

        Files.move(tempPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void ensureAudioFolder() {
        try {
            Files.createDirectories(getAudioRoot());
        } catch (IOException exception) {
            CustomMusicDisc.LOGGER.error("Failed to create audio cache folder", exception);
        }
    }

    private static void loadOverridesIfNeeded() {
        if (loaded) {
            return;
        }

        loaded = true;
        Path file = getOverridesFile();
        if (!Files.exists(file)) {
            overrides = new ConcurrentHashMap<>();
            return;
        }

        try (Reader reader = Files.newBufferedReader(file)) {
            Map<String, OverrideData> loadedMap = GSON.fromJson(reader, MAP_TYPE);
            // Gson returns null for an empty file. A copy into a ConcurrentHashMap is taken either
            // way.
            overrides = loadedMap == null ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(loadedMap);
        } catch (IOException | JsonParseException exception) {
            CustomMusicDisc.LOGGER.error("Failed to load disc overrides", exception);
            // A corrupt file leaves an empty map, which the next save writes back.
            overrides = new ConcurrentHashMap<>();
        }
    }

    private static void saveOverrides() {
        try {
            Path file = getOverridesFile();
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                GSON.toJson(overrides, writer);
            }
        } catch (IOException exception) {
            CustomMusicDisc.LOGGER.error("Failed to save disc overrides", exception);
        }
    }

    private static Path getOverridesFile() {
        return getConfigRoot().resolve("overrides.json");
    }

    /**
     * Both the audio and config roots resolve under the same base directory taken from class_310.
     */
    private static Path getAudioRoot() {
        return class_310.method_1551().field_1697.toPath().resolve("custom-music-disc-audio");
    }

    private static Path getConfigRoot() {
        return class_310.method_1551().field_1697.toPath().resolve("config").resolve("custom-music-disc");
    }

    private static Path getAudioPathForNormalizedUrl(String normalizedAudioUrl) {
        return getAudioRoot().resolve(DiscOverrideData.audioCacheKey(normalizedAudioUrl) + ".ogg");
    }

    /**
     * Deletes every .ogg or .wav file in the audio root whose name is not expected. A failed
     * delete is logged and the rest are still processed.
     */
    private static void cleanupAudioCacheFiles() throws IOException {
        Files.createDirectories(getAudioRoot());

        Set<String> expectedFiles = collectExpectedAudioFiles();

        try (Stream<Path> stream = Files.list(getAudioRoot())) {
            stream
                .filter(Files::isRegularFile)
                .filter(path -> {
                    String name = path.getFileName().toString();
                    return name.endsWith(".ogg") || name.endsWith(".wav");
                })
                .forEach(path -> {
                    String fileName = path.getFileName().toString();
                    if (expectedFiles.contains(fileName)) {
                        return;
                    }

                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException exception) {
                        CustomMusicDisc.LOGGER.warn("Failed deleting stale audio cache file {}", path, exception);
                    }
                });
        }
    }

    /**
     * Expected names are the cache keys of all valid stored URLs plus the keys of pending
     * transfers, each with .ogg appended.
     */
    private static Set<String> collectExpectedAudioFiles() {
        Set<String> expectedFiles = new HashSet<>();

        for (OverrideData data : overrides.values()) {
            if (data.audioUrl().isBlank()) {
                continue;
            }

            try {
                String normalized = DiscOverrideData.normalizeAudioUrl(data.audioUrl());
                if (!normalized.isBlank()) {
                    expectedFiles.add(DiscOverrideData.audioCacheKey(normalized) + ".ogg");
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        for (IncomingAudioTransfer transfer : incomingTransfers.values()) {
            expectedFiles.add(transfer.audioKey + ".ogg");
        }

        return expectedFiles;
    }

    private static String readStackString(class_1799 stack, String key) {
        // A stack without NBT yields an empty string; callers only test the result for blankness.
        if (!stack.method_7985()) {
            return "";
        }

        class_2487 nbt = stack.method_7969();
        return nbt.method_10558(key);
    }

    @Environment(EnvType.CLIENT)
    public record OverrideData(String songName, String artist, String audioUrl) {
        /**
         * Shared all-blank value returned when nothing is found.
         */
        public static final OverrideData EMPTY = new OverrideData("", "", "");
    }

    @Environment(EnvType.CLIENT)
    private static final class IncomingAudioTransfer {
        private final String audioKey;
        private final int totalSize;
        private final int chunkCount;
        private final ByteArrayOutputStream buffer;

        /**
         * Index of the chunk this transfer accepts next; it starts at 0.
         */
        private int nextChunkIndex;

        private IncomingAudioTransfer(String audioKey, int totalSize, int chunkCount) {
            this.audioKey = audioKey;
            this.totalSize = totalSize;
            this.chunkCount = chunkCount;
            this.buffer = new ByteArrayOutputStream();
        }

        private boolean matches(String otherKey, int otherTotalSize, int otherChunkCount) {
            return this.audioKey.equals(otherKey) && this.totalSize == otherTotalSize && this.chunkCount == otherChunkCount;
        }
    }
}

/*
 * Keeps a map from override id to song name, artist and audio URL, writes those values onto
 * vanilla music disc stacks at a player's request, and sends the metadata and the audio bytes to
 * clients. A request with a blank URL is applied at once and clears the recording. Otherwise the
 * held disc is tagged with a pending request id, the audio is cached off the server thread, and
 * back on the server thread the tagged stack is found and updated, the map is saved and every
 * player gets the change. A per-player sequence number drops completions that a newer request has
 * replaced. The map is loaded lazily from a JSON file in the config directory, and loading or a
 * successful save prunes cached audio that no entry still uses.
 */
package custom.disc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import custom.disc.mixin.JukeboxBlockEntityInvoker;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1813;
import net.minecraft.class_1893;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2619;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class ServerDiscOverrideState {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The explicit generic type makes Gson build OverrideData values instead of generic maps when
     * it reads the file.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, OverrideData>>() {
    }.getType();
    /**
     * The audio is sent in packets of at most 30 KiB of payload each.
     */
    private static final int AUDIO_PACKET_CHUNK_SIZE = 30_720;
    /**
     * When a player joins, the first audio send is scheduled after this delay and each later one
     * is spaced by the next constant, so sends start at 2500, 2700, 2900 ms and so on.
     */
    private static final long JOIN_AUDIO_SYNC_INITIAL_DELAY_MS = 2_500L;
    private static final long JOIN_AUDIO_SYNC_SPACING_MS = 200L;
    /**
     * A managed-stop approval is valid for 15 seconds after it is granted.
     */
    private static final long MANAGED_STOP_APPROVAL_TTL_MS = 15_000L;
    /**
     * A single daemon thread only fires the staggered join sends. Each task hands the actual read
     * to the common pool, and the daemon flag means the thread never keeps the JVM alive.
     */
    private static final ScheduledExecutorService AUDIO_SYNC_EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "custom-music-disc-audio-sync");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The keys are the ids stored in each disc's CustomMusicDiscOverrideId tag. The whole map is
     * replaced on load, and it is saved after each change.
     */
    private static Map<String, OverrideData> overrides = new HashMap<>();
    private static final AtomicLong UPDATE_SEQUENCE = new AtomicLong(0);
    /**
     * This holds the newest sequence number for each player. A completion applies only if its
     * number still matches this entry.
     */
    private static final Map<UUID, Long> LAST_UPDATE_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * The key is the long returned by method_10063 for the block position, and the value is the
     * absolute expiry time in milliseconds.
     */
    private static final Map<Long, Long> MANAGED_STOP_APPROVALS = new ConcurrentHashMap<>();
    /**
     * This is set before the file is read, so a failed parse is not retried and the map stays
     * empty for the rest of the run.
     */
    private static boolean loaded;

    private ServerDiscOverrideState() {
    }

    public static void initialize() {
        loadIfNeeded();
    }

    /**
     * The URL is validated first, so an invalid URL only sends a failure message. A stack that is
     * not an editable disc is ignored silently, and a request matching the disc's current state
     * does nothing.
     */
    public static void applyPlayerUpdate(MinecraftServer server, class_3222 player, class_1268 hand, String songName, String artist, String audioUrl) {
        loadIfNeeded();
        String normalizedAudioUrl;
        try {
            normalizedAudioUrl = DiscOverrideData.normalizeAudioUrl(audioUrl);
        } catch (IllegalArgumentException exception) {
            sendFailureMessage(player, exception.getMessage());
            return;
        }

        class_1799 heldStack = player.method_5998(hand);
        if (!isEditableDisc(heldStack)) {
            return;
        }
        OverrideData requestedData = new OverrideData(
                DiscOverrideData.sanitize(songName),
                DiscOverrideData.sanitize(artist),
                normalizedAudioUrl
        );
        if (isNoOpUpdate(heldStack, requestedData)) {
            return;
        }

        if (normalizedAudioUrl.isBlank()) {
            applyPreparedUpdateInHand(server, player, hand, requestedData);
            return;
        }

        // Old markers are cleared everywhere before the new one is written, so at most one
        // reachable stack carries a pending id for this player.
        clearPendingRequestMarkers(player);
        String pendingRequestId = UUID.randomUUID().toString();
        // The marker lets the completion find the same disc later even if it has moved to another
        // slot, to the cursor, or to the ground nearby.
        markPendingRequest(heldStack, pendingRequestId);
        player.field_7512.method_7623();
        // The sequence is taken on the caller's thread before the async work starts, so the
        // completion check below can compare against it.
        long updateSequence = UPDATE_SEQUENCE.incrementAndGet();
        LAST_UPDATE_BY_PLAYER.put(player.method_5667(), updateSequence);
        player.method_7353(class_2561.method_43470("[Custom Music Disc] Processing audio...").method_27692(class_124.field_1080), false);
        // The caching runs on the common pool. Checked exceptions are wrapped in RuntimeException
        // so the future completes exceptionally and the cause reaches whenComplete.
        CompletableFuture.runAsync(() -> {
                    try {
                        ServerAudioCache.ensureAudioCached(normalizedAudioUrl);
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(new IOException("audio conversion was interrupted", exception));
                    } catch (IOException exception) {
                        throw new RuntimeException(exception);
                    }
                })
                .whenComplete((unused, throwable) -> server.execute(() -> {
                    Long latest = LAST_UPDATE_BY_PLAYER.get(player.method_5667());
                    // A newer request has replaced this one, so only this request's own marker is
                    // removed, if it is still present, and nothing is applied.
                    if (latest == null || latest != updateSequence) {
                        clearPendingRequestMarker(player, pendingRequestId);
                        return;
                    }
                    if (throwable != null) {
                        clearPendingRequestMarker(player, pendingRequestId);
                        // runAsync wraps the thrown RuntimeException, and the IOException sits one
                        // or two causes down. Wrappers are unwrapped down to it, so the message shown
                        // is the IOException's own.
                        Throwable root = throwable;
                        while (!(root instanceof IOException) && root.getCause() != null) {
                            root = root.getCause();
                        }
                        String reason = root.getMessage() == null ? "server failed to process audio URL" : root.getMessage();
                        sendFailureMessage(player, reason);
                        CustomMusicDisc.LOGGER.warn("Server failed converting audio URL for player {}", player.method_5477().getString(), root);
                        return;
                    }
                    // This returns false when no stack still carries the marker within the search
                    // range, or when the marked stack is no longer an editable disc.
                    if (applyPreparedUpdateByPendingRequest(server, player, pendingRequestId, requestedData)) {
                        player.method_7353(class_2561.method_43470("[Custom Music Disc] Recording saved successfully.").method_27692(class_124.field_1060), false);
                    } else {
                        sendFailureMessage(player, "could not find the target disc after processing (keep it in inventory or near you)");
                    }
                }));
    }

    /**
     * The stack is read from the hand again rather than reusing the earlier reference.
     */
    private static boolean applyPreparedUpdateInHand(MinecraftServer server, class_3222 player, class_1268 hand, OverrideData data) {
        class_1799 stack = player.method_5998(hand);
        return applyPreparedUpdateOnStack(server, player, stack, data);
    }

    private static boolean applyPreparedUpdateByPendingRequest(MinecraftServer server, class_3222 player, String pendingRequestId, OverrideData data) {
        class_1799 stack = findStackByPendingRequest(player, pendingRequestId);
        if (stack == null) {
            return false;
        }
        return applyPreparedUpdateOnStack(server, player, stack, data);
    }

    /**
     * With a blank URL the recording tags are removed. If the disc had an id, its entry is
     * deleted, the map is saved and EMPTY is broadcast so clients drop it. Otherwise an existing
     * id is reused, so re-recording a disc replaces its entry in place, and a new UUID is created
     * only for a disc that has never been recorded.
     */
    private static boolean applyPreparedUpdateOnStack(MinecraftServer server, class_3222 player, class_1799 stack, OverrideData data) {
        if (!isEditableDisc(stack)) {
            return false;
        }
        String overrideId = readOverrideId(stack);
        if (data.audioUrl().isBlank()) {
            clearDiscRecording(stack);
            if (overrideId != null) {
                overrides.remove(overrideId);
                save();
                broadcastOverride(server, overrideId, OverrideData.EMPTY);
            }
        } else {
            if (overrideId == null) {
                overrideId = UUID.randomUUID().toString();
            }
            applyDataToDiscStack(stack, overrideId, data);
            overrides.put(overrideId, data);
            save();
            broadcastOverride(server, overrideId, data);
        }
        player.field_7512.method_7623();
        return true;
    }

    /**
     * Matching data alone is not enough. A clear is a no-op only if the disc has no id, and a
     * recording is a no-op only if the disc already has one, so a disc whose tags match but whose
     * id is missing is still written.
     */
    private static boolean isNoOpUpdate(class_1799 stack, OverrideData requestedData) {
        OverrideData currentData = readOverrideDataFromStack(stack);
        if (!currentData.equals(requestedData)) {
            return false;
        }
        String overrideId = readOverrideId(stack);
        if (requestedData.audioUrl().isBlank()) {
            return overrideId == null;
        }
        return overrideId != null;
    }

    /**
     * Stored values are sanitized and normalized the same way as a request, so the equals check in
     * isNoOpUpdate compares like with like.
     */
    private static OverrideData readOverrideDataFromStack(class_1799 stack) {
        if (!stack.method_7985()) {
            return OverrideData.EMPTY;
        }
        class_2487 nbt = stack.method_7969();
        String songName = DiscOverrideData.sanitize(nbt.method_10558("CustomMusicDiscSongName"));
        String artist = DiscOverrideData.sanitize(nbt.method_10558("CustomMusicDiscArtist"));
        String audioUrl = normalizeStoredAudioUrl(nbt.method_10558("CustomMusicDiscAudioUrl"));
        return new OverrideData(songName, artist, audioUrl);
    }

    /**
     * If a stored URL no longer passes normalization, it is kept in its sanitized form instead of
     * throwing, so reading a disc never fails.
     */
    private static String normalizeStoredAudioUrl(String value) {
        String sanitized = DiscOverrideData.sanitize(value);
        if (sanitized.isBlank()) {
            return "";
        }
        try {
            return DiscOverrideData.normalizeAudioUrl(sanitized);
        } catch (IllegalArgumentException ignored) {
            return sanitized;
        }
    }

    /**
     * The search order is inventory slots, then the cursor stack, then item entities inside the
     * box around the player in each world. The first match wins, and null is returned if there is
     * none.
     */
    private static class_1799 findStackByPendingRequest(class_3222 player, String pendingRequestId) {
        for (int slot = 0; slot < player.method_31548().method_5439(); ++slot) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (hasPendingRequest(stack, pendingRequestId)) {
                return stack;
            }
        }

        class_1799 cursorStack = player.field_7512.method_34255();
        if (hasPendingRequest(cursorStack, pendingRequestId)) {
            return cursorStack;
        }

        for (class_3218 world : player.method_5682().method_3738()) {
            for (class_1542 itemEntity : world.method_8390(class_1542.class, createSearchBox(player), entity -> !entity.method_31481())) {
                class_1799 stack = itemEntity.method_6983();
                if (hasPendingRequest(stack, pendingRequestId)) {
                    return stack;
                }
            }
        }
        return null;
    }

    /**
     * The box spans 64 blocks in each horizontal direction and 32 vertically from the player,
     * which is 128 by 64 by 128 blocks in total.
     */
    private static class_238 createSearchBox(class_3222 player) {
        double horizontal = 64.0;
        double vertical = 32.0;
        return new class_238(player.method_23317() - horizontal, player.method_23318() - vertical, player.method_23321() - horizontal,
                player.method_23317() + horizontal, player.method_23318() + vertical, player.method_23321() + horizontal);
    }

    /**
     * A null or empty stack gets no marker, and the later lookup for it then finds nothing.
     */
    private static void markPendingRequest(class_1799 stack, String pendingRequestId) {
        if (stack == null || stack.method_7960()) {
            return;
        }
        class_2487 nbt = stack.method_7948();
        nbt.method_10582("CustomMusicDiscPendingRequestId", pendingRequestId);
    }

    /**
     * This searches the same places as findStackByPendingRequest but strips every pending marker,
     * whatever its id.
     */
    private static void clearPendingRequestMarkers(class_3222 player) {
        for (int slot = 0; slot < player.method_31548().method_5439(); ++slot) {
            clearPendingRequestFromStack(player.method_31548().method_5438(slot));
        }
        clearPendingRequestFromStack(player.field_7512.method_34255());
        for (class_3218 world : player.method_5682().method_3738()) {
            for (class_1542 itemEntity : world.method_8390(class_1542.class, createSearchBox(player), entity -> !entity.method_31481())) {
                clearPendingRequestFromStack(itemEntity.method_6983());
            }
        }
    }

    /**
     * If no stack is found, a null stack is passed on, and clearPendingRequestFromStack ignores
     * it.
     */
    private static void clearPendingRequestMarker(class_3222 player, String pendingRequestId) {
        class_1799 stack = findStackByPendingRequest(player, pendingRequestId);
        clearPendingRequestFromStack(stack);
    }

    private static boolean hasPendingRequest(class_1799 stack, String pendingRequestId) {
        if (stack == null || stack.method_7960() || !stack.method_7985()) {
            return false;
        }
        String value = stack.method_7969().method_10558("CustomMusicDiscPendingRequestId");
        return pendingRequestId.equals(value);
    }

    private static void clearPendingRequestFromStack(class_1799 stack) {
        if (stack == null || stack.method_7960() || !stack.method_7985()) {
            return;
        }
        stack.method_7983("CustomMusicDiscPendingRequestId");
    }

    private static void sendFailureMessage(class_3222 player, String reason) {
        player.method_7353(class_2561.method_43470("[Custom Music Disc] Recording failed: " + reason)
                .method_27692(class_124.field_1061), false);
    }

    /**
     * The snapshot is copied so later changes to the map do not affect this loop or the scheduled
     * sends. Metadata goes out at once, and the audio follows later on the staggered schedule.
     */
    public static void syncAllTo(class_3222 player) {
        loadIfNeeded();
        Map<String, OverrideData> snapshot = new LinkedHashMap<>(overrides);
        for (Map.Entry<String, OverrideData> entry : snapshot.entrySet()) {
            sendOverrideMetadataToPlayer(player, entry.getKey(), entry.getValue());
        }
        scheduleJoinAudioSync(player, snapshot);
    }

    /**
     * This returns without stopping anything when the id is blank, the position is not loaded, the
     * block entity is not a jukebox, the disc in slot 0 has a different id, or the id has no entry
     * with a URL.
     */
    public static void handlePlaybackFinished(class_3222 player, class_2338 pos, String overrideId) {
        if (overrideId == null || overrideId.isBlank()) {
            return;
        }

        class_3218 world = player.method_51469();
        if (!world.method_22340(pos)) {
            return;
        }
        class_2586 blockEntity = world.method_8321(pos);
        if (!(blockEntity instanceof class_2619 jukebox)) {
            return;
        }

        String stackOverrideId = getOverrideId(jukebox.method_5438(0));
        if (!overrideId.equals(stackOverrideId)) {
            return;
        }
        if (!hasOverride(overrideId)) {
            return;
        }

        // The approval is stored before the stop is invoked, so it already exists while
        // stopPlaying runs.
        approveManagedStop(pos);
        ((JukeboxBlockEntityInvoker) jukebox).customMusicDisc$invokeStopPlaying();
    }

    /**
     * For example, an approval granted at now = 1000 expires at 16000. Granting again for the same
     * position replaces the earlier expiry.
     */
    public static void approveManagedStop(class_2338 pos) {
        long now = System.currentTimeMillis();
        MANAGED_STOP_APPROVALS.put(pos.method_10063(), now + MANAGED_STOP_APPROVAL_TTL_MS);
        cleanupExpiredManagedStopApprovals(now);
    }

    /**
     * Each approval can be used once. It is removed whether or not it has expired, and the call
     * returns true only if it expires at now or later.
     */
    public static boolean consumeManagedStopApproval(class_2338 pos) {
        long now = System.currentTimeMillis();
        cleanupExpiredManagedStopApprovals(now);
        Long expiresAt = MANAGED_STOP_APPROVALS.remove(pos.method_10063());
        return expiresAt != null && expiresAt >= now;
    }

    public static void discardManagedStopApproval(class_2338 pos) {
        MANAGED_STOP_APPROVALS.remove(pos.method_10063());
    }

    /**
     * The two-argument remove deletes an entry only if it still holds the expired value, so an
     * approval renewed at the same moment is kept.
     */
    private static void cleanupExpiredManagedStopApprovals(long now) {
        MANAGED_STOP_APPROVALS.forEach((key, expiresAt) -> {
            if (expiresAt < now) {
                MANAGED_STOP_APPROVALS.remove(key, expiresAt);
            }
        });
    }

    /**
     * An id counts only if it has an entry whose URL is not blank. A blank or null id returns
     * false without loading the file.
     */
    public static boolean hasOverride(String overrideId) {
        if (overrideId == null || overrideId.isBlank()) {
            return false;
        }
        loadIfNeeded();
        OverrideData data = overrides.get(overrideId);
        return data != null && !data.audioUrl().isBlank();
    }

    /**
     * Unlike readOverrideId, this also requires an editable disc, so other items always yield
     * null.
     */
    public static String getOverrideId(class_1799 stack) {
        if (!isEditableDisc(stack) || !stack.method_7985()) {
            return null;
        }
        String id = stack.method_7969().method_10558("CustomMusicDiscOverrideId");
        return id.isBlank() ? null : id;
    }

    /**
     * This returns null when the stack is not an editable disc or when the built display string is
     * blank.
     */
    public static class_2561 getDisplayName(class_1799 stack) {
        if (!isEditableDisc(stack) || !stack.method_7985()) {
            return null;
        }
        String song = DiscOverrideData.sanitize(stack.method_7969().method_10558("CustomMusicDiscSongName"));
        String artist = DiscOverrideData.sanitize(stack.method_7969().method_10558("CustomMusicDiscArtist"));
        String display = DiscOverrideData.buildDisplayName(song, artist);
        return display.isBlank() ? null : class_2561.method_43470(display);
    }

    /**
     * Each online player receives the metadata, and the audio as well when the URL is not blank.
     */
    private static void broadcastOverride(MinecraftServer server, String overrideId, OverrideData data) {
        for (class_3222 target : server.method_3760().method_14571()) {
            sendOverrideToPlayer(target, overrideId, data);
        }
    }

    private static void sendOverrideToPlayer(class_3222 player, String overrideId, OverrideData data) {
        sendOverrideMetadataToPlayer(player, overrideId, data);
        if (!data.audioUrl().isBlank()) {
            sendAudioToPlayerAsync(player, overrideId, data.audioUrl());
        }
    }

    /**
     * Players who cannot receive this channel are skipped. The four strings are written in a fixed
     * order of id, song, artist and URL, which the reading side must follow.
     */
    private static void sendOverrideMetadataToPlayer(class_3222 player, String overrideId, OverrideData data) {
        if (!ServerPlayNetworking.canSend(player, CustomMusicDisc.APPLY_OVERRIDE_S2C_PACKET_ID)) {
            return;
        }
        class_2540 buf = PacketByteBufs.create();
        buf.method_10788(overrideId, 1024);
        buf.method_10788(data.songName(), 1024);
        buf.method_10788(data.artist(), 1024);
        buf.method_10788(data.audioUrl(), 1024);
        ServerPlayNetworking.send(player, CustomMusicDisc.APPLY_OVERRIDE_S2C_PACKET_ID, buf);
    }

    /**
     * Entries with a blank URL are skipped without advancing the delay. For example, with three
     * entries where the second is blank, the sends fire at 2500 and 2700 ms.
     */
    private static void scheduleJoinAudioSync(class_3222 player, Map<String, OverrideData> snapshot) {
        long delayMs = JOIN_AUDIO_SYNC_INITIAL_DELAY_MS;
        for (Map.Entry<String, OverrideData> entry : snapshot.entrySet()) {
            String audioUrl = entry.getValue().audioUrl();
            if (audioUrl.isBlank()) {
                continue;
            }
            String overrideId = entry.getKey();
            long taskDelayMs = delayMs;
            AUDIO_SYNC_EXECUTOR.schedule(
                    () -> sendAudioToPlayerAsync(player, overrideId, audioUrl),
                    taskDelayMs,
                    TimeUnit.MILLISECONDS
            );
            delayMs += JOIN_AUDIO_SYNC_SPACING_MS;
        }
    }

    /**
     * The key lookup and the file read run off the server thread, and only the packet sending is
     * moved back onto it. If reading fails, the failure is logged and that player gets no audio
     * for this override.
     */
    private static void sendAudioToPlayerAsync(class_3222 player, String overrideId, String audioUrl) {
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }

        CompletableFuture.runAsync(() -> {
            String audioKey;
            byte[] bytes;
            try {
                if (player.method_14239()) {
                    return;
                }
                audioKey = ServerAudioCache.getAudioKey(audioUrl);
                bytes = ServerAudioCache.readAudioBytes(audioUrl);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                CustomMusicDisc.LOGGER.warn("Interrupted while preparing audio for {}", overrideId, exception);
                return;
            } catch (IOException exception) {
                CustomMusicDisc.LOGGER.warn("Failed reading cached audio for {}", overrideId, exception);
                return;
            }

            server.execute(() -> sendPreparedAudioToPlayer(player, overrideId, audioKey, bytes));
        });
    }

    /**
     * The player check is repeated here because the player's state can change while the bytes are
     * read.
     */
    private static void sendPreparedAudioToPlayer(class_3222 player, String overrideId, String audioKey, byte[] bytes) {
        if (player.method_14239() || !ServerPlayNetworking.canSend(player, CustomMusicDisc.AUDIO_CHUNK_S2C_PACKET_ID)) {
            return;
        }

        int totalSize = bytes.length;
        // This is ceiling division. A 100000-byte file gives (100000 + 30719) / 30720 = 4 chunks
        // of 30720, 30720, 30720 and 7840 bytes. Math.max keeps an empty file at one chunk of zero
        // length.
        int chunkCount = Math.max(1, (totalSize + AUDIO_PACKET_CHUNK_SIZE - 1) / AUDIO_PACKET_CHUNK_SIZE);
        for (int chunkIndex = 0; chunkIndex < chunkCount; ++chunkIndex) {
            int start = chunkIndex * AUDIO_PACKET_CHUNK_SIZE;
            int length = Math.min(AUDIO_PACKET_CHUNK_SIZE, totalSize - start);
            byte[] chunk = new byte[length];
            System.arraycopy(bytes, start, chunk, 0, length);

            // Each chunk packet carries the override id, the audio key, the total size, the chunk
            // index, the chunk count and the bytes, in that order.
            class_2540 chunkBuf = PacketByteBufs.create();
            chunkBuf.method_10788(overrideId, 1024);
            chunkBuf.method_10788(audioKey, 1024);
            chunkBuf.writeInt(totalSize);
            chunkBuf.writeInt(chunkIndex);
            chunkBuf.writeInt(chunkCount);
            chunkBuf.method_10813(chunk);
            ServerPlayNetworking.send(player, CustomMusicDisc.AUDIO_CHUNK_S2C_PACKET_ID, chunkBuf);
        }
    }

    /**
     * Only class_1813 items whose registry id has the "minecraft" namespace qualify, so discs from
     * other namespaces are never edited.
     */
    private static boolean isEditableDisc(class_1799 stack) {
        if (!(stack.method_7909() instanceof class_1813)) {
            return false;
        }
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        return "minecraft".equals(itemId.method_12836());
    }

    private static String readOverrideId(class_1799 stack) {
        if (!stack.method_7985()) {
            return null;
        }
        String id = stack.method_7969().method_10558("CustomMusicDiscOverrideId");
        return id.isBlank() ? null : id;
    }

    /**
     * The pending marker is removed here, so a successful apply also clears the request tag.
     */
    private static void applyDataToDiscStack(class_1799 stack, String overrideId, OverrideData data) {
        class_2487 nbt = stack.method_7948();
        nbt.method_10551("CustomMusicDiscPendingRequestId");
        nbt.method_10582("CustomMusicDiscOverrideId", overrideId);
        nbt.method_10582("CustomMusicDiscSongName", data.songName());
        nbt.method_10582("CustomMusicDiscArtist", data.artist());
        nbt.method_10582("CustomMusicDiscAudioUrl", data.audioUrl());
        stack.method_7977(class_2561.method_43470("Music Disc")
                .method_27692(class_124.field_1075)
                .method_27694(style -> style.method_10978(false)));
        // The enchantment is added at level 1 and then hidden by the flag on the next line,
        // so the disc only gains the glint. clearDiscRecording removes the Enchantments and
        // HideFlags tags to undo this.
        stack.method_7978(class_1893.field_9119, 1);
        stack.method_30268(class_1799.class_5422.field_25768);
    }

    /**
     * The custom tags are removed only when method_7985 is true. The name and the Enchantments and
     * HideFlags tags are removed in either case.
     */
    private static void clearDiscRecording(class_1799 stack) {
        if (stack.method_7985()) {
            stack.method_7983("CustomMusicDiscPendingRequestId");
            stack.method_7983("CustomMusicDiscOverrideId");
            stack.method_7983("CustomMusicDiscSongName");
            stack.method_7983("CustomMusicDiscArtist");
            stack.method_7983("CustomMusicDiscAudioUrl");
        }
        stack.method_7925();
        stack.method_7983("Enchantments");
        stack.method_7983("HideFlags");
    }

    /**
     * Even when the file is missing, the audio cache is pruned against the empty map, so stale
     * cached files are still removed.
     */
    private static void loadIfNeeded() {
        if (loaded) {
            return;
        }
        loaded = true;
        Path file = getFile();
        if (!Files.exists(file)) {
            overrides = new HashMap<>();
            ServerAudioCache.cleanupUnused(collectExpectedServerAudioFiles());
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            Map<String, OverrideData> parsed = GSON.fromJson(reader, MAP_TYPE);
            // The result is copied into a new HashMap so it can be changed. A file that parses to
            // null gives an empty map.
            overrides = parsed == null ? new HashMap<>() : new HashMap<>(parsed);
        } catch (IOException | JsonParseException exception) {
            CustomMusicDisc.LOGGER.error("Failed to load server disc overrides", exception);
            overrides = new HashMap<>();
        }
        ServerAudioCache.cleanupUnused(collectExpectedServerAudioFiles());
    }

    private static void save() {
        try {
            Path file = getFile();
            Files.createDirectories(file.getParent());
            // CREATE together with TRUNCATE_EXISTING overwrites the whole file each time.
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                GSON.toJson(overrides, writer);
            }
            // Pruning runs only after the write succeeds. On an IOException the failure is logged,
            // and the in-memory map keeps the change.
            ServerAudioCache.cleanupUnused(collectExpectedServerAudioFiles());
        } catch (IOException exception) {
            CustomMusicDisc.LOGGER.error("Failed to save server disc overrides", exception);
        }
    }

    /**
     * Each expected file name is the audio key plus ".ogg". Entries that share a URL yield a
     * single name, and entries with a blank URL are skipped.
     */
    private static Set<String> collectExpectedServerAudioFiles() {
        Set<String> expectedFiles = new HashSet<>();
        for (OverrideData data : overrides.values()) {
            if (data.audioUrl().isBlank()) {
                continue;
            }
            expectedFiles.add(ServerAudioCache.getAudioKey(data.audioUrl()) + ".ogg");
        }
        return expectedFiles;
    }

    private static Path getFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("custom-music-disc").resolve("server-overrides.json");
    }

    /**
     * Record equality compares all three strings, which isNoOpUpdate relies on.
     */
    public record OverrideData(String songName, String artist, String audioUrl) {
        public static final OverrideData EMPTY = new OverrideData("", "", "");
    }
}

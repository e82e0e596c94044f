package com.jay.chatmc.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.jay.chatmc.common.ai.byok.ByokMigration;
import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.common.model.BlockPosition;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Per-world metadata persisted alongside the world save:
 * <ul>
 *   <li>{@link #playerLocations()} — each player's named waypoints, keyed
 *       player UUID → (location name → {@link BlockPosition}).</li>
 *   <li>{@link #deathLocations()} — the death waypoint per player.</li>
 *   <li>{@link #lastFeedbackTimes()} / {@link #lastAnnouncementTimes()} —
 *       per-player timestamps for the feedback and announcement messages.</li>
 *   <li>{@link #serverAgentMode()} / {@link #playerAgentMode(UUID)} — server-wide
 *       default agent permission mode and per-player overrides. The
 *       {@link #resolveAgentMode(UUID)} accessor falls back to
 *       {@code serverAgentMode} when no override exists.</li>
 *   <li>{@link #agentLimits()} — the {@link AgentLimitConfig} block. Defaults to
 *       a new {@link AgentLimitConfig} if missing.</li>
 *   <li>{@link #customAiName()} / {@link #customPersonalityPrompt()} — server
 *       owner overrides for the AI's name and personality. Default {@code "Nexa"}
 *       and blank.</li>
 *   <li>{@link #isAutoMessagesEnabled()} — toggle for automatic messages.</li>
 *   <li>{@link #serverId()} — random UUID minted on first load and persisted.</li>
 * </ul>
 */
public final class WorldLocationData {

    public static final String DATA_FILE_NAME = "chatmc_locations.json";

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(BlockPosition.class, new BlockPositionAdapter())
            .excludeFieldsWithoutExposeAnnotation()
            .setPrettyPrinting()
            .create();

    @Expose
    private Map<UUID, Map<String, BlockPosition>> playerLocations = new HashMap<>();

    @Expose
    private Map<UUID, BlockPosition> deathLocations = new HashMap<>();

    @Expose
    private Map<UUID, Long> lastFeedbackTimes = new HashMap<>();

    @Expose
    private Map<UUID, Long> lastAnnouncementTimes = new HashMap<>();

    /** AgentMode stored as its configKey, so the on-disk format stays
     *  independent of the enum constant names. */
    @Expose
    private String serverAgentMode = AgentMode.ASK_BEFORE_ACT.configKey();

    /** playerUuid → configKey for per-player overrides. Absent entries fall
     *  back to {@link #serverAgentMode()}. */
    @Expose
    private Map<UUID, String> playerAgentModes = new HashMap<>();

    @Expose
    private AgentLimitConfig agentLimits = new AgentLimitConfig();

    @Expose
    private String customAiName = "Nexa";

    @Expose
    private String customPersonalityPrompt = "";

    @Expose
    private boolean autoMessagesEnabled = true;

    /** Random UUID assigned on first load. */
    @Expose
    private String serverId = "";

    private transient Path backingFile;

    private WorldLocationData() {}

    /** Read from {@code <worldDir>/chatmc_locations.json}, starting with
     *  defaults when the file is missing or unreadable. */
    public static WorldLocationData load(Path worldDirectory) {
        try {
            // A failure here is thrown instead of falling back to defaults, because without the
            // directory the data could never be saved.
            Files.createDirectories(worldDirectory);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to create world directory " + worldDirectory, exception);
        }
        Path file = worldDirectory.resolve(DATA_FILE_NAME);
        WorldLocationData data = null;
        boolean migratedLegacyByok = false;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // The file is parsed as a generic tree first so keys the class no longer maps,
                // such as the legacy BYOK block, can still be read.
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                // An empty file parses to null and leads to fresh defaults without a backup copy
                // being made.
                if (root != null) {
                    // Fields missing from the JSON keep their initializers or come back null;
                    // ensureDefaults repairs the nulls below.
                    data = GSON.fromJson(root, WorldLocationData.class);
                    // One-time migration of the legacy per-world
                    // "playerByokConfigs" block; saving afterwards drops it
                    // from the world file.
                    if (root.has("playerByokConfigs")) {
                        com.jay.chatmc.common.ai.byok.ByokMigration
                                .migrate(root.get("playerByokConfigs"));
                        migratedLegacyByok = true;
                    }
                }
            } catch (IOException | com.google.gson.JsonParseException exception) {
                // Log and start with a fresh record; save a backup to
                // preserve player data.
                System.err.println("Failed to read " + file + ": " + exception.getMessage());
                try {
                    Path corruptedBackup = file.resolveSibling(DATA_FILE_NAME + ".corrupted");
                    // REPLACE_EXISTING means only the most recent corrupted copy is kept.
                    Files.copy(file, corruptedBackup, StandardCopyOption.REPLACE_EXISTING);
                    System.err.println("Saved corrupted backup of location data to " + corruptedBackup);
                } catch (IOException backupEx) {
                    System.err.println("Failed to backup corrupted location data file: " + backupEx.getMessage());
                }
            }
        }
        // Every failure path ends here with a usable object, so load never returns null.
        if (data == null) data = new WorldLocationData();
        data.ensureDefaults();
        // backingFile must be set before save(), which throws while it is null.
        data.backingFile = file;
        // The original file is rewritten without the legacy key because the class has no field for
        // it.
        if (migratedLegacyByok) {
            // Persist immediately so the legacy block doesn't linger in the world JSON.
            data.save();
        }
        return data;
    }

    /** Reads from disk may yield nulls for fields the schema didn't have
     *  in older versions — patch them in here. */
    private void ensureDefaults() {
        if (playerLocations == null) playerLocations = new HashMap<>();
        if (deathLocations == null) deathLocations = new HashMap<>();
        if (lastFeedbackTimes == null) lastFeedbackTimes = new HashMap<>();
        if (lastAnnouncementTimes == null) lastAnnouncementTimes = new HashMap<>();
        if (serverAgentMode == null || serverAgentMode.isEmpty()) {
            serverAgentMode = AgentMode.ASK_BEFORE_ACT.configKey();
        }
        if (playerAgentModes == null) playerAgentModes = new HashMap<>();
        if (agentLimits == null) agentLimits = new AgentLimitConfig();
        if (customAiName == null || customAiName.isBlank()) customAiName = "Nexa";
        if (customPersonalityPrompt == null) customPersonalityPrompt = "";
        // A missing or empty id gets a fresh UUID, but it is written to disk only on the next
        // save.
        if (serverId == null || serverId.isEmpty()) serverId = UUID.randomUUID().toString();
    }

    // ---- Locations ----------------------------------------------------

    public Map<UUID, Map<String, BlockPosition>> playerLocations() { return playerLocations; }
    public Map<UUID, BlockPosition> deathLocations() { return deathLocations; }
    public Map<UUID, Long> lastFeedbackTimes() { return lastFeedbackTimes; }
    public Map<UUID, Long> lastAnnouncementTimes() { return lastAnnouncementTimes; }

    // ---- Agent mode ---------------------------------------------------

    public AgentMode serverAgentMode() {
        // The stored key is converted on each read, so an unknown key in the file is handled by
        // fromConfigKey.
        return AgentMode.fromConfigKey(serverAgentMode);
    }

    public void setServerAgentMode(AgentMode mode) {
        this.serverAgentMode = mode.configKey();
    }

    /** Resolve the effective mode for a player — per-player override
     *  takes precedence over the server-wide default. */
    public AgentMode resolveAgentMode(UUID player) {
        // A UUID with no entry, or a null UUID, uses the server-wide default.
        String override = playerAgentModes.get(player);
        return AgentMode.fromConfigKey(override != null ? override : serverAgentMode);
    }

    public void setPlayerAgentMode(UUID player, AgentMode mode) {
        playerAgentModes.put(player, mode.configKey());
    }

    public void clearPlayerAgentMode(UUID player) {
        playerAgentModes.remove(player);
    }

    /** Raw per-player override (empty when the player inherits the
     *  server-wide default). */
    public Optional<AgentMode> playerAgentMode(UUID player) {
        String override = playerAgentModes.get(player);
        // Returns empty when there is no override; a stored key is still passed through
        // fromConfigKey.
        return Optional.ofNullable(override).map(AgentMode::fromConfigKey);
    }

    // ---- Agent limits -------------------------------------------------

    public AgentLimitConfig agentLimits() {
        // Guards against a null field if this is called before ensureDefaults has run.
        if (agentLimits == null) agentLimits = new AgentLimitConfig();
        return agentLimits;
    }

    // ---- Custom AI identity -------------------------------------------

    public String customAiName() {
        // A blank value read back from storage falls back to "Nexa", matching the setter.
        return customAiName == null || customAiName.isBlank() ? "Nexa" : customAiName;
    }

    /** Persist owner-defined name override. Capped to 3 words and 30 chars.
     *  Blank input resets to the default. */
    public void setCustomAiName(String name) {
        if (name == null || name.isBlank()) {
            this.customAiName = "Nexa";
            return;
        }
        String trimmed = name.trim();
        // 3-word cap.
        String[] words = trimmed.split("\\s+");
        // Example: "Big Friendly Iron Golem" keeps only "Big Friendly Iron".
        if (words.length > 3) {
            trimmed = String.join(" ", java.util.Arrays.copyOf(words, 3));
        }
        // The word cap runs first, so this limit applies to the text that remains after it.
        if (trimmed.length() > 30) {
            trimmed = trimmed.substring(0, 30).trim();
            // Drop the word the 30-char truncation may have cut mid-way.
            int lastSpace = trimmed.lastIndexOf(' ');
            // With no space in the first 30 chars, the single word stays cut at 30. Example: a
            // 40-char word becomes its first 30 chars.
            if (lastSpace > 0) {
                trimmed = trimmed.substring(0, lastSpace);
            }
        }
        this.customAiName = trimmed;
    }

    public String customPersonalityPrompt() {
        return customPersonalityPrompt == null ? "" : customPersonalityPrompt;
    }

    public void setCustomPersonalityPrompt(String prompt) {
        if (prompt == null) {
            this.customPersonalityPrompt = "";
        } else {
            // 1000-char cap.
            this.customPersonalityPrompt = prompt.length() > 1000
                    ? prompt.substring(0, 1000)
                    : prompt.trim();
        }
    }

    public void resetCustomSettings() {
        this.customAiName = "Nexa";
        this.customPersonalityPrompt = "";
    }

    // ---- Auto-messages toggle -----------------------------------------

    public boolean isAutoMessagesEnabled() { return autoMessagesEnabled; }
    public void setAutoMessagesEnabled(boolean enabled) { this.autoMessagesEnabled = enabled; }

    // ---- Server id ----------------------------------------------------

    /** Stable per-server UUID. */
    public String serverId() { return serverId == null ? "" : serverId; }

    public void setServerId(String id) {
        // An id set to null or empty is replaced by a new random UUID on the next load.
        this.serverId = id == null ? "" : id;
    }

    // ---- IO -----------------------------------------------------------

    /** Atomic write: writes to {@code .tmp} first then renames over the
     *  live file. */
    public void save() {
        if (backingFile == null) throw new IllegalStateException("WorldLocationData backing file not initialized");
        // Resolve .tmp on the Path so it lands next to the live file.
        Path parent = backingFile.getParent();
        // The temp file sits in the same directory so the rename stays on one file store, which
        // ATOMIC_MOVE needs.
        Path tempFile = parent.resolve(backingFile.getFileName().toString() + ".tmp");
        try {
            Files.createDirectories(parent);
            try (Writer writer = Files.newBufferedWriter(tempFile)) {
                GSON.toJson(this, writer);
            }
            // Readers see either the old file or the complete new one, never a partly written
            // file.
            Files.move(tempFile, backingFile,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            try {
                // Removes the partial temp file so a stale one is not left after a failed save.
                Files.deleteIfExists(tempFile);
            } catch (IOException ignored) { /* swallow cleanup failure */ }
            // A failed save is thrown as an unchecked exception, so callers of save and markDirty
            // see it.
            throw new IllegalStateException("Failed to save " + backingFile, exception);
        }
    }

    /** Equivalent to {@link #save()}. */
    public void markDirty() { save(); }

    /** Directory containing the data file, or null before the backing file is set. */
    public Path directory() { return backingFile != null ? backingFile.getParent() : null; }

    // ---- BlockPosition adapter ----------------------------------------

    private static final class BlockPositionAdapter
            implements JsonSerializer<BlockPosition>, JsonDeserializer<BlockPosition> {
        @Override
        public JsonElement serialize(BlockPosition src, Type type, JsonSerializationContext ctx) {
            JsonObject obj = new JsonObject();
            obj.addProperty("x", src.x());
            obj.addProperty("y", src.y());
            obj.addProperty("z", src.z());
            return obj;
        }

        @Override
        public BlockPosition deserialize(JsonElement json, Type type, JsonDeserializationContext ctx)
                throws JsonParseException {
            // A position that is no object, or a missing or non-numeric coordinate, is reported as
            // a JsonParseException, which the catch in load handles.
            try {
                JsonObject obj = json.getAsJsonObject();
                return new BlockPosition(
                        obj.get("x").getAsInt(),
                        obj.get("y").getAsInt(),
                        obj.get("z").getAsInt()
                );
            } catch (RuntimeException e) {
                throw new JsonParseException("Invalid block position: " + json, e);
            }
        }
    }
}

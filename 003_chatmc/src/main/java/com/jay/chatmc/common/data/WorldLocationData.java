/*
 * Loads, holds and saves per-world data as one pretty-printed JSON file named by DATA_FILE_NAME
 * inside the world directory. load() parses the file when it exists and falls back to a fresh
 * instance when it is absent or unreadable, then fills any null fields and records the file path.
 * Callers change the live maps returned by the getters, or use the agent-mode setters, and then
 * call save() or markDirty() to rewrite the whole file. Agent modes are stored as config-key
 * strings and turned back into AgentMode values through AgentMode.fromConfigKey.
 */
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
import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.common.model.BlockPosition;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Persists world-specific information such as remembered locations, death markers,
 * feedback and announcement timestamps, agent modes, and agent limits.
 */
public final class WorldLocationData {

    public static final String DATA_FILE_NAME = "chatmc_locations.json";

    private static final Gson GSON =
            new GsonBuilder()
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

    /**
     * Kept as a config-key string rather than the enum, so an unrecognised stored value still
     * loads and later resolves to ASK_BEFORE_ACT.
     */
    @Expose
    private String serverAgentMode = AgentMode.ASK_BEFORE_ACT.configKey();

    @Expose
    private Map<UUID, String> playerAgentModes = new HashMap<>();

    @Expose
    private AgentLimitConfig agentLimits = new AgentLimitConfig();

    /**
     * Set only by load(); an instance without it cannot be saved.
     */
    private transient Path backingFile;

    private WorldLocationData() {}

    public static WorldLocationData load(Path worldDirectory) {
        try {
            Files.createDirectories(worldDirectory);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create world directory " + worldDirectory, e);
        }

        Path file = worldDirectory.resolve(DATA_FILE_NAME);
        // Stays null when the file is absent, when reading or parsing fails, or when Gson returns
        // null for a file with no content; in each case a default instance is used, and the next
        // save() overwrites the file.
        WorldLocationData data = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                data = GSON.fromJson(reader, WorldLocationData.class);
            } catch (IOException | JsonParseException e) {
                System.err.println("Failed to read " + file + ": " + e.getMessage());
            }
        }

        if (data == null) {
            data = new WorldLocationData();
        }

        // Needed because JSON can hold explicit nulls that replace the field initialisers, and
        // later code calls methods on these maps without null checks.
        data.ensureDefaults();
        data.backingFile = file;
        return data;
    }

    private void ensureDefaults() {
        if (playerLocations == null) {
            playerLocations = new HashMap<>();
        }
        if (deathLocations == null) {
            deathLocations = new HashMap<>();
        }
        if (lastFeedbackTimes == null) {
            lastFeedbackTimes = new HashMap<>();
        }
        if (lastAnnouncementTimes == null) {
            lastAnnouncementTimes = new HashMap<>();
        }
        // An empty string is treated like a missing value and reset to the ask-before-act key.
        if (serverAgentMode == null || serverAgentMode.isEmpty()) {
            serverAgentMode = AgentMode.ASK_BEFORE_ACT.configKey();
        }
        if (playerAgentModes == null) {
            playerAgentModes = new HashMap<>();
        }
        if (agentLimits == null) {
            agentLimits = new AgentLimitConfig();
        }
    }

    public Map<UUID, Map<String, BlockPosition>> playerLocations() {
        return playerLocations;
    }

    public Map<UUID, BlockPosition> deathLocations() {
        return deathLocations;
    }

    public Map<UUID, Long> lastFeedbackTimes() {
        return lastFeedbackTimes;
    }

    public Map<UUID, Long> lastAnnouncementTimes() {
        return lastAnnouncementTimes;
    }

    public AgentMode serverAgentMode() {
        return AgentMode.fromConfigKey(serverAgentMode);
    }

    public void setServerAgentMode(AgentMode mode) {
        this.serverAgentMode = mode.configKey();
    }

    /**
     * A per-player override wins over the server default; for example, with server "autonomous"
     * and no entry for the player, AUTONOMOUS is returned.
     */
    public AgentMode resolveAgentMode(java.util.UUID playerId) {
        String override = playerAgentModes.get(playerId);
        return AgentMode.fromConfigKey(override != null ? override : serverAgentMode);
    }

    public void setPlayerAgentMode(java.util.UUID playerId, AgentMode mode) {
        playerAgentModes.put(playerId, mode.configKey());
    }

    public void clearPlayerAgentMode(java.util.UUID playerId) {
        playerAgentModes.remove(playerId);
    }

    /**
     * Unlike resolveAgentMode, this reports only the override and is empty when the player has
     * none, so callers can tell an inherited mode from an explicit one.
     */
    public java.util.Optional<AgentMode> playerAgentMode(java.util.UUID playerId) {
        String value = playerAgentModes.get(playerId);
        return java.util.Optional.ofNullable(value).map(AgentMode::fromConfigKey);
    }

    public AgentLimitConfig agentLimits() {
        if (agentLimits == null) {
            agentLimits = new AgentLimitConfig();
        }
        return agentLimits;
    }

    /**
     * Rewrites the entire file from the current in-memory state on each call; I/O failures are
     * rethrown as IllegalStateException rather than logged.
     */
    public void save() {
        if (backingFile == null) {
            throw new IllegalStateException("WorldLocationData backing file not initialized");
        }
        try {
            Files.createDirectories(backingFile.getParent());
            try (Writer writer = Files.newBufferedWriter(backingFile)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save " + backingFile, e);
        }
    }

    /**
     * Writes straight away, so every call costs a full file write.
     */
    public void markDirty() {
        save();
    }

    private static final class BlockPositionAdapter
            implements JsonSerializer<BlockPosition>, JsonDeserializer<BlockPosition> {

        @Override
        public JsonElement serialize(
                BlockPosition src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("x", src.x());
            obj.addProperty("y", src.y());
            obj.addProperty("z", src.z());
            return obj;
        }

        /**
         * Expects a JSON object with integer x, y and z members, matching what serialize produces.
         */
        @Override
        public BlockPosition deserialize(
                JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            int x = obj.get("x").getAsInt();
            int y = obj.get("y").getAsInt();
            int z = obj.get("z").getAsInt();
            return new BlockPosition(x, y, z);
        }
    }
}

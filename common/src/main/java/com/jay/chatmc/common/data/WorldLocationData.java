/*
 * Keeps per-world state in a pretty-printed JSON file inside the world directory: named player
 * locations, death locations, per-player timestamps, agent mode settings and limits, the
 * assistant's name and personality prompt, per-player BYOK settings, the auto-message flag and a
 * server id. load() builds the only usable instances; it falls back to defaults when the file is
 * absent, empty or unreadable, then fills any null fields and records the file path. The getters
 * hand out the live maps, so callers mutate state directly. Neither those changes nor the setters
 * reach disk until save() or markDirty() runs.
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
import com.jay.chatmc.common.provider.ByokConfig;
import com.jay.chatmc.common.provider.ProviderType;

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

public final class WorldLocationData {

    public static final String DATA_FILE_NAME = "chatmc_locations.json";

    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(BlockPosition.class, new BlockPositionAdapter())
        .excludeFieldsWithoutExposeAnnotation()
        .setPrettyPrinting()
        .create();

    @Expose
    private Map<UUID, Map<String, BlockPosition>> playerLocations;
    @Expose
    private Map<UUID, BlockPosition> deathLocations;
    @Expose
    private Map<UUID, Long> lastFeedbackTimes;
    @Expose
    private Map<UUID, Long> lastAnnouncementTimes;
    /**
     * Kept as the mode's config key string rather than the enum, and converted back with
     * AgentMode.fromConfigKey on every read.
     */
    @Expose
    private String serverAgentMode;
    @Expose
    private Map<UUID, String> playerAgentModes;
    @Expose
    private AgentLimitConfig agentLimits;
    @Expose
    private String customAiName;
    @Expose
    private String customPersonalityPrompt;
    @Expose
    private Map<UUID, ByokConfig> playerByokConfigs;
    @Expose
    private boolean autoMessagesEnabled;
    /**
     * Empty until ensureDefaults runs; after load() it holds a random UUID string unless the file
     * already had one.
     */
    @Expose
    private String serverId;

    /**
     * Set only by load(); a null value makes save() throw.
     */
    private transient Path backingFile;

    /**
     * Gson uses this no-arg constructor when parsing, so keys missing from the JSON keep these
     * values; ensureDefaults covers keys present as explicit null.
     */
    private WorldLocationData() {
        this.playerLocations = new HashMap<>();
        this.deathLocations = new HashMap<>();
        this.lastFeedbackTimes = new HashMap<>();
        this.lastAnnouncementTimes = new HashMap<>();
        this.serverAgentMode = AgentMode.ASK_BEFORE_ACT.configKey();
        this.playerAgentModes = new HashMap<>();
        this.agentLimits = new AgentLimitConfig();
        this.customAiName = "Nexa";
        this.customPersonalityPrompt = "";
        this.playerByokConfigs = new HashMap<>();
        this.autoMessagesEnabled = true;
        // Left empty on purpose so ensureDefaults generates a fresh id for new worlds.
        this.serverId = "";
    }

    /**
     * Throws IllegalStateException only when the directory cannot be created; a bad data file
     * never makes this fail.
     */
    public static WorldLocationData load(Path worldDirectory) {
        try {
            Files.createDirectories(worldDirectory);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create world directory " + worldDirectory, e);
        }

        Path file = worldDirectory.resolve(DATA_FILE_NAME);
        WorldLocationData data = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // Returns null for an empty file, which the null check below turns into a default
                // instance.
                data = GSON.fromJson(reader, WorldLocationData.class);
            } catch (IOException | JsonParseException e) {
                // On a read or parse error data stays null, so defaults are used and the next
                // save() overwrites the bad file; the copy below keeps its contents.
                System.err.println("Failed to read " + file + ": " + e.getMessage());
                // Keep a copy of the corrupted file before it gets overwritten
                try {
                    Path corruptedBackup = file.resolveSibling(DATA_FILE_NAME + ".corrupted");
                    Files.copy(file, corruptedBackup, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    System.err.println("Saved corrupted backup of location data to " + corruptedBackup);
                } catch (IOException backupEx) {
                    System.err.println("Failed to backup corrupted location data file: " + backupEx.getMessage());
                }
            }
        }

        if (data == null) {
            data = new WorldLocationData();
        }

        // Runs for parsed and fresh instances alike; on a fresh one it only has to generate the
        // server id.
        data.ensureDefaults();
        data.backingFile = file;
        return data;
    }

    /**
     * Repairs fields a file set to null or left blank; autoMessagesEnabled is a primitive, so it
     * needs no repair here.
     */
    private void ensureDefaults() {
        if (playerLocations == null) playerLocations = new HashMap<>();
        if (deathLocations == null) deathLocations = new HashMap<>();
        if (lastFeedbackTimes == null) lastFeedbackTimes = new HashMap<>();
        if (lastAnnouncementTimes == null) lastAnnouncementTimes = new HashMap<>();
        if (serverAgentMode == null || serverAgentMode.isEmpty()) serverAgentMode = AgentMode.ASK_BEFORE_ACT.configKey();
        if (playerAgentModes == null) playerAgentModes = new HashMap<>();
        if (agentLimits == null) agentLimits = new AgentLimitConfig();
        if (customAiName == null || customAiName.isBlank()) customAiName = "Nexa";
        if (customPersonalityPrompt == null) customPersonalityPrompt = "";
        if (playerByokConfigs == null) playerByokConfigs = new HashMap<>();
        if (serverId == null || serverId.isEmpty()) serverId = UUID.randomUUID().toString();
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
     * A per-player override wins over the server mode; with no override for the player, the
     * server-wide mode is returned.
     */
    public AgentMode resolveAgentMode(UUID playerId) {
        String override = playerAgentModes.get(playerId);
        return AgentMode.fromConfigKey(override != null ? override : serverAgentMode);
    }

    public void setPlayerAgentMode(UUID playerId, AgentMode mode) {
        playerAgentModes.put(playerId, mode.configKey());
    }

    public void clearPlayerAgentMode(UUID playerId) {
        playerAgentModes.remove(playerId);
    }

    /**
     * Unlike resolveAgentMode, this reports only the override and gives an empty Optional when the
     * player has none.
     */
    public Optional<AgentMode> playerAgentMode(UUID playerId) {
        String value = playerAgentModes.get(playerId);
        return Optional.ofNullable(value).map(AgentMode::fromConfigKey);
    }

    /**
     * Recreates the limits object if it is null, so callers never receive null.
     */
    public AgentLimitConfig agentLimits() {
        if (agentLimits == null) agentLimits = new AgentLimitConfig();
        return agentLimits;
    }

    public String customAiName() {
        return (customAiName == null || customAiName.isBlank()) ? "Nexa" : customAiName;
    }

    /**
     * Trims, keeps at most three words, then caps at 30 characters, e.g. "Alpha Beta Gamma Delta"
     * becomes "Alpha Beta Gamma". Null or blank input restores the default name.
     */
    public void setCustomAiName(String name) {
        if (name == null || name.isBlank()) {
            this.customAiName = "Nexa";
        } else {
            String trimmed = name.trim();
            // Enforce max 3 words
            String[] words = trimmed.split("\\s+");
            if (words.length > 3) {
                trimmed = String.join(" ", java.util.Arrays.copyOf(words, 3));
            }
            // Enforce max 30 characters
            if (trimmed.length() > 30) {
                // Trimming after the cut drops a trailing space when the 30th character falls just
                // after a word.
                trimmed = trimmed.substring(0, 30).trim();
                // Don't cut mid-word if possible
                int lastSpace = trimmed.lastIndexOf(' ');
                // Backs up to the last full word: two 20-letter words (41 chars) cut to 30 end mid
                // second word, lastSpace is 20, and only the first word remains. With no space
                // (-1) the 30-character cut stands.
                if (lastSpace > 0) {
                    trimmed = trimmed.substring(0, lastSpace);
                }
            }
            this.customAiName = trimmed;
        }
    }

    public String customPersonalityPrompt() {
        return customPersonalityPrompt == null ? "" : customPersonalityPrompt;
    }

    /**
     * Null becomes empty; prompts over 1000 characters keep their first 1000 characters as they
     * are, shorter ones are trimmed.
     */
    public void setCustomPersonalityPrompt(String prompt) {
        if (prompt == null) {
            this.customPersonalityPrompt = "";
        } else {
            // Limit to 1000 characters
            this.customPersonalityPrompt = prompt.length() > 1000 ? prompt.substring(0, 1000) : prompt.trim();
        }
    }

    /**
     * Resets only the name and prompt; agent modes, limits and BYOK settings are untouched.
     */
    public void resetCustomSettings() {
        this.customAiName = "Nexa";
        this.customPersonalityPrompt = "";
    }

    public boolean isAutoMessagesEnabled() {
        return autoMessagesEnabled;
    }

    public void setAutoMessagesEnabled(boolean enabled) {
        this.autoMessagesEnabled = enabled;
    }

    public String serverId() {
        return serverId == null ? "" : serverId;
    }

    public void setServerId(String id) {
        this.serverId = id == null ? "" : id;
    }

    // ============ BYOK Methods ============

    public ByokConfig getByokConfig(UUID playerId) {
        // Creates and stores an empty config on first access, so every setter and
        // validateByokConfig leave an entry for the player, while isByokEnabled and
        // resetByokConfig do not add one.
        return playerByokConfigs.computeIfAbsent(playerId, k -> new ByokConfig());
    }

    public boolean isByokEnabled(UUID playerId) {
        ByokConfig config = playerByokConfigs.get(playerId);
        return config != null && config.isEnabled();
    }

    public void setByokEnabled(UUID playerId, boolean enabled) {
        getByokConfig(playerId).setEnabled(enabled);
    }

    public void setByokProvider(UUID playerId, ProviderType provider) {
        // A null provider stores a null provider id.
        getByokConfig(playerId).setProviderId(provider != null ? provider.id() : null);
    }

    public void setByokApiKey(UUID playerId, String apiKey) {
        getByokConfig(playerId).setApiKey(apiKey);
    }

    public void setByokEndpoint(UUID playerId, String endpoint) {
        getByokConfig(playerId).setEndpoint(endpoint);
    }

    public void setByokModel(UUID playerId, String model) {
        getByokConfig(playerId).setModel(model);
    }

    public void setByokToolsEnabled(UUID playerId, boolean enabled) {
        getByokConfig(playerId).setToolsEnabled(enabled);
    }

    /**
     * Only an existing entry is reset; no entry is created for a player who never had one.
     */
    public void resetByokConfig(UUID playerId) {
        ByokConfig config = playerByokConfigs.get(playerId);
        if (config != null) {
            config.reset();
        }
    }

    public ByokConfig.ValidationResult validateByokConfig(UUID playerId) {
        return getByokConfig(playerId).validate();
    }

    /**
     * Writes to a sibling ".tmp" file and then moves it over the real file in one atomic step, so
     * an interrupted write leaves the previous file in place.
     */
    public void save() {
        if (backingFile == null) {
            throw new IllegalStateException("WorldLocationData backing file not initialized");
        }
        Path parent = backingFile.getParent();
        Path tempFile = parent.resolve(backingFile.getFileName().toString() + ".tmp");
        try {
            Files.createDirectories(parent);
            try (Writer writer = Files.newBufferedWriter(tempFile)) {
                GSON.toJson(this, writer);
            }
            Files.move(tempFile, backingFile, java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Clean up temp file if something went wrong
            try {
                // Removes a partial temp file; a failure to delete it is ignored so the original
                // IOException is the one reported.
                Files.deleteIfExists(tempFile);
            } catch (IOException ignored) {
            }
            throw new IllegalStateException("Failed to save " + backingFile, e);
        }
    }

    /**
     * Same as save().
     */
    public void markDirty() {
        save();
    }

    /**
     * Serializes positions as plain integer x, y, z properties.
     */
    private static final class BlockPositionAdapter implements JsonSerializer<BlockPosition>, JsonDeserializer<BlockPosition> {

        @Override
        public JsonElement serialize(BlockPosition src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("x", src.x());
            obj.addProperty("y", src.y());
            obj.addProperty("z", src.z());
            return obj;
        }

        @Override
        public BlockPosition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A position that is no object, or whose x, y or z key is missing or no number, throws
            // a JsonParseException here, which load() treats as a corrupted file.
            try {
                JsonObject obj = json.getAsJsonObject();
                var x = obj.get("x").getAsInt();
                var y = obj.get("y").getAsInt();
                var z = obj.get("z").getAsInt();
                return new BlockPosition(x, y, z);
            } catch (RuntimeException e) {
                throw new JsonParseException("Invalid block position: " + json, e);
            }
        }
    }
}

/*
 * Keeps one world's saved player locations, death points, message timestamps, agent-mode settings,
 * agent limits, assistant name and personality, auto-message switch and per-player BYOK settings,
 * and persists them as pretty-printed JSON in the world directory. An instance is built only
 * through load, which reads the file if present, patches any missing parts with defaults and
 * remembers the file path. Callers read and change the state through the accessors, many of which
 * hand out the live maps, and the changes reach disk only when save or markDirty runs. Agent modes
 * are stored as config-key strings and turned back into AgentMode on each read.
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
import java.util.Arrays;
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
    private Map<UUID, Map<String, BlockPosition>> playerLocations = new HashMap<>();
    @Expose
    private Map<UUID, BlockPosition> deathLocations = new HashMap<>();
    @Expose
    private Map<UUID, Long> lastFeedbackTimes = new HashMap<>();
    @Expose
    private Map<UUID, Long> lastAnnouncementTimes = new HashMap<>();
    /**
     * Stored as a config-key string rather than the enum, so an unknown value in the file falls
     * back to ASK_BEFORE_ACT on read instead of failing the parse.
     */
    @Expose
    private String serverAgentMode = AgentMode.ASK_BEFORE_ACT.configKey();
    /**
     * Per-player overrides of the server mode; a player with no entry follows serverAgentMode.
     */
    @Expose
    private Map<UUID, String> playerAgentModes = new HashMap<>();
    @Expose
    private AgentLimitConfig agentLimits = new AgentLimitConfig();
    @Expose
    private String customAiName = "Nexa";
    @Expose
    private String customPersonalityPrompt = "";
    @Expose
    private Map<UUID, ByokConfig> playerByokConfigs = new HashMap<>();
    @Expose
    private boolean autoMessagesEnabled = true;

    /**
     * Set only by load; save needs it to know where to write.
     */
    private transient Path backingFile;

    /**
     * Private so that instances come only from load, which sets the backing file and defaults.
     */
    private WorldLocationData() {
    }

    /**
     * A missing, empty or unreadable file, or JSON Gson cannot parse, yields a fresh default
     * instance instead of an exception; only failure to create the directory is thrown.
     */
    public static WorldLocationData load(Path worldDirectory) {
        try {
            Files.createDirectories(worldDirectory);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to create world directory " + worldDirectory, exception);
        }
        Path file = worldDirectory.resolve(DATA_FILE_NAME);
        WorldLocationData data = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                data = GSON.fromJson(reader, WorldLocationData.class);
            } catch (IOException | JsonParseException exception) {
                System.err.println("Failed to read " + file + ": " + exception.getMessage());
            }
        }
        // Gson returns null for an empty file, which lands here as well.
        if (data == null) {
            data = new WorldLocationData();
        }
        // Needed even after a good parse, because the JSON may set a field to null or leave a
        // string blank.
        data.ensureDefaults();
        data.backingFile = file;
        return data;
    }

    /**
     * Blank names and empty mode strings count as missing, but an empty personality prompt is a
     * valid value and is left alone.
     */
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
        if (serverAgentMode == null || serverAgentMode.isEmpty()) {
            serverAgentMode = AgentMode.ASK_BEFORE_ACT.configKey();
        }
        if (playerAgentModes == null) {
            playerAgentModes = new HashMap<>();
        }
        if (agentLimits == null) {
            agentLimits = new AgentLimitConfig();
        }
        if (customAiName == null || customAiName.isBlank()) {
            customAiName = "Nexa";
        }
        if (customPersonalityPrompt == null) {
            customPersonalityPrompt = "";
        }
        if (playerByokConfigs == null) {
            playerByokConfigs = new HashMap<>();
        }
    }

    /**
     * These four return the live maps, so a caller's put or remove changes this object directly
     * and needs a save to persist.
     */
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
     * A player override wins; for example, with server mode "ask-before-act" and the player's
     * entry "autonomous", the result is AUTONOMOUS.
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
     * Empty when the player has no override, unlike resolveAgentMode, which then falls back to the
     * server mode.
     */
    public Optional<AgentMode> playerAgentMode(UUID playerId) {
        String value = playerAgentModes.get(playerId);
        return Optional.ofNullable(value).map(AgentMode::fromConfigKey);
    }

    /**
     * Re-checks null so the getter never returns null, even on an instance whose defaults were not
     * filled in.
     */
    public AgentLimitConfig agentLimits() {
        if (agentLimits == null) {
            agentLimits = new AgentLimitConfig();
        }
        return agentLimits;
    }

    public String customAiName() {
        return customAiName != null && !customAiName.isBlank() ? customAiName : "Nexa";
    }

    /**
     * First keeps at most three words, then at most 30 characters, cutting back to the last space;
     * for example, "Supercalifragilistic expialidocious friend" becomes "Supercalifragilistic
     * expialidocious" after the word limit, then its first 30 characters end inside the second
     * word and are cut to "Supercalifragilistic".
     */
    public void setCustomAiName(String name) {
        if (name == null || name.isBlank()) {
            this.customAiName = "Nexa";
            return;
        }
        
        String trimmed = name.trim();
        
        // Limit to maximum 3 words
        String[] words = trimmed.split("\\s+");
        if (words.length > 3) {
            trimmed = String.join(" ", Arrays.copyOf(words, 3));
        }
        
        // Limit to maximum 30 characters
        if (trimmed.length() > 30) {
            trimmed = trimmed.substring(0, 30).trim();
            // Ensure we don't cut in the middle of a word
            int lastSpace = trimmed.lastIndexOf(' ');
            // A 30-character cut with no space inside is kept as is, so a single long word is
            // hard-truncated.
            if (lastSpace > 0) {
                trimmed = trimmed.substring(0, lastSpace);
            }
        }
        
        this.customAiName = trimmed;
    }

    public String customPersonalityPrompt() {
        return customPersonalityPrompt == null ? "" : customPersonalityPrompt;
    }

    /**
     * Prompts over 1000 characters keep their first 1000 characters; shorter ones are stored
     * trimmed.
     */
    public void setCustomPersonalityPrompt(String prompt) {
        if (prompt == null) {
            this.customPersonalityPrompt = "";
        } else {
            // Limit prompt length to 1000 characters
            this.customPersonalityPrompt = prompt.length() > 1000 ? prompt.substring(0, 1000) : prompt.trim();
        }
    }

    /**
     * Leaves agent modes, limits, auto messages and BYOK settings untouched.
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

    // BYOK Configuration Methods

    /**
     * Gets the BYOK configuration for a player, creating a new one if it doesn't exist.
     * 
     * @param playerId The player's UUID
     * @return ByokConfig instance for the player
     */
    public ByokConfig getByokConfig(UUID playerId) {
        // Stores the new config in the map, so every setter below and validateByokConfig add an
        // entry for a player who had none.
        return playerByokConfigs.computeIfAbsent(playerId, k -> new ByokConfig());
    }

    /**
     * Checks if BYOK is enabled for a player.
     */
    public boolean isByokEnabled(UUID playerId) {
        // Reads without creating, so asking about an unknown player leaves the map unchanged.
        ByokConfig config = playerByokConfigs.get(playerId);
        return config != null && config.isEnabled();
    }

    /**
     * Sets whether BYOK is enabled for a player.
     */
    public void setByokEnabled(UUID playerId, boolean enabled) {
        getByokConfig(playerId).setEnabled(enabled);
    }

    /**
     * Sets the BYOK provider for a player.
     */
    public void setByokProvider(UUID playerId, ProviderType provider) {
        getByokConfig(playerId).setProviderId(provider != null ? provider.id() : null);
    }

    /**
     * Sets the BYOK API key for a player.
     */
    public void setByokApiKey(UUID playerId, String apiKey) {
        getByokConfig(playerId).setApiKey(apiKey);
    }

    /**
     * Sets the BYOK endpoint for a player.
     */
    public void setByokEndpoint(UUID playerId, String endpoint) {
        getByokConfig(playerId).setEndpoint(endpoint);
    }

    /**
     * Sets the BYOK model for a player.
     */
    public void setByokModel(UUID playerId, String model) {
        getByokConfig(playerId).setModel(model);
    }

    /**
     * Sets whether tools are enabled for BYOK for a player.
     */
    public void setByokToolsEnabled(UUID playerId, boolean enabled) {
        getByokConfig(playerId).setToolsEnabled(enabled);
    }

    /**
     * Resets BYOK configuration for a player.
     */
    public void resetByokConfig(UUID playerId) {
        // No entry is created for a player who has none; an existing entry is reset in place and
        // stays in the map.
        ByokConfig config = playerByokConfigs.get(playerId);
        if (config != null) {
            config.reset();
        }
    }

    /**
     * Validates the BYOK configuration for a player.
     */
    public ByokConfig.ValidationResult validateByokConfig(UUID playerId) {
        return getByokConfig(playerId).validate();
    }

    /**
     * Rewrites the whole file from current state each time; any I/O failure is rethrown unchecked
     * with the file path.
     */
    public void save() {
        if (backingFile == null) {
            throw new IllegalStateException("WorldLocationData backing file not initialized");
        }
        try {
            // Recreated in case the world directory was removed after load.
            Files.createDirectories(backingFile.getParent());
            try (Writer writer = Files.newBufferedWriter(backingFile)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save " + backingFile, exception);
        }
    }

    /**
     * Saves at once rather than deferring, so each call costs a full file write.
     */
    public void markDirty() {
        save();
    }

    /**
     * Writes a position as an object with integer x, y and z, and reads it back from the same
     * three properties.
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
            JsonObject obj = json.getAsJsonObject();
            int x = obj.get("x").getAsInt();
            int y = obj.get("y").getAsInt();
            int z = obj.get("z").getAsInt();
            return new BlockPosition(x, y, z);
        }
    }
}

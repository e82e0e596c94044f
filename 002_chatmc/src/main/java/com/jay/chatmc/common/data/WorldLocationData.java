/*
 * Keeps per-world state for the mod in a pretty-printed JSON file inside the world directory:
 * saved named positions per player, death positions, per-player timestamps, agent modes, agent
 * limits, the assistant's name and personality prompt, per-player bring-your-own-key settings, and
 * an auto-message switch. Instances come only from load, which reads the file (or starts from
 * defaults), fills any null fields and remembers the file path. Callers then change state through
 * the setters or the live maps the getters return. Nothing reaches disk until save or markDirty
 * rewrites the whole file.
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

    /**
     * Outer key is the player; the inner map goes from a location name to its position.
     */
    @Expose private Map<UUID, Map<String, BlockPosition>> playerLocations = new HashMap<>();
    @Expose private Map<UUID, BlockPosition> deathLocations = new HashMap<>();
    @Expose private Map<UUID, Long> lastFeedbackTimes = new HashMap<>();
    @Expose private Map<UUID, Long> lastAnnouncementTimes = new HashMap<>();
    /**
     * Stored as the mode's config-key string rather than the enum. Readers convert it back through
     * AgentMode.fromConfigKey.
     */
    @Expose private String serverAgentMode = AgentMode.ASK_BEFORE_ACT.configKey();
    @Expose private Map<UUID, String> playerAgentModes = new HashMap<>();
    @Expose private AgentLimitConfig agentLimits = new AgentLimitConfig();
    @Expose private String customAiName = "Nexa";
    @Expose private String customPersonalityPrompt = "";
    @Expose private Map<UUID, ByokConfig> playerByokConfigs = new HashMap<>();
    @Expose private boolean autoMessagesEnabled = true;

    /**
     * Set only by load; save refuses to run while it is null. Because the constructor is private,
     * every usable instance comes from load.
     */
    private transient Path backingFile;

    private WorldLocationData() {
    }

    /**
     * A missing or unreadable file never stops loading. An IOException or malformed JSON is only
     * logged to stderr, and the method returns fresh defaults that the next save writes over the
     * file. Gson also returns null for an empty file, which takes the same default path. Only
     * failing to create the directory throws.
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
                data = GSON.fromJson(reader, WorldLocationData.class);
            } catch (IOException | JsonParseException e) {
                System.err.println("Failed to read " + file + ": " + e.getMessage());
            }
        }

        if (data == null) {
            data = new WorldLocationData();
        }

        // Gson builds the object through the private no-arg constructor, so fields absent from the
        // file keep their initializers. An explicit JSON null still overwrites them, and this step
        // repairs that.
        data.ensureDefaults();
        data.backingFile = file;
        return data;
    }

    /**
     * Replaces null collections with empty maps and null or blank strings with the defaults.
     * autoMessagesEnabled is a primitive, so it can never be null and needs no repair here.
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
     * The live map is returned, not a copy. Changes made by callers are persisted only when save
     * is called afterwards.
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
     * A per-player override wins; without one the server-wide mode applies.
     */
    public AgentMode resolveAgentMode(UUID playerId) {
        final String override = playerAgentModes.get(playerId);
        return AgentMode.fromConfigKey(override != null ? override : serverAgentMode);
    }

    public void setPlayerAgentMode(UUID playerId, AgentMode mode) {
        playerAgentModes.put(playerId, mode.configKey());
    }

    public void clearPlayerAgentMode(UUID playerId) {
        playerAgentModes.remove(playerId);
    }

    /**
     * Empty means the player has no override of their own, even though resolveAgentMode would
     * still return the server mode for them.
     */
    public Optional<AgentMode> playerAgentMode(UUID playerId) {
        final String value = playerAgentModes.get(playerId);
        return Optional.ofNullable(value).map(AgentMode::fromConfigKey);
    }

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
     * Keeps at most three words, then at most 30 characters cut back to the last whole word.
     * Example: "Supercalifragilistic Wonder Helper" is 34 characters; the first 30 end in "Wonder
     * He", and cutting at the last space gives "Supercalifragilistic Wonder". A single word longer
     * than 30 has no space, so it stays cut at 30. A null or blank name restores the default.
     */
    public void setCustomAiName(String name) {
        if (name != null && !name.isBlank()) {
            String trimmed = name.trim();
            String[] words = trimmed.split("\\s+");
            if (words.length > 3) {
                trimmed = String.join(" ", Arrays.copyOf(words, 3));
            }
            if (trimmed.length() > 30) {
                trimmed = trimmed.substring(0, 30).trim();
                int lastSpace = trimmed.lastIndexOf(' ');
                if (lastSpace > 0) {
                    trimmed = trimmed.substring(0, lastSpace);
                }
            }
            this.customAiName = trimmed;
        } else {
            this.customAiName = "Nexa";
        }
    }

    public String customPersonalityPrompt() {
        return customPersonalityPrompt != null ? customPersonalityPrompt : "";
    }

    /**
     * A prompt longer than 1000 characters keeps its first 1000 unchanged; a shorter one is
     * trimmed.
     */
    public void setCustomPersonalityPrompt(String prompt) {
        if (prompt == null) {
            this.customPersonalityPrompt = "";
        } else {
            this.customPersonalityPrompt = prompt.length() > 1000 ? prompt.substring(0, 1000) : prompt.trim();
        }
    }

    /**
     * Only the name and prompt are reset; agent modes and bring-your-own-key settings stay as they
     * are.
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

    /**
     * Creates and stores an empty config on first access. Every setter and validateByokConfig that
     * goes through here therefore adds an entry that the next save persists.
     */
    public ByokConfig getByokConfig(UUID playerId) {
        return playerByokConfigs.computeIfAbsent(playerId, k -> new ByokConfig());
    }

    /**
     * Uses get, not getByokConfig, so checking a player without a config adds nothing.
     */
    public boolean isByokEnabled(UUID playerId) {
        ByokConfig config = playerByokConfigs.get(playerId);
        return config != null && config.isEnabled();
    }

    public void setByokEnabled(UUID playerId, boolean enabled) {
        getByokConfig(playerId).setEnabled(enabled);
    }

    public void setByokProvider(UUID playerId, ProviderType provider) {
        // A null provider clears the stored provider id.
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
     * Resets the existing config in place and keeps its map entry; a player without one is left
     * untouched.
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
     * The whole object is serialized again each time. newBufferedWriter truncates the file first,
     * and an I/O failure surfaces as IllegalStateException.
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
     * Writes straight away on the calling thread rather than deferring the save.
     */
    public void markDirty() {
        save();
    }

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
        public BlockPosition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // A missing coordinate (get returns null), a non-number or a non-object all end up
            // here and become JsonParseException. load catches that and falls back to defaults.
            try {
                JsonObject obj = json.getAsJsonObject();
                int x = obj.get("x").getAsInt();
                int y = obj.get("y").getAsInt();
                int z = obj.get("z").getAsInt();
                return new BlockPosition(x, y, z);
            } catch (RuntimeException e) {
                throw new JsonParseException("Invalid block position: " + json, e);
            }
        }
    }
}

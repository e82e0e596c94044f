/*
 * Builds a fixed, ordered registry of named tools that an agent can call to read or change a
 * Minecraft player's world, together with argument parsing and human-readable previews. The
 * constructor creates each ToolDefinition through a factory method. Each factory's lambda reads
 * loosely typed JSON arguments with the getSafe helpers and validates them. It then calls the
 * platform context, reports to the player with sendMessage and logSystemMessage, and returns a
 * ToolExecutionResult that carries a JSON status payload on failure. Callers look tools up with
 * find, or list them per command context with toolsForContext, which drops privileged tools when
 * the context lacks command privileges. The final lambda of each definition and the static
 * buildCommandHint, buildPreviewTitle and buildPreviewNotes turn the same arguments into preview
 * text, using the executors' defaults and clamps (6000 ticks, 30 seconds, count capped at 20).
 */
package com.jay.chatmc.common.tool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jay.chatmc.common.core.PlatformCommandContext;
import com.jay.chatmc.common.core.PlatformCommandException;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.common.model.EntitySnapshot;
import com.jay.chatmc.common.model.InventorySnapshot;
import com.jay.chatmc.common.model.MessageType;
import com.jay.chatmc.common.model.NexaPlayerContext;
import com.jay.chatmc.common.model.WeatherSnapshot;
import com.jay.chatmc.common.model.WeatherType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Each instance builds its own set of the same definitions and wraps the map unmodifiable at the
 * end of construction, so instance state never changes afterwards; everything else here is static.
 */
public final class ToolRegistry {

    /**
     * Rule names queried by getGameRules when the arguments supply no usable 'rules' array; they
     * are copied into a LinkedHashSet, so this order is the order of the returned entries.
     */
    private static final List<String> DEFAULT_GAME_RULES = List.of(
            "keepInventory",
            "doDaylightCycle",
            "doWeatherCycle",
            "doMobSpawning",
            "doFireTick",
            "naturalRegeneration"
    );

    // Tools reported to the agent as requiring command privileges
    private static final java.util.Set<String> PRIVILEGED_TOOL_NAMES = java.util.Set.of(
        "teleport",
        "locate",
        "timeSet",
        "weather",
        "giveEffect",
        "spawnEntity"
    );

    /**
     * Read-only tools that never move entities or change world state.
     */
    public static final java.util.Set<String> READ_ONLY_TOOL_NAMES = java.util.Set.of(
            "getPlayerState",
            "listSavedLocations",
            "getInventorySummary",
            "getEnvironmentInfo",
            "getGameRules",
            "getAgentContext",
            "getNearbyEntities",
            "analyzeScreenshot"
    );

    /**
     * Null-tolerant membership test: a null name returns false before reaching contains, because a
     * Set.of set throws on a null lookup.
     */
    public static boolean isReadOnly(String toolName) {
        return toolName != null && READ_ONLY_TOOL_NAMES.contains(toolName);
    }

    /**
     * Tool name to definition, in registration order; find and toolsForContext only read it.
     */
    private final Map<String, ToolDefinition> tools;

    /**
     * The order of these calls is the order that toolsForContext and getAvailableToolNames report.
     */
    public ToolRegistry() {
        Map<String, ToolDefinition> map = new LinkedHashMap<>();
        register(map, createTeleportTool());
        register(map, createLocateTool());
        register(map, createTimeSetTool());
        register(map, createWeatherTool());
        register(map, createSaveLocationTool());
        register(map, createRemoveLocationTool());
        register(map, createPlayerStateTool());
        register(map, createSavedLocationsTool());
        register(map, createInventorySummaryTool());
        register(map, createEnvironmentInfoTool());
        register(map, createGameRulesTool());
        register(map, createAgentContextTool());
        register(map, createGiveEffectTool());
        register(map, createSpawnEntityTool());
        register(map, createNearbyEntitiesTool());
        register(map, AnalyzeScreenshotTool.create());
        tools = Collections.unmodifiableMap(map);
    }

    /**
     * Read-only snapshot of how the agent is configured for the calling player. Across the
     * factories in this class, the first boolean flag is true exactly for the names in
     * PRIVILEGED_TOOL_NAMES, and the second is true exactly for the tools that change the world or
     * saved data; both are false here.
     */
    private static ToolDefinition createAgentContextTool() {
        return new ToolDefinition(
                "getAgentContext",
                false,
                false,
                (context, args) -> {
                    UUID playerId = context.player().playerUuid();
                    WorldLocationData worldData = context.context().worldData();

                    AgentMode serverDefault = worldData.serverAgentMode();
                    // Three separate reads: the mode resolveAgentMode gives for this player, the
                    // server default, and the optional per-player override. The override is added
                    // as 'playerOverride' only when present, so a missing key means no override.
                    AgentMode resolved = worldData.resolveAgentMode(playerId);
                    Optional<AgentMode> override = worldData.playerAgentMode(playerId);
                    int cooldownSeconds = worldData.agentLimits().globalCooldownSeconds();

                    JsonObject result = new JsonObject();
                    result.addProperty("agentMode", resolved.name());
                    result.addProperty("agentModeDisplay", resolved.displayName());
                    result.addProperty("serverDefaultMode", serverDefault.name());
                    result.addProperty("hasCommandPrivileges", context.context().hasCommandPrivileges());
                    result.addProperty("globalCooldownSeconds", cooldownSeconds);
                    override.ifPresent(mode -> result.addProperty("playerOverride", mode.name()));

                    // Include list of privileged tools
                    JsonArray privileged = new JsonArray();
                    // PRIVILEGED_TOOL_NAMES is a Set.of, whose iteration order is unspecified and
                    // may differ between JVM runs, so the order of 'privilegedTools' is not fixed.
                    // The list is sent whether or not this context holds privileges.
                    for (String tool : PRIVILEGED_TOOL_NAMES) {
                        privileged.add(tool);
                    }
                    result.add("privilegedTools", privileged);

                    context.logSystemMessage("Shared agent context snapshot.");
                    // Returned without cooldown, like the other read-only tools, while the
                    // state-changing tools return succeeded().
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "review Nexa's current mode and guardrails"
        );
    }

    /**
     * Keys by definition.name(); a repeated name overwrites the earlier definition, and
     * LinkedHashMap keeps the earlier insertion position.
     */
    private static void register(Map<String, ToolDefinition> map, ToolDefinition definition) {
        map.put(definition.name(), definition);
    }

    /**
     * Unknown names give an empty Optional, and so does null, because the LinkedHashMap behind the
     * wrapper accepts null lookups.
     */
    public Optional<ToolDefinition> find(String name) {
        return Optional.ofNullable(tools.get(name));
    }

    /**
     * Filters by privilege only: a privileged definition is dropped when the context lacks command
     * privileges, and all others are kept in registration order. A new mutable list is built on
     * every call, so callers may change it without touching the registry.
     */
    public List<ToolDefinition> toolsForContext(PlatformCommandContext context) {
        boolean hasPrivileges = context.hasCommandPrivileges();
        List<ToolDefinition> active = new ArrayList<>();
        for (ToolDefinition definition : tools.values()) {
            if (definition.isPrivileged() && !hasPrivileges) {
                continue;
            }
            active.add(definition);
        }
        return active;
    }

    /**
     * Returns the names of the tools available in the given context, honoring
     * the current player's command privileges.
     */
    public List<String> getAvailableToolNames(PlatformCommandContext context) {
        // Delegates to toolsForContext so the privilege filter and ordering live in one place;
        // only the names are copied, in the same order.
        List<ToolDefinition> activeTools = toolsForContext(context);
        List<String> names = new ArrayList<>();
        for (ToolDefinition definition : activeTools) {
            names.add(definition.name());
        }
        return names;
    }

    // Entities that are never appropriate to spawn for players.
    private static final java.util.Set<String> DANGEROUS_ENTITIES = java.util.Set.of(
        "minecraft:ender_dragon", "ender_dragon",
        "minecraft:wither", "wither"
    );

    /**
     * Teleports the player to integer block coordinates after three checks, in this order: x, y
     * and z are all present, |x| and |z| are within MAX_WORLD_BORDER, and y is within a range
     * picked from the player's dimension key.
     */
    private static ToolDefinition createTeleportTool() {
        return new ToolDefinition(
                "teleport",
                true,
                true,
                (context, args) -> {
                    Optional<Integer> optX = getSafeInt(args, "x");
                    Optional<Integer> optY = getSafeInt(args, "y");
                    Optional<Integer> optZ = getSafeInt(args, "z");

                    // If any coordinate is missing, or is something getSafeInt cannot convert such
                    // as a nested object, the call fails with INVALID before anything moves;
                    // nothing is clamped or guessed.
                    if (optX.isEmpty() || optY.isEmpty() || optZ.isEmpty()) {
                        context.context().sendMessage(MessageType.ERROR, "Missing coordinates for teleport.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "Missing coordinates for teleport (x, y, z).");
                        payload.addProperty("suggestedFix", "Provide integer x, y, z (or flatten nested position/coordinates into x/y/z)");
                        return ToolExecutionResult.failed(payload);
                    }

                    int x = optX.get();
                    int y = optY.get();
                    int z = optZ.get();

                    // Only x and z are checked against the border; y gets the dimension-specific
                    // range below.
                    if (Math.abs(x) > MAX_WORLD_BORDER || Math.abs(z) > MAX_WORLD_BORDER) {
                        context.context().sendMessage(MessageType.ERROR, "Teleport destination exceeds world border limits.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "OUT_OF_BOUNDS");
                        payload.addProperty("message", "Coordinates (" + x + ", " + y + ", " + z + ") exceed the world border (max ±" + MAX_WORLD_BORDER + ").");
                        payload.addProperty("suggestedFix", "Choose coordinates within the ±" + MAX_WORLD_BORDER + " world border");
                        return ToolExecutionResult.failed(payload);
                    }

                    // A null dimension key becomes "", which gets the -64..320 range. Matching
                    // uses substrings of the lowercased key: a key containing "nether" gives
                    // 0..128, one containing "end" gives 0..256, and any other gives -64..320. For
                    // example, key "minecraft:the_nether" with y = 130 fails with OUT_OF_BOUNDS
                    // and suggests clamping between 0 and 128.
                    String dim = context.player().dimensionKey() != null ? context.player().dimensionKey().toLowerCase() : "";
                    int minY = dim.contains("nether") || dim.contains("end") ? 0 : -64;
                    int maxY = dim.contains("nether") ? 128 : (dim.contains("end") ? 256 : 320);

                    if (y < minY || y > maxY) {
                        context.context().sendMessage(MessageType.ERROR, "Teleport destination Y=" + y + " is outside valid dimension height (" + minY + " to " + maxY + ").");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "OUT_OF_BOUNDS");
                        payload.addProperty("message", "Y coordinate " + y + " is outside valid height limits for " + dim + " (" + minY + ".." + maxY + ").");
                        payload.addProperty("suggestedFix", "Clamp Y between " + minY + " and " + maxY);
                        return ToolExecutionResult.failed(payload);
                    }

                    // The teleport runs only after every check passes. Success returns succeeded()
                    // with no payload, and nothing here catches an exception thrown by teleport.
                    BlockPosition pos = new BlockPosition(x, y, z);
                    context.context().teleport(pos);
                    String message = "Teleported to " + pos;
                    context.context().sendMessage(MessageType.SUCCESS, message);
                    context.logSystemMessage(message);
                    return ToolExecutionResult.succeeded();
                },
                ToolRegistry::describeTeleport
        );
    }

    /**
     * Asks the platform to find a matching structure or biome. At least one of structureType and
     * biome must be non-blank, and blankToNull turns a blank value into an empty Optional for the
     * call.
     */
    private static ToolDefinition createLocateTool() {
        return new ToolDefinition(
                "locate",
                true,
                false,
                (context, args) -> {
                    String structureType = getSafeString(args, "structureType", null);
                    String biome = getSafeString(args, "biome", null);
                    if ((structureType == null || structureType.isBlank())
                            && (biome == null || biome.isBlank())) {
                        context.context().sendMessage(MessageType.ERROR, "Provide a structure or biome to locate.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "Locate requires 'structureType' or 'biome'.");
                        payload.addProperty("suggestedFix", "Set structureType (e.g., 'village') or biome (e.g., 'plains')");
                        return ToolExecutionResult.failed(payload);
                    }
                    try {
                        BlockPosition foundPosition = context.context().locate(
                                Optional.ofNullable(blankToNull(structureType)),
                                Optional.ofNullable(blankToNull(biome))
                        );

                        // A null position from locate is reported as NOT_FOUND and, unlike the
                        // exception path, sends no chat message to the player.
                        if (foundPosition == null) {
                            JsonObject payload = new JsonObject();
                            payload.addProperty("status", "NOT_FOUND");
                            payload.addProperty("message", "Could not locate the requested structure or biome nearby.");
                            return ToolExecutionResult.failed(payload);
                        }

                        context.logSystemMessage("Locate request issued and found at " + foundPosition);
                        JsonObject result = new JsonObject();
                        result.addProperty("status", "OK");
                        // Echoes back only the inputs that were actually given, next to the found
                        // coordinates, and returns without cooldown.
                        if (structureType != null && !structureType.isBlank()) {
                            result.addProperty("structure", structureType);
                        }
                        if (biome != null && !biome.isBlank()) {
                            result.addProperty("biome", biome);
                        }
                        result.add("coordinates", toPositionJson(foundPosition));
                        return ToolExecutionResult.succeededNoCooldown(result);
                    } catch (PlatformCommandException ex) {
                        // PlatformCommandException is the only exception caught; its message goes
                        // both to the player and into the ERROR payload.
                        context.context().sendMessage(MessageType.ERROR, "Locate failed: " + ex.getMessage());
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "ERROR");
                        payload.addProperty("message", ex.getMessage());
                        return ToolExecutionResult.failed(payload);
                    }
                },
                ToolRegistry::describeLocate
        );
    }

        /**
         * Sets the world time from a named preset or a raw tick count. The call is refused when
         * the dimension key contains "nether" or "end"; a null key matches neither.
         */
        private static ToolDefinition createTimeSetTool() {
        return new ToolDefinition(
            "timeSet",
            true,
            true,
            (context, args) -> {
            // Prevent time setting in Nether and The End dimensions
            String dim = context.player().dimensionKey() != null ? context.player().dimensionKey().toLowerCase() : "";
            if (dim.contains("nether") || dim.contains("end")) {
                context.context().sendMessage(MessageType.ERROR, "Time cannot be changed in this dimension (" + dim + ").");
                JsonObject payload = new JsonObject();
                payload.addProperty("status", "UNSUPPORTED_DIMENSION");
                payload.addProperty("message", "Daylight cycle cannot be changed in dimension '" + dim + "'.");
                return ToolExecutionResult.failed(payload);
            }
            
            // -1 can mark "no value yet" because the presets are all positive and negative times
            // are rejected below.
            long timeValue = -1L;
            String presetUsed = getSafeString(args, "preset", null);

            // If preset is provided and valid, use it
            if (presetUsed != null && !presetUsed.isBlank()) {
                // Presets map to 1000, 6000, 13000 and 18000, the same values as presetToTicks. An
                // unrecognised preset leaves timeValue at -1 and falls through to 'time', so
                // {"preset":"dawn","time":2000} sets 2000.
                switch (presetUsed.toLowerCase().trim()) {
                case "day" -> timeValue = 1000L;
                case "noon" -> timeValue = 6000L;
                case "night" -> timeValue = 13000L;
                case "midnight" -> timeValue = 18000L;
                }
            }

            // Otherwise use time parameter if valid
            if (timeValue == -1L) {
                Optional<Long> optTime = getSafeLong(args, "time");
                // Only non-negative values are accepted; values above 24000 are not capped here.
                if (optTime.isPresent() && optTime.get() >= 0L) {
                timeValue = optTime.get();
                }
            }

            // No valid value found - do not guess; return explicit error
            if (timeValue == -1L) {
                context.context().sendMessage(MessageType.ERROR, "Missing valid time or preset parameter.");
                JsonObject payload = new JsonObject();
                payload.addProperty("status", "INVALID");
                payload.addProperty("message", "timeSet requires either numeric 'time' (ticks >= 0) or 'preset' (day/noon/night/midnight).");
                payload.addProperty("suggestedFix", "Use preset: day/noon/night/midnight OR time: 0..24000");
                return ToolExecutionResult.failed(payload);
            }

            context.context().setTime(timeValue);
            // Whenever presetUsed is non-null it is quoted in the message; otherwise the tick
            // value is shown.
            String message = "Time set to " + (presetUsed != null ? "'" + presetUsed + "'" : timeValue) + ".";
            context.context().sendMessage(MessageType.SUCCESS, message);
            context.logSystemMessage(message);
            return ToolExecutionResult.succeeded();
            },
            ToolRegistry::describeTimeSet
        );
        }

    /**
     * Changes the weather for a duration in ticks (default 6000, at least 1), with the same nether
     * and end refusal as timeSet. The type must be non-blank and is converted with
     * WeatherType.fromString before the platform call.
     */
    private static ToolDefinition createWeatherTool() {
        return new ToolDefinition(
                "weather",
                true,
                true,
                (context, args) -> {
                    // Prevent weather changes in Nether and The End dimensions
                    String dim = context.player().dimensionKey() != null ? context.player().dimensionKey().toLowerCase() : "";
                    if (dim.contains("nether") || dim.contains("end")) {
                        context.context().sendMessage(MessageType.ERROR, "Weather cannot be changed in this dimension (" + dim + ").");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "UNSUPPORTED_DIMENSION");
                        payload.addProperty("message", "Weather cycle cannot be changed in dimension '" + dim + "'.");
                        return ToolExecutionResult.failed(payload);
                    }
                    String type = getSafeString(args, "type", null);
                    if (type == null || type.isBlank()) {
                        context.context().sendMessage(MessageType.ERROR, "Missing weather type.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "Weather requires 'type' (clear/rain/thunder).");
                        payload.addProperty("suggestedFix", "Set type to clear, rain, or thunder.");
                        return ToolExecutionResult.failed(payload);
                    }
                    int duration = Math.max(1, getSafeInt(args, "duration", 6000));
                    WeatherType weatherType = WeatherType.fromString(type);
                    try {
                        context.context().changeWeather(weatherType, duration);
                        // The message uses the lowercased enum name, so it reports what fromString
                        // produced rather than the raw text.
                        String message = "Weather changed to '" + weatherType.name().toLowerCase() + "'.";
                        context.context().sendMessage(MessageType.SUCCESS, message);
                        context.logSystemMessage(message);
                        return ToolExecutionResult.succeeded();
                    } catch (PlatformCommandException ex) {
                        context.context().sendMessage(MessageType.ERROR, "Weather change failed: " + ex.getMessage());
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "ERROR");
                        payload.addProperty("message", ex.getMessage());
                        return ToolExecutionResult.failed(payload);
                    }
                },
                ToolRegistry::describeWeather
        );
    }

    /**
     * Saves the player's current block position under the given name, then calls persistWorldData.
     * The name is stored as given, not trimmed, and a blank or missing name fails before any
     * write.
     */
    private static ToolDefinition createSaveLocationTool() {
        return new ToolDefinition(
                "saveLocation",
                false,
                true,
                (context, args) -> {
                    String name = getSafeString(args, "name", null);
                    if (name == null || name.isBlank()) {
                        context.context().sendMessage(MessageType.ERROR, "Provide a location name to save.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "saveLocation requires non-empty 'name'.");
                        return ToolExecutionResult.failed(payload);
                    }
                    BlockPosition pos = context.context().playerContext().position();
                    context.context().saveLocation(name, pos);
                    context.context().persistWorldData();
                    String message = "Location saved as '" + name + "' at " + pos;
                    context.context().sendMessage(MessageType.SUCCESS, message);
                    context.logSystemMessage(message);
                    return ToolExecutionResult.succeeded();
                },
                args -> {
                    // Falls back to "(unnamed)" so a description can still be shown for arguments
                    // the executor will reject.
                    String name = getSafeString(args, "name", "(unnamed)");
                    return "save your current location as '" + name + "'";
                }
        );
    }

    /**
     * Removes one saved location by name, or all of them when scope equals "all" ignoring case.
     * The scope check comes first, so a name given together with scope "all" is ignored.
     */
    private static ToolDefinition createRemoveLocationTool() {
        return new ToolDefinition(
                "removeLocation",
                false,
                true,
                (context, args) -> {
                    String scope = getSafeString(args, "scope", null);
                    if ("all".equalsIgnoreCase(scope)) {
                        context.context().clearLocations();
                        context.context().persistWorldData();
                        String message = "All saved locations removed.";
                        context.context().sendMessage(MessageType.SUCCESS, message);
                        context.logSystemMessage(message);
                        return ToolExecutionResult.succeeded();
                    }

                    String name = getSafeString(args, "name", null);
                    if (name == null || name.isBlank()) {
                        context.context().sendMessage(MessageType.ERROR, "Provide a location name or scope 'all'.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "removeLocation requires 'name' or scope 'all'.");
                        return ToolExecutionResult.failed(payload);
                    }
                    // persistWorldData runs whether or not anything was removed; a name with no
                    // entry ends as NOT_FOUND.
                    boolean removed = context.context().removeLocation(name);
                    context.context().persistWorldData();
                    if (removed) {
                        String message = "Removed location '" + name + "'";
                        context.context().sendMessage(MessageType.SUCCESS, message);
                        context.logSystemMessage(message);
                        return ToolExecutionResult.succeeded();
                    }
                    context.context().sendMessage(MessageType.ERROR, "Location '" + name + "' not found.");
                    JsonObject payload = new JsonObject();
                    payload.addProperty("status", "NOT_FOUND");
                    payload.addProperty("message", "Location '" + name + "' not found.");
                    return ToolExecutionResult.failed(payload);
                },
                args -> {
                    // Uses the same precedence as the executor: scope "all" wins over name.
                    String scope = getSafeString(args, "scope", null);
                    if ("all".equalsIgnoreCase(scope)) {
                        return "clear all saved locations";
                    }
                    String name = getSafeString(args, "name", "(unknown)");
                    return "remove the saved location '" + name + "'";
                }
        );
    }

        /**
         * Health values pass through round, so 19.96 is reported as 20.0. lastDeathPosition is
         * left out entirely when absent rather than sent as null.
         */
        private static ToolDefinition createPlayerStateTool() {
        return new ToolDefinition(
            "getPlayerState",
            false,
            false,
            (context, args) -> {
                NexaPlayerContext player = context.player();
                JsonObject result = new JsonObject();
                result.addProperty("playerName", player.playerName());
                result.addProperty("dimension", player.dimensionKey());
                result.addProperty("gameMode", player.gameMode());
                result.addProperty("difficulty", player.difficulty());
                result.addProperty("health", round(player.health()));
                result.addProperty("maxHealth", round(player.maxHealth()));
                result.add("position", toPositionJson(player.position()));
                player.lastDeathLocationOptional().ifPresent(pos -> result.add("lastDeathPosition", toPositionJson(pos)));
                context.logSystemMessage("Shared player state snapshot.");
                return ToolExecutionResult.succeededNoCooldown(result);
            },
            args -> "get your current player state"
        );
        }

        /**
         * Builds one JSON object per saved entry, with name and position, in the map's own
         * iteration order. An empty map yields an empty 'locations' array and still succeeds.
         */
        private static ToolDefinition createSavedLocationsTool() {
        return new ToolDefinition(
            "listSavedLocations",
            false,
            false,
            (context, args) -> {
                Map<String, BlockPosition> saved = context.player().savedLocations();
                JsonArray locations = new JsonArray();
                for (var entry : saved.entrySet()) {
                    JsonObject node = new JsonObject();
                    node.addProperty("name", entry.getKey());
                    node.add("position", toPositionJson(entry.getValue()));
                    locations.add(node);
                }
                JsonObject result = new JsonObject();
                result.add("locations", locations);
                context.logSystemMessage("Provided saved location summary (" + saved.size() + ")");
                return ToolExecutionResult.succeededNoCooldown(result);
            },
            args -> "list your saved locations"
        );
        }

        /**
         * Copies the snapshot's hand items, armor pieces and top inventory items as plain strings,
         * keeping the order the snapshot provides.
         */
        private static ToolDefinition createInventorySummaryTool() {
        return new ToolDefinition(
            "getInventorySummary",
            false,
            false,
            (context, args) -> {
                InventorySnapshot inventory = context.player().inventorySummary();
                JsonObject result = new JsonObject();
                result.addProperty("mainHand", inventory.mainHand());
                result.addProperty("offHand", inventory.offHand());
                JsonArray armor = new JsonArray();
                for (String piece : inventory.armorPieces()) {
                    armor.add(piece);
                }
                result.add("armorPieces", armor);
                JsonArray contents = new JsonArray();
                for (String item : inventory.topInventoryItems()) {
                    contents.add(item);
                }
                result.add("topInventoryItems", contents);
                context.logSystemMessage("Shared inventory summary.");
                return ToolExecutionResult.succeededNoCooldown(result);
            },
            args -> "inspect your inventory"
        );
        }

        /**
         * Returns a flat object of environment values; weather is reported as the text from
         * WeatherSnapshot.describe rather than as structured fields.
         */
        private static ToolDefinition createEnvironmentInfoTool() {
        return new ToolDefinition(
            "getEnvironmentInfo",
            false,
            false,
            (context, args) -> {
                NexaPlayerContext player = context.player();
                WeatherSnapshot weather = player.weather();
                JsonObject result = new JsonObject();
                result.addProperty("timeOfDay", player.timeOfDay());
                result.addProperty("weather", weather.describe());
                result.addProperty("biome", player.biome());
                result.addProperty("facing", player.facing());
                result.addProperty("dimension", player.dimensionKey());
                result.addProperty("difficulty", player.difficulty());
                context.logSystemMessage("Shared environment snapshot.");
                return ToolExecutionResult.succeededNoCooldown(result);
            },
            args -> "get current environment info"
        );
        }

    /**
     * Requested names come from a 'rules' array of primitives: values are trimmed, blank ones
     * dropped, and duplicates removed by the LinkedHashSet while first order is kept. A missing or
     * non-array 'rules', or one with nothing usable, falls back to DEFAULT_GAME_RULES.
     */
    private static ToolDefinition createGameRulesTool() {
        return new ToolDefinition(
                "getGameRules",
                false,
                false,
                (context, args) -> {
                    Set<String> requested = new LinkedHashSet<>();
                    if (args != null && args.has("rules") && args.get("rules").isJsonArray()) {
                        for (JsonElement element : args.getAsJsonArray("rules")) {
                            if (element != null && element.isJsonPrimitive()) {
                                String value = element.getAsString().trim();
                                if (!value.isEmpty()) {
                                    requested.add(value);
                                }
                            }
                        }
                    }

                    if (requested.isEmpty()) {
                        requested.addAll(DEFAULT_GAME_RULES);
                    }

                    JsonArray rulesArray = new JsonArray();
                    List<String> summaries = new ArrayList<>();
                    List<String> unknown = new ArrayList<>();

                    // A rule whose lookup returns empty is recorded as unknown instead of failing
                    // the whole call. For example, ["keepInventory","fooRule"] gives one entry in
                    // 'rules' and ["fooRule"] in 'unknownRules'.
                    for (String ruleName : requested) {
                        Optional<String> value = context.context().getGameRuleValue(ruleName);
                        if (value.isEmpty()) {
                            unknown.add(ruleName);
                            continue;
                        }
                        JsonObject node = new JsonObject();
                        node.addProperty("name", ruleName);
                        node.addProperty("value", value.get());
                        rulesArray.add(node);
                        summaries.add(ruleName + "=" + value.get());
                    }

                    // Fails only when every requested name was unknown; partial success returns
                    // the known rules plus the unknown list.
                    if (rulesArray.size() == 0) {
                        context.context().sendMessage(MessageType.ERROR, "None of the requested game rules are supported.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "NOT_FOUND");
                        payload.addProperty("message", "None of the requested game rules are supported.");
                        return ToolExecutionResult.failed(payload);
                    }

                    JsonObject result = new JsonObject();
                    result.add("rules", rulesArray);
                    if (!unknown.isEmpty()) {
                        JsonArray missingArray = new JsonArray();
                        for (String missing : unknown) {
                            missingArray.add(missing);
                        }
                        result.add("unknownRules", missingArray);
                    }
                    context.logSystemMessage("Shared game rule snapshot.");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "inspect game rules"
        );
    }

    /**
     * Applies a status effect to the player. Duration is at least 1 second (default 30), amplifier
     * is at least 0 (default 0), and particles and icon default to shown; the effect id is passed
     * through unchanged.
     */
    private static ToolDefinition createGiveEffectTool() {
        return new ToolDefinition(
                "giveEffect",
                true,
                true,
                (context, args) -> {
                    String effectId = getSafeString(args, "effect", null);
                    if (effectId == null || effectId.isBlank()) {
                        context.context().sendMessage(MessageType.ERROR, "Provide an effect name to apply.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "giveEffect requires 'effect' (e.g., speed, minecraft:speed).");
                        payload.addProperty("suggestedFix", "Set effect to a valid status effect id.");
                        return ToolExecutionResult.failed(payload);
                    }
                    int durationSeconds = Math.max(1, getSafeInt(args, "durationSeconds", 30));
                    int amplifier = Math.max(0, getSafeInt(args, "amplifier", 0));
                    boolean showParticles = getSafeBoolean(args, "showParticles", true);
                    boolean showIcon = getSafeBoolean(args, "showIcon", true);

                    try {
                        context.context().applyStatusEffect(effectId, durationSeconds, amplifier, showParticles, showIcon);
                        // The amplifier is zero-based while the player message shows a level, so
                        // amplifier 1 reads as "level 2"; the system log keeps the raw amplifier.
                        String message = "Applied '" + effectId + "' for " + durationSeconds + "s (level " + (amplifier + 1) + ").";
                        context.context().sendMessage(MessageType.SUCCESS, message);
                        context.logSystemMessage("Applied status effect '" + effectId + "' for " + durationSeconds + "s at amplifier " + amplifier + ".");
                        return ToolExecutionResult.succeeded();
                    } catch (PlatformCommandException ex) {
                        context.context().sendMessage(MessageType.ERROR, "Apply effect failed: " + ex.getMessage());
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "ERROR");
                        payload.addProperty("message", ex.getMessage());
                        return ToolExecutionResult.failed(payload);
                    }
                },
                args -> {
                    // Uses the same defaults and clamps as the executor. For example,
                    // {"effect":"minecraft:speed","amplifier":1,"durationSeconds":90} reads "give
                    // you Speed II for 1m30s".
                    String effect = getSafeString(args, "effect", null);
                    if (effect == null || effect.isBlank()) {
                        return "apply a status effect (missing effect id \u2014 will need clarification)";
                    }
                    int durationSeconds = Math.max(1, getSafeInt(args, "durationSeconds", 30));
                    int amplifier = Math.max(0, getSafeInt(args, "amplifier", 0));
                    boolean showParticles = getSafeBoolean(args, "showParticles", true);
                    boolean showIcon = getSafeBoolean(args, "showIcon", true);
                    StringBuilder sb = new StringBuilder("give you ").append(prettyEffectName(effect, amplifier))
                            .append(" for ").append(formatDurationSeconds(durationSeconds));
                    if (!showParticles) sb.append(" with no particles");
                    if (!showIcon) sb.append(" with a hidden icon");
                    return sb.toString();
                }
        );
    }

    /**
     * Spawns between 1 and 20 copies of an entity, at explicit coordinates only when x, y and z
     * all parse, otherwise at the player's position. The checks run in order: id present, id not
     * in DANGEROUS_ENTITIES, count at least 1.
     */
    private static ToolDefinition createSpawnEntityTool() {
        return new ToolDefinition(
                "spawnEntity",
                true,
                true,
                (context, args) -> {
                    String entityId = getSafeString(args, "entity", null);
                    if (entityId == null || entityId.isBlank()) {
                        context.context().sendMessage(MessageType.ERROR, "Provide an entity identifier to spawn.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "spawnEntity requires 'entity' (e.g., pig, minecraft:pig).");
                        payload.addProperty("suggestedFix", "Set entity to a valid Minecraft entity id.");
                        return ToolExecutionResult.failed(payload);
                    }

                    // The restriction compares a trimmed, lowercased copy, while the original
                    // entityId is what gets passed to spawnEntity and shown in messages.
                    // DANGEROUS_ENTITIES lists both the namespaced and bare form of each id
                    // because no namespace is stripped here.
                    String normalizedEntityId = entityId.trim().toLowerCase();
                    if (DANGEROUS_ENTITIES.contains(normalizedEntityId)) {
                        context.context().sendMessage(MessageType.ERROR,
                            "Spawning '" + entityId + "' is restricted for server safety.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "RESTRICTED");
                        payload.addProperty("message",
                            "Spawning boss entity '" + entityId + "' is disabled to protect player builds and server safety.");
                        payload.addProperty("suggestedFix", "Spawn standard helper mobs (e.g. iron_golem, wolf, cow)");
                        return ToolExecutionResult.failed(payload);
                    }

                    // Counts of 0 or below fail rather than being raised to 1; counts above 20 are
                    // lowered without an error, so 50 spawns 20.
                    int requestedCount = getSafeInt(args, "count", 1);
                    if (requestedCount <= 0) {
                        context.context().sendMessage(MessageType.ERROR,
                            "Entity count must be at least 1.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "Entity count must be at least 1.");
                        payload.addProperty("suggestedFix", "Use count >= 1 (max 20).");
                        return ToolExecutionResult.failed(payload);
                    }

                    int clampedCount = Math.min(requestedCount, 20);
                    // Defaults to the player's position unless explicit coordinates are given.
                    BlockPosition spawnPos = context.player().position();
                    Optional<Integer> optX = getSafeInt(args, "x");
                    Optional<Integer> optY = getSafeInt(args, "y");
                    Optional<Integer> optZ = getSafeInt(args, "z");
                    // A partial set of coordinates, such as only x and z, is ignored and the
                    // player position is used.
                    if (optX.isPresent() && optY.isPresent() && optZ.isPresent()) {
                        spawnPos = new BlockPosition(optX.get(), optY.get(), optZ.get());
                    }

                    // Only PlatformCommandException becomes an ERROR payload; the success message
                    // reports the clamped count.
                    try {
                        context.context().spawnEntity(entityId, spawnPos, clampedCount);
                        String message = "Spawned " + clampedCount + "x '" + entityId + "' at " + spawnPos;
                        context.context().sendMessage(MessageType.SUCCESS, message);
                        context.logSystemMessage("Spawned " + clampedCount + "x '" + entityId + "' at " + spawnPos + ".");
                        return ToolExecutionResult.succeeded();
                    } catch (PlatformCommandException ex) {
                        context.context().sendMessage(MessageType.ERROR, "Spawn entity failed: " + ex.getMessage());
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "ERROR");
                        payload.addProperty("message", ex.getMessage());
                        return ToolExecutionResult.failed(payload);
                    }
                },
                args -> {
                    // Follows the executor's order of checks, so the description says "blocked" or
                    // "invalid count" for the same inputs. It also notes clamping: count 50 with
                    // no coordinates gives "spawn 20x 'Pig' near you (asked 50, clamped to 20
                    // max)".
                    String entity = getSafeString(args, "entity", null);
                    if (entity == null || entity.isBlank()) {
                        return "spawn an entity (missing entity id \u2014 will need clarification)";
                    }
                    String normalized = entity.trim().toLowerCase();
                    if (DANGEROUS_ENTITIES.contains(normalized)) {
                        return "spawn '" + prettyEntityName(entity) + "' \u2014 restricted, will be blocked for safety";
                    }
                    int requested = getSafeInt(args, "count", 1);
                    if (requested <= 0) {
                        return "spawn '" + prettyEntityName(entity) + "' \u2014 invalid count (must be at least 1)";
                    }
                    int shown = Math.min(requested, 20);
                    String what = shown + "x '" + prettyEntityName(entity) + "'";
                    Optional<Integer> optX = getSafeInt(args, "x");
                    Optional<Integer> optY = getSafeInt(args, "y");
                    Optional<Integer> optZ = getSafeInt(args, "z");
                    String where = (optX.isPresent() && optY.isPresent() && optZ.isPresent())
                            ? " at (" + optX.get() + ", " + optY.get() + ", " + optZ.get() + ")"
                            : " near you";
                    String extra = requested > 20 ? " (asked " + requested + ", clamped to 20 max)" : "";
                    return "spawn " + what + where + extra;
                }
        );
    }

    /**
     * Largest absolute x or z accepted by teleport and flagged by the teleport previews; y is
     * bounded separately per dimension.
     */
    private static final int MAX_WORLD_BORDER = 29999984;

    /**
     * Lists entities around the player within 'radius'. The radius defaults to 48, is replaced by
     * 48 when not positive, and is capped at 128. At most 60 detailed entries are returned, along
     * with counts over everything scanned.
     */
    private static ToolDefinition createNearbyEntitiesTool() {
        return new ToolDefinition(
                "getNearbyEntities",
                false,
                false,
                (context, args) -> {
                    // getSafeDouble already turns NaN and infinity into the default, so this check
                    // mainly catches zero and negative values; radius 0 becomes 48 and radius 500
                    // becomes 128.
                    double rawRadius = getSafeDouble(args, "radius", 48.0);
                    if (rawRadius <= 0 || Double.isNaN(rawRadius) || Double.isInfinite(rawRadius)) {
                        rawRadius = 48.0;
                    }
                    double RADIUS = Math.min(128.0, rawRadius);
                    int MAX_RESULTS = 60;
                    List<EntitySnapshot> found = context.context().getNearbyEntities(RADIUS);
                    // A null list from the platform is treated as empty. The counts cover every
                    // returned entry, not just the 60 sent back, and any entry whose category is
                    // not "hostile" (ignoring case) is counted as passive.
                    int totalScanned = found != null ? found.size() : 0;
                    int totalHostile = 0;
                    int totalPassive = 0;
                    if (found != null) {
                        for (EntitySnapshot e : found) {
                            if (e != null
                                    && "hostile".equalsIgnoreCase(e.category())) {
                                totalHostile++;
                            } else {
                                totalPassive++;
                            }
                        }
                    }
                    JsonArray entities = new JsonArray();
                    // Entries are taken from the front of the list in the platform's order. Null
                    // entries within the first 60 are skipped, so 'entities' can hold fewer than
                    // limit items.
                    int limit = found != null ? Math.min(MAX_RESULTS, found.size()) : 0;
                    for (int i = 0; i < limit; i++) {
                        EntitySnapshot snap = found.get(i);
                        if (snap != null) {
                            JsonObject node = new JsonObject();
                            node.addProperty("name", snap.name());
                            node.addProperty("category", snap.category());
                            node.addProperty("distance", round(snap.distance()));
                            // Health is nested only when hasHealth is true, so a missing 'health'
                            // means the snapshot had no health, not zero health.
                            if (snap.hasHealth()) {
                                JsonObject health = new JsonObject();
                                health.addProperty("current", snap.healthCurrent());
                                health.addProperty("max", snap.healthMax());
                                node.add("health", health);
                            }
                            entities.add(node);
                        }
                    }
                    JsonObject result = new JsonObject();
                    result.add("entities", entities);
                    result.addProperty("totalScanned", totalScanned);
                    result.addProperty("totalHostile", totalHostile);
                    result.addProperty("totalpassive", totalPassive);
                    context.logSystemMessage("Provided nearby entities snapshot ("
                            + limit + " of " + totalScanned + ")");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "scan for nearby entities"
        );
    }
/**
 * Reads an optional int. The result is empty when args is null, the key is absent, the value is
 * JSON null, an object or array, or anything Gson cannot convert; conversion exceptions are
 * swallowed. A numeric string such as "12" converts through getAsInt.
 */
public static Optional<Integer> getSafeInt(JsonObject args, String key) {
    if (args == null || !args.has(key) || args.get(key).isJsonNull()) {
        return Optional.empty();
    }
    JsonElement elem = args.get(key);
    if (!elem.isJsonPrimitive()) {
        return Optional.empty();
    }
    try {
        return Optional.of(elem.getAsInt());
    } catch (Exception e) {
        return Optional.empty();
    }
}

/**
 * The default covers every empty case above, including malformed values, so a caller cannot tell a
 * missing value from a bad one.
 */
public static int getSafeInt(JsonObject args, String key, int defaultValue) {
    return getSafeInt(args, key).orElse(defaultValue);
}

/**
 * Same rules as getSafeInt but reads a long, which timeSet and the time previews use for tick
 * counts.
 */
public static Optional<Long> getSafeLong(JsonObject args, String key) {
    if (args == null || !args.has(key) || args.get(key).isJsonNull()) {
        return Optional.empty();
    }
    JsonElement elem = args.get(key);
    if (!elem.isJsonPrimitive()) {
        return Optional.empty();
    }
    try {
        return Optional.of(elem.getAsLong());
    } catch (Exception e) {
        return Optional.empty();
    }
}

public static long getSafeLong(JsonObject args, String key, long defaultValue) {
    return getSafeLong(args, key).orElse(defaultValue);
}

/**
 * Same rules again, plus NaN and infinite results come back empty, so callers only ever receive
 * finite doubles.
 */
public static Optional<Double> getSafeDouble(JsonObject args, String key) {
    if (args == null || !args.has(key) || args.get(key).isJsonNull()) {
        return Optional.empty();
    }
    JsonElement elem = args.get(key);
    if (!elem.isJsonPrimitive()) {
        return Optional.empty();
    }
    try {
        double val = elem.getAsDouble();
        // Reject NaN or Infinity values
        if (Double.isNaN(val) || Double.isInfinite(val)) {
            return Optional.empty();
        }
        return Optional.of(val);
    } catch (Exception e) {
        return Optional.empty();
    }
}

public static double getSafeDouble(JsonObject args, String key, double defaultValue) {
    return getSafeDouble(args, key).orElse(defaultValue);
}

/**
 * Any primitive is returned as text, so 5 comes back as "5" and true as "true". Objects, arrays,
 * missing keys and JSON null give the default, which may itself be null.
 */
public static String getSafeString(JsonObject args, String key, String defaultValue) {
    if (args == null || !args.has(key) || args.get(key).isJsonNull()) {
        return defaultValue;
    }
    JsonElement elem = args.get(key);
    if (!elem.isJsonPrimitive()) {
        return defaultValue;
    }
    try {
        return elem.getAsString();
    } catch (Exception e) {
        return defaultValue;
    }
}

/**
 * Non-primitives fall back to the default. A string or number primitive is read with Gson's
 * getAsBoolean, which parses its text with Boolean.parseBoolean, so "yes" or 1 yields false rather
 * than the default.
 */
public static boolean getSafeBoolean(JsonObject args, String key, boolean defaultValue) {
    if (args == null || !args.has(key) || args.get(key).isJsonNull()) {
        return defaultValue;
    }
    JsonElement elem = args.get(key);
    if (!elem.isJsonPrimitive()) {
        return defaultValue;
    }
    try {
        return elem.getAsBoolean();
    } catch (Exception e) {
        return defaultValue;
    }
}

    /**
     * Builds the {x, y, z} object used for every position in results; position must be non-null.
     */
    private static JsonObject toPositionJson(BlockPosition position) {
        JsonObject node = new JsonObject();
        node.addProperty("x", position.x());
        node.addProperty("y", position.y());
        node.addProperty("z", position.z());
        return node;
    }

    /**
     * Rounds to one decimal place with Math.round, which rounds halves upward: 19.96 becomes 20.0
     * and 7.34 becomes 7.3.
     */
    private static double round(double value) {
        return Math.round(value * 10.0D) / 10.0D;
    }

    /**
     * Turns both null and whitespace-only text into null, so Optional.ofNullable yields empty for
     * either.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    // Helpers for human-readable action descriptions.

    private static String describeTeleport(JsonObject args) {
        // Used as the teleport definition's description. It checks coordinate presence and the x/z
        // border the same way the executor's first two checks do.
        Optional<Integer> optX = getSafeInt(args, "x");
        Optional<Integer> optY = getSafeInt(args, "y");
        Optional<Integer> optZ = getSafeInt(args, "z");
        if (optX.isEmpty() || optY.isEmpty() || optZ.isEmpty()) {
            return "teleport you (missing coordinates — will fail validation)";
        }
        int x = optX.get();
        int y = optY.get();
        int z = optZ.get();
        String base = "teleport you to (" + x + ", " + y + ", " + z + ")";
        if (Math.abs(x) > MAX_WORLD_BORDER || Math.abs(z) > MAX_WORLD_BORDER) {
            return base + " — outside the world border (±" + MAX_WORLD_BORDER + ", will fail)";
        }
        return base;
    }

    /**
     * Accepts 'structure' as a fallback key when 'structureType' is blank; normalizeId returns ""
     * for null, so the blank checks also cover missing keys. For example,
     * {"structureType":"ancient city"} reads "locate 'Ancient City' structure".
     */
    private static String describeLocate(JsonObject args) {
        String structure = normalizeId(getSafeString(args, "structureType", null));
        if (structure.isBlank()) {
            structure = normalizeId(getSafeString(args, "structure", null));
        }
        String biome = normalizeId(getSafeString(args, "biome", null));
        boolean hasStructure = !structure.isBlank();
        boolean hasBiome = !biome.isBlank();
        if (hasStructure && hasBiome) {
            return "locate '" + prettyName(structure) + "' structure or '" + prettyName(biome) + "' biome";
        } else if (hasStructure) {
            return "locate '" + prettyName(structure) + "' structure";
        } else if (hasBiome) {
            return "locate '" + prettyName(biome) + "' biome";
        }
        return "locate the requested target (no structure or biome given — will need clarification)";
    }

    /**
     * The duration is in ticks and clamped like the executor's; {"type":"Rain"} reads "change the
     * weather to 'rain' for 5m (6000 ticks)".
     */
    private static String describeWeather(JsonObject args) {
        String type = getSafeString(args, "type", null);
        if (type == null || type.isBlank()) {
            return "change the weather (missing type — needs clear, rain, or thunder)";
        }
        String normalized = type.trim().toLowerCase();
        int duration = Math.max(1, getSafeInt(args, "duration", 6000));
        return "change the weather to '" + normalized + "' for " + formatDurationTicks(duration);
    }

    /**
     * A non-blank preset takes precedence over time. A known preset shows its ticks and clock
     * time, so "night" gives "set the time to 'night' (13000 ticks, 7:00 PM)". An unknown preset
     * is described as unknown and 'time' is not consulted.
     */
    private static String describeTimeSet(JsonObject args) {
        String preset = getSafeString(args, "preset", null);
        if (preset != null && !preset.isBlank()) {
            String normalized = preset.trim().toLowerCase();
            Long ticks = presetToTicks(normalized);
            if (ticks != null) {
                return "set the time to '" + normalized + "' (" + ticks + " ticks, " + ticksToClock(ticks) + ")";
            }
            return "set the time to '" + normalized + "' (unknown preset — may fail, try day/noon/night/midnight)";
        }
        Optional<Long> optTime = getSafeLong(args, "time");
        if (optTime.isPresent() && optTime.get() >= 0) {
            long ticks = optTime.get();
            return "set the time to " + ticks + " ticks (" + ticksToLabel(ticks) + ", " + ticksToClock(ticks) + ")";
        }
        return "set the time (no time or preset given — will need clarification)";
    }

    /**
     * Builds a slash-command string resembling the equivalent vanilla command, for display. It
     * returns "" for a blank tool name or any tool without a case. Missing arguments become
     * defaults or placeholders such as "<x> <y> <z>", and a missing player name becomes "Player".
     */
    public static String buildCommandHint(String toolName, JsonObject args, String playerName) {
        if (toolName == null || toolName.isBlank()) {
            return "";
        }
        JsonObject safe = args != null ? args : new JsonObject();
        String name = playerName != null && !playerName.isBlank() ? playerName : "Player";
        return switch (toolName) {
            case "weather" -> {
                // With no type the hint shows "/weather clear"; the duration is not included.
                String type = getSafeString(safe, "type", "clear").trim().toLowerCase();
                yield "/weather " + type;
            }
            case "timeSet" -> {
                String preset = getSafeString(safe, "preset", null);
                if (preset != null && !preset.isBlank()) {
                    // A known preset becomes its tick value, so "noon" gives "/time set 6000"; an
                    // unknown one is shown as typed, trimmed.
                    Long ticks = presetToTicks(preset.trim().toLowerCase());
                    yield ticks != null ? "/time set " + ticks : "/time set " + preset.trim();
                }
                Optional<Long> optTime = getSafeLong(safe, "time");
                // Any parseable time is shown, including a negative one; otherwise a placeholder
                // is shown.
                yield optTime.map(t -> "/time set " + t).orElse("/time set <value>");
            }
            case "teleport" -> {
                Optional<Integer> x = getSafeInt(safe, "x");
                Optional<Integer> y = getSafeInt(safe, "y");
                Optional<Integer> z = getSafeInt(safe, "z");
                if (x.isPresent() && y.isPresent() && z.isPresent()) {
                    yield "/tp " + x.get() + " " + y.get() + " " + z.get();
                }
                yield "/tp <x> <y> <z>";
            }
            case "giveEffect" -> {
                String effect = getSafeString(safe, "effect", "effect").trim().toLowerCase();
                int duration = Math.max(1, getSafeInt(safe, "durationSeconds", 30));
                int amplifier = Math.max(0, getSafeInt(safe, "amplifier", 0));
                // The last field is the hide-particles flag, the inverse of showParticles. Effect
                // "Speed", 60 seconds, amplifier 1 and showParticles false with no player name
                // give "/effect give Player speed 60 1 true".
                boolean hideParticles = !getSafeBoolean(safe, "showParticles", true);
                yield "/effect give " + name + " " + effect + " "
                        + duration + " " + amplifier + " " + hideParticles;
            }
            case "spawnEntity" -> {
                String entity = getSafeString(safe, "entity", "minecraft:pig").trim().toLowerCase();
                Optional<Integer> x = getSafeInt(safe, "x");
                Optional<Integer> y = getSafeInt(safe, "y");
                Optional<Integer> z = getSafeInt(safe, "z");
                // The count only annotates the hint as "(xN)", capped at 20 and shown only above
                // 1. Without all three coordinates the position is "~ ~ ~".
                int count = Math.max(1, getSafeInt(safe, "count", 1));
                String base = (x.isPresent() && y.isPresent() && z.isPresent())
                        ? "/summon " + entity + " " + x.get() + " " + y.get() + " " + z.get()
                        : "/summon " + entity + " ~ ~ ~";
                yield count > 1 ? base + " (x" + Math.min(count, 20) + ")" : base;
            }
            case "locate" -> {
                // 'structureType' wins over 'structure'. Structure ids get a "minecraft:" prefix
                // unless they already have one, while biome ids are only normalised, so "Ancient
                // City" gives "/locate structure minecraft:ancient_city".
                String structure = getSafeString(safe, "structureType", getSafeString(safe, "structure", null));
                String biome = getSafeString(safe, "biome", null);
                if (structure != null && !structure.isBlank()) {
                    String id = structure.trim().replace(" ", "_").toLowerCase();
                    yield "/locate structure " + (id.startsWith("minecraft:") ? id : "minecraft:" + id);
                }
                yield biome != null && !biome.isBlank()
                        ? "/locate biome " + biome.trim().replace(" ", "_").toLowerCase()
                        : "/locate <target>";
            }
            default -> "";
        };
    }

    /**
     * Short title for a pending-action preview. A blank name gives "Pending action", and tools
     * without a case fall back to the capitalised tool name, so "getPlayerState" becomes
     * "GetPlayerState".
     */
    public static String buildPreviewTitle(String toolName, JsonObject args) {
        if (toolName == null || toolName.isBlank()) {
            return "Pending action";
        }
        JsonObject safe = args != null ? args : new JsonObject();
        return switch (toolName) {
            case "teleport" -> {
                Optional<Integer> x = getSafeInt(safe, "x");
                Optional<Integer> y = getSafeInt(safe, "y");
                Optional<Integer> z = getSafeInt(safe, "z");
                yield (x.isPresent() && y.isPresent() && z.isPresent())
                        ? "Teleport to (" + x.get() + ", " + y.get() + ", " + z.get() + ")"
                        : "Teleport (missing destination)";
            }
            case "timeSet" -> {
                String preset = getSafeString(safe, "preset", null);
                if (preset != null && !preset.isBlank()) {
                    // The preset is shown lowercased as typed, whether or not it is one of the
                    // four known presets.
                    yield "Set time to " + preset.trim().toLowerCase();
                }
                Optional<Long> t = getSafeLong(safe, "time");
                yield t.map(v -> "Set time to " + v).orElse("Set time");
            }
            case "weather" -> {
                String type = getSafeString(safe, "type", null);
                if (type == null || type.isBlank()) {
                    yield "Change weather";
                }
                int duration = Math.max(1, getSafeInt(safe, "duration", 6000));
                // Converts ticks to seconds by integer division before formatting: 6000 ticks
                // gives "Rain for 5m", and below 20 ticks the result is 0, which
                // formatDurationSeconds raises to "1s".
                yield capitalize(type.trim().toLowerCase()) + " for " + formatDurationSeconds(duration / 20);
            }
            case "giveEffect" -> {
                String effect = getSafeString(safe, "effect", null);
                if (effect == null || effect.isBlank()) {
                    yield "Apply effect";
                }
                int duration = Math.max(1, getSafeInt(safe, "durationSeconds", 30));
                int amplifier = Math.max(0, getSafeInt(safe, "amplifier", 0));
                yield prettyEffectName(effect, amplifier) + " for " + formatDurationSeconds(duration);
            }
            case "spawnEntity" -> {
                String entity = getSafeString(safe, "entity", null);
                if (entity == null || entity.isBlank()) {
                    yield "Spawn entity";
                }
                // Clamped into 1..20, so a count of 0 shows as 1 and 50 shows as 20.
                int count = Math.min(Math.max(1, getSafeInt(safe, "count", 1)), 20);
                yield "Spawn " + count + "x " + prettyEntityName(entity);
            }
            case "locate" -> {
                String structure = getSafeString(safe, "structureType", getSafeString(safe, "structure", null));
                String biome = getSafeString(safe, "biome", null);
                if (structure != null && !structure.isBlank()) {
                    yield "Locate " + prettyName(normalizeId(structure));
                } else if (biome != null && !biome.isBlank()) {
                    yield "Locate " + prettyName(normalizeId(biome)) + " biome";
                }
                yield "Locate target";
            }
            default -> capitalize(toolName);
        };
    }

    /**
     * Extra detail lines for a preview, returned as an unmodifiable list; the list is empty for
     * blank names and for tools without a case.
     */
    public static List<String> buildPreviewNotes(String toolName, JsonObject args, BlockPosition playerPos) {
        if (toolName == null || toolName.isBlank()) {
            return Collections.emptyList();
        }
        JsonObject safe = args != null ? args : new JsonObject();
        List<String> notes = new ArrayList<>();
        switch (toolName) {
            case "teleport" -> {
                Optional<Integer> x = getSafeInt(safe, "x");
                Optional<Integer> y = getSafeInt(safe, "y");
                Optional<Integer> z = getSafeInt(safe, "z");
                // Straight-line distance in blocks, computed in long so coordinate differences
                // near the border cannot overflow int. A player at (0,64,0) and a target at
                // (30,64,40) give "~50 blocks".
                if (x.isPresent() && y.isPresent() && z.isPresent() && playerPos != null) {
                    long dx = (long) x.get() - playerPos.x();
                    long dy = (long) y.get() - playerPos.y();
                    long dz = (long) z.get() - playerPos.z();
                    long dist = Math.round(Math.sqrt((double) (dx * dx + dy * dy + dz * dz)));
                    notes.add("Distance: ~" + dist + " blocks from you");
                }
                // x and z are checked separately, so a target outside the border on both axes gets
                // the border note twice.
                if (x.isPresent() && Math.abs(x.get()) > MAX_WORLD_BORDER) {
                    notes.add("Outside world border (±" + MAX_WORLD_BORDER + ") — will fail");
                }
                if (z.isPresent() && Math.abs(z.get()) > MAX_WORLD_BORDER) {
                    notes.add("Outside world border (±" + MAX_WORLD_BORDER + ") — will fail");
                }
            }
            case "timeSet" -> {
                String preset = getSafeString(safe, "preset", null);
                Optional<Long> t = getSafeLong(safe, "time");
                if (preset != null && !preset.isBlank()) {
                    Long ticks = presetToTicks(preset.trim().toLowerCase());
                    if (ticks != null) {
                        notes.add(ticks + " ticks (" + ticksToClock(ticks) + ")");
                    }
                } else if (t.isPresent() && t.get() >= 0) {
                    notes.add(t.get() + " ticks (" + ticksToClock(t.get()) + ")");
                }
                // Added whatever the arguments, matching the executor's refusal in nether and end
                // dimensions.
                notes.add("Overworld only — fails in Nether/End");
            }
            case "weather" -> {
                int duration = Math.max(1, getSafeInt(safe, "duration", 6000));
                notes.add("Duration: " + formatDurationTicks(duration));
                notes.add("Overworld only — fails in Nether/End");
            }
            case "giveEffect" -> {
                // Note the namespaced id when the effect is given without one,
                // and any hidden particles or icon.
                String effect = getSafeString(safe, "effect", null);
                // Only ids without a namespace get this note, shown with a minecraft: prefix, so
                // "Speed" gives "Effect id: minecraft:speed".
                if (effect != null && !effect.isBlank() && !effect.trim().contains(":")) {
                    notes.add("Effect id: minecraft:" + effect.trim().toLowerCase());
                }
                if (!getSafeBoolean(safe, "showParticles", true)) {
                    notes.add("Particles hidden");
                }
                if (!getSafeBoolean(safe, "showIcon", true)) {
                    notes.add("HUD icon hidden");
                }
            }
            case "spawnEntity" -> {
                int requested = getSafeInt(safe, "count", 1);
                // Reflects the executor's cap of 20 and its boss restriction; the entity lookup
                // uses a "" default, so a missing id never matches.
                if (requested > 20) {
                    notes.add("Asked " + requested + ", will spawn 20 (max)");
                }
                if (DANGEROUS_ENTITIES.contains(getSafeString(safe, "entity", "").trim().toLowerCase())) {
                    notes.add("Boss entity — blocked for server safety");
                }
            }
            default -> {
                // no extra notes
            }
        }
        return Collections.unmodifiableList(notes);
    }

    /**
     * Shared preset table for the previews and the command hint. Input is trimmed and lowercased
     * here too, and unknown or null presets give null rather than a default.
     */
    private static Long presetToTicks(String preset) {
        if (preset == null) {
            return null;
        }
        return switch (preset.trim().toLowerCase()) {
            case "day" -> 1000L;
            case "noon" -> 6000L;
            case "night" -> 13000L;
            case "midnight" -> 18000L;
            default -> null;
        };
    }

    /**
     * Reduces ticks into one 24000-tick day, adding 24000 before the second modulo so negative
     * values land in range. Exact preset values get their preset name, and other values below
     * 12000 are "daytime": 25000 becomes 1000 and "day", while 12500 is "nighttime".
     */
    private static String ticksToLabel(long ticks) {
        long dayTicks = ((ticks % 24000L) + 24000L) % 24000L;
        if (dayTicks == 1000L) {
            return "day";
        }
        if (dayTicks == 6000L) {
            return "noon";
        }
        if (dayTicks == 13000L) {
            return "night";
        }
        if (dayTicks == 18000L) {
            return "midnight";
        }
        return dayTicks < 12000L ? "daytime" : "nighttime";
    }

    /**
     * Maps day ticks to a clock where tick 0 is 6:00 AM: hour = (ticks / 1000 + 6) mod 24 and
     * minute = remainder × 60 / 1000. So 6500 gives 12:30 PM, 18000 gives 12:00 AM, and -1000
     * wraps to 23000, giving 5:00 AM.
     */
    private static String ticksToClock(long ticks) {
        long dayTicks = ((ticks % 24000L) + 24000L) % 24000L;
        int hour = (int) ((dayTicks / 1000L + 6L) % 24L);
        int minute = (int) ((dayTicks % 1000L) * 60L / 1000L);
        String ampm = hour < 12 ? "AM" : "PM";
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return String.format("%d:%02d %s", hour12, minute, ampm);
    }

    /**
     * Values below 1 become 1s, and whole minutes omit the seconds: 45 gives "45s", 120 gives
     * "2m", 90 gives "1m30s". Hours are not split out, so 3600 gives "60m".
     */
    private static String formatDurationSeconds(int seconds) {
        int s = Math.max(1, seconds);
        if (s < 60) {
            return s + "s";
        }
        if (s % 60 == 0) {
            return (s / 60) + "m";
        }
        return (s / 60) + "m" + (s % 60) + "s";
    }

    /**
     * Integer-divides by 20 ticks per second and keeps the raw tick count: 6000 gives "5m (6000
     * ticks)" and 10 gives "1s (10 ticks)".
     */
    private static String formatDurationTicks(int ticks) {
        int t = Math.max(1, ticks);
        return formatDurationSeconds(t / 20) + " (" + t + " ticks)";
    }

    /**
     * null becomes "", spaces become underscores and the text is lowercased, but any namespace
     * prefix is kept.
     */
    private static String normalizeId(String value) {
        return value == null ? "" : value.trim().replace(" ", "_").toLowerCase();
    }

    /**
     * Turns an id into title-case words: the minecraft: prefix is dropped, runs of underscores
     * split words, and each word's first letter is uppercased, so "minecraft:iron_golem" becomes
     * "Iron Golem". Other namespaces stay attached to the first word, so "mod:big_cat" becomes
     * "Mod:big Cat".
     */
    private static String prettyName(String id) {
        String base = normalizeId(id);
        if (base.startsWith("minecraft:")) {
            base = base.substring("minecraft:".length());
        }
        // When nothing is left after normalising, as for null, whitespace or a bare "minecraft:",
        // the trimmed original is returned instead, so "minecraft:" stays as is.
        if (base.isBlank()) {
            return id == null ? "" : id.trim();
        }
        String[] parts = base.split("_+");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                sb.append(part.substring(1));
            }
        }
        // If no part produced text, the normalised id is returned rather than an empty string.
        return sb.length() == 0 ? base : sb.toString();
    }

    private static String prettyEntityName(String entity) {
        return prettyName(entity);
    }

    private static String prettyEffectName(String effect, int amplifier) {
        String name = prettyName(effect);
        int level = Math.max(0, amplifier) + 1;
        if (level > 1) {
            name = name + " " + toRoman(level);
        }
        return name;
    }

    /**
     * Numerals cover only 1 to 10; any other value is printed as a decimal number, so 11 gives
     * "11".
     */
    private static String toRoman(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            case 10 -> "X";
            default -> String.valueOf(n);
        };
    }

    /**
     * Uppercases only the first character after trimming and leaves the rest unchanged; null or
     * blank input gives "".
     */
    private static String capitalize(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }
        String trimmed = input.trim();
        return Character.toUpperCase(trimmed.charAt(0)) + trimmed.substring(1);
    }

}

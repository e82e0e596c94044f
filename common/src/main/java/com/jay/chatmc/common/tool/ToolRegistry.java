/*
 * Builds a fixed, ordered catalog of tools that an agent can call by name. Each entry is a
 * ToolDefinition holding a name, two boolean flags, an executor lambda taking (environment, JSON
 * args) and a describer that turns the same args into a short action phrase. The constructor
 * registers every factory result into one map and freezes it. find looks tools up by exact name,
 * and toolsForContext drops privileged definitions when the caller lacks command privileges.
 * Executors check their arguments and act through environment.context() or read snapshots from
 * environment.player(), then send a player message, log, and return a ToolExecutionResult; query
 * tools, locate included, return succeededNoCooldown, while the tools that change the world or
 * saved locations return succeeded.
 */
package com.jay.chatmc.common.tool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jay.chatmc.common.core.PlatformCommandContext;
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
 * Catalog of built-in Nexa tools.
 */
public final class ToolRegistry {

    /**
     * Rules getGameRules reports when the caller names none, or names only blank or non-string
     * entries. The reply lists them in this order.
     */
    private static final List<String> DEFAULT_GAME_RULES = List.of(
            "keepInventory",
            "doDaylightCycle",
            "doWeatherCycle",
            "doMobSpawning",
            "doFireTick",
            "naturalRegeneration"
    );

    /**
     * getAgentContext only reports these names back as the privileged tools. toolsForContext does
     * not read this set; it asks each definition's isPrivileged() instead. Among the factories in
     * this class, the first boolean passed to ToolDefinition is true for exactly these six names.
     */
    private static final Set<String> PRIVILEGED_TOOL_NAMES = Set.of(
            "teleport",
            "locate",
            "timeSet",
            "weather",
            "giveEffect",
            "spawnEntity"
    );

    /**
     * Maps each name to its definition and is read-only once the constructor finishes. Iteration
     * follows registration order, which sets the order of toolsForContext and
     * getAvailableToolNames.
     */
    private final Map<String, ToolDefinition> tools;

    /**
     * The order of the register calls below is the order callers see. All entries go into a local
     * map, and the field is assigned only once, after the last one.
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
        // This tool comes from its own factory but goes through the same register step, so a name
        // equal to one above would replace that earlier definition.
        register(map, AnalyzeScreenshotTool.create());
        // After wrapping, any put or remove through the field throws
        // UnsupportedOperationException, so the catalog cannot change at runtime.
        this.tools = Collections.unmodifiableMap(map);
    }

    /**
     * A duplicate name overwrites the earlier value and keeps the first key's position in the
     * LinkedHashMap. No error is raised.
     */
    private static void register(Map<String, ToolDefinition> map, ToolDefinition definition) {
        map.put(definition.name(), definition);
    }

    /**
     * Matching is exact and case-sensitive, so "Teleport" does not find "teleport". An unknown
     * name gives an empty Optional rather than null.
     */
    public Optional<ToolDefinition> find(String name) {
        return Optional.ofNullable(tools.get(name));
    }

    /**
     * Returns a new list on each call, so callers may change it freely. Non-privileged tools are
     * always included. Privileged ones are kept only when the context reports command privileges.
     */
    public List<ToolDefinition> toolsForContext(PlatformCommandContext context) {
        // Read once before the loop, so every definition in one call is judged against the same
        // answer.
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
     * Derived from toolsForContext, so the names match its definitions one for one and in the same
     * order.
     */
    public List<String> getAvailableToolNames(PlatformCommandContext context) {
        List<ToolDefinition> activeTools = toolsForContext(context);
        List<String> names = new ArrayList<>();
        for (ToolDefinition definition : activeTools) {
            names.add(definition.name());
        }
        return names;
    }

    private static ToolDefinition createTeleportTool() {
        return new ToolDefinition(
                "teleport",
                true,
                true,
                (environment, args) -> {
                    // Only checks that the three keys exist. A present value that is not a whole
                    // number is caught by the parse below.
                    if (!hasAll(args, "x", "y", "z")) {
                        environment.context().sendMessage(MessageType.ERROR, "Missing coordinates for teleport.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "Missing coordinates for teleport (x, y, z).");
                        payload.addProperty("suggestedFix", "Provide integer x, y, z (or flatten nested position/coordinates into x/y/z)");
                        return ToolExecutionResult.failed(payload);
                    }
                    // Gson's getAsInt parses a JSON string such as "12.5" or "north" and throws
                    // NumberFormatException, which is handled below. A JSON number such as 12.5 is
                    // truncated to 12 instead.
                    try {
                        int x = args.get("x").getAsInt();
                        int y = args.get("y").getAsInt();
                        int z = args.get("z").getAsInt();
                        BlockPosition pos = new BlockPosition(x, y, z);
                        // The teleport call comes before the messages, so the success text is sent
                        // only after the context call returns normally.
                        environment.context().teleport(pos);
                        String message = "Teleported to " + pos;
                        environment.context().sendMessage(MessageType.SUCCESS, message);
                        environment.logSystemMessage(message);
                        return ToolExecutionResult.succeeded();
                    } catch (NumberFormatException ex) {
                        environment.context().sendMessage(MessageType.ERROR, "Teleport coordinates must be integers.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "Teleport coordinates must be integers.");
                        payload.addProperty("suggestedFix", "Use whole numbers for x, y, z.");
                        return ToolExecutionResult.failed(payload);
                    }
                },
                ToolRegistry::describeTeleport
        );
    }

    private static ToolDefinition createAgentContextTool() {
        return new ToolDefinition(
                "getAgentContext",
                false,
                false,
                (environment, args) -> {
                    // Every value is read from the world data for this one player UUID. The
                    // override is looked up separately from the resolved mode.
                    UUID playerId = environment.player().playerUuid();
                    WorldLocationData worldData = environment.context().worldData();
                    AgentMode serverDefault = worldData.serverAgentMode();
                    AgentMode resolved = worldData.resolveAgentMode(playerId);
                    Optional<AgentMode> override = worldData.playerAgentMode(playerId);
                    int cooldownSeconds = worldData.agentLimits().globalCooldownSeconds();

                    JsonObject result = new JsonObject();
                    // The resolved mode is the one this player runs under. serverDefaultMode is
                    // reported alongside it. playerOverride below appears only when a per-player
                    // mode is stored.
                    result.addProperty("agentMode", resolved.name());
                    result.addProperty("agentModeDisplay", resolved.displayName());
                    result.addProperty("serverDefaultMode", serverDefault.name());
                    result.addProperty("hasCommandPrivileges", environment.context().hasCommandPrivileges());
                    result.addProperty("globalCooldownSeconds", cooldownSeconds);
                    // When no override is stored, the key is left out entirely rather than written
                    // as null.
                    override.ifPresent(mode -> result.addProperty("playerOverride", mode.name()));
                    JsonArray privileged = new JsonArray();
                    // Set.of has no defined iteration order, so the order of privilegedTools may
                    // differ between runs. Consumers should treat the array as a set.
                    for (String name : PRIVILEGED_TOOL_NAMES) {
                        privileged.add(name);
                    }
                    result.add("privilegedTools", privileged);
                    environment.logSystemMessage("Shared agent context snapshot.");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "review Nexa's current mode and guardrails"
        );
    }

    private static ToolDefinition createLocateTool() {
        return new ToolDefinition(
                "locate",
                true,
                false,
                (environment, args) -> {
                    // getOptionalString turns a missing key and a JSON null into the same null, so
                    // both count as "not given".
                    String structureType = getOptionalString(args, "structureType");
                    String biome = getOptionalString(args, "biome");
                    // Either field alone is enough. The request fails only when both are absent or
                    // blank, such as {"biome":"  "}.
                    if ((structureType == null || structureType.isBlank()) && (biome == null || biome.isBlank())) {
                        environment.context().sendMessage(MessageType.ERROR, "Provide a structure or biome to locate.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "Locate requires 'structureType' or 'biome'.");
                        payload.addProperty("suggestedFix", "Set structureType (e.g., 'village') or biome (e.g., 'plains')");
                        return ToolExecutionResult.failed(payload);
                    }
                    // blankToNull followed by Optional.ofNullable passes a blank or missing field
                    // as Optional.empty, never as an empty name.
                    BlockPosition foundPosition = environment.context().locate(
                            Optional.ofNullable(blankToNull(structureType)),
                            Optional.ofNullable(blankToNull(biome))
                    );
                    environment.logSystemMessage("Locate request issued and found at " + foundPosition);
                    JsonObject result = new JsonObject();
                    result.addProperty("status", "OK");
                    // The result echoes only the non-blank search inputs, next to the position the
                    // context returned.
                    if (structureType != null && !structureType.isBlank()) {
                        result.addProperty("structure", structureType);
                    }
                    if (biome != null && !biome.isBlank()) {
                        result.addProperty("biome", biome);
                    }
                    result.add("coordinates", toPositionJson(foundPosition));
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                ToolRegistry::describeLocate
        );
    }

    private static ToolDefinition createTimeSetTool() {
        return new ToolDefinition(
                "timeSet",
                true,
                true,
                (environment, args) -> {
                    // -1 marks "no tick value chosen yet". As a result, an explicit "time": -1
                    // looks the same as a missing value and is rejected.
                    long timeValue = -1;
                    String presetUsed = null;
                    if (args.has("preset")) {
                        presetUsed = getOptionalString(args, "preset");
                        if (presetUsed != null) {
                            // Presets are matched case-insensitively, so "Night" gives 13000. An
                            // unknown preset such as "dusk" leaves the value at -1 and lets "time"
                            // decide.
                            switch (presetUsed.toLowerCase()) {
                                case "day" -> timeValue = 1000;
                                case "noon" -> timeValue = 6000;
                                case "night" -> timeValue = 13000;
                                case "midnight" -> timeValue = 18000;
                                default -> {}
                            }
                        }
                    }
                    // "time" is read only when no preset matched. For {"preset":"noon","time":100}
                    // the world is set to 6000.
                    if (timeValue == -1 && args.has("time")) {
                        timeValue = args.get("time").getAsLong();
                    }
                    if (timeValue == -1) {
                        environment.context().sendMessage(MessageType.ERROR, "Missing valid time or preset parameter.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "timeSet requires either numeric 'time' (ticks) or 'preset'.");
                        payload.addProperty("suggestedFix", "Use preset: day/noon/night/midnight OR time: 0..24000");
                        return ToolExecutionResult.failed(payload);
                    }
                    environment.context().setTime(timeValue);
                    // The message shows the preset in quotes when one was supplied, otherwise the
                    // raw tick count, for example "Time set to 18000.".
                    String message = "Time set to " + (presetUsed != null ? "'" + presetUsed + "'" : timeValue) + ".";
                    environment.context().sendMessage(MessageType.SUCCESS, message);
                    environment.logSystemMessage(message);
                    return ToolExecutionResult.succeeded();
                },
                ToolRegistry::describeTimeSet
        );
    }

    private static ToolDefinition createWeatherTool() {
        return new ToolDefinition(
                "weather",
                true,
                true,
                (environment, args) -> {
                    // Only the key's presence is checked here. How the text maps to a weather
                    // value is left to WeatherType.fromString.
                    if (!args.has("type")) {
                        environment.context().sendMessage(MessageType.ERROR, "Missing weather type.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "Weather requires 'type' (clear/rain/thunder).");
                        payload.addProperty("suggestedFix", "Set type to clear, rain, or thunder.");
                        return ToolExecutionResult.failed(payload);
                    }
                    String type = args.get("type").getAsString();
                    // When no duration is given it defaults to 6000, the same default
                    // describeWeather shows. A given value is passed through unchanged.
                    int duration = args.has("duration") ? args.get("duration").getAsInt() : 6000;
                    WeatherType weatherType = WeatherType.fromString(type);
                    environment.context().changeWeather(weatherType, duration);
                    // The message uses the resolved constant's lower-cased name rather than the
                    // raw text the caller sent.
                    String message = "Weather changed to '" + weatherType.name().toLowerCase() + "'.";
                    environment.context().sendMessage(MessageType.SUCCESS, message);
                    environment.logSystemMessage(message);
                    return ToolExecutionResult.succeeded();
                },
                ToolRegistry::describeWeather
        );
    }

    private static ToolDefinition createSaveLocationTool() {
        return new ToolDefinition(
                "saveLocation",
                false,
                true,
                (environment, args) -> {
                    if (!args.has("name")) {
                        environment.context().sendMessage(MessageType.ERROR, "Provide a location name to save.");
                        // Fails without a payload, unlike the privileged tools, so the caller gets
                        // only the error message sent to the player.
                        return ToolExecutionResult.failed();
                    }
                    String name = args.get("name").getAsString();
                    // The position is read at execution time, so the current spot is saved, not
                    // the spot where the request was made.
                    BlockPosition pos = environment.context().playerContext().position();
                    environment.context().saveLocation(name, pos);
                    // Persisting comes after saveLocation so the stored world data includes the
                    // new entry. In the reverse order the write would miss it.
                    environment.context().persistWorldData();
                    String message = "Location saved as '" + name + "' at " + pos;
                    environment.context().sendMessage(MessageType.SUCCESS, message);
                    environment.logSystemMessage(message);
                    return ToolExecutionResult.succeeded();
                },
                args -> {
                    // The describer never fails. A missing name shows as "(unnamed)", although
                    // running the tool with those args would fail.
                    String name = args.has("name") ? args.get("name").getAsString() : "(unnamed)";
                    return "save your current location as '" + name + "'";
                }
        );
    }

    private static ToolDefinition createRemoveLocationTool() {
        return new ToolDefinition(
                "removeLocation",
                false,
                true,
                (environment, args) -> {
                    // scope "all", in any letter case, wins over a name.
                    // {"scope":"ALL","name":"home"} clears every location.
                    if (args.has("scope") && "all".equalsIgnoreCase(args.get("scope").getAsString())) {
                        environment.context().clearLocations();
                        environment.context().persistWorldData();
                        String message = "All saved locations removed.";
                        environment.context().sendMessage(MessageType.SUCCESS, message);
                        environment.logSystemMessage(message);
                        return ToolExecutionResult.succeeded();
                    }
                    if (!args.has("name")) {
                        environment.context().sendMessage(MessageType.ERROR, "Provide a location name or scope 'all'.");
                        return ToolExecutionResult.failed();
                    }
                    String name = args.get("name").getAsString();
                    boolean removed = environment.context().removeLocation(name);
                    // World data is persisted before the branch below, whether or not a location
                    // with that name existed.
                    environment.context().persistWorldData();
                    if (removed) {
                        String message = "Removed location '" + name + "'";
                        environment.context().sendMessage(MessageType.SUCCESS, message);
                        environment.logSystemMessage(message);
                        return ToolExecutionResult.succeeded();
                    } else {
                        environment.context().sendMessage(MessageType.ERROR, "Location '" + name + "' not found.");
                        return ToolExecutionResult.failed();
                    }
                },
                args -> {
                    // Mirrors the executor's priority, so the phrase matches what running the tool
                    // would do.
                    if (args.has("scope") && "all".equalsIgnoreCase(args.get("scope").getAsString())) {
                        return "clear all saved locations";
                    }
                    String name = args.has("name") ? args.get("name").getAsString() : "(unknown)";
                    return "remove the saved location '" + name + "'";
                }
        );
    }

    private static ToolDefinition createPlayerStateTool() {
        return new ToolDefinition(
                "getPlayerState",
                false,
                false,
                (environment, args) -> {
                    NexaPlayerContext player = environment.player();
                    JsonObject result = new JsonObject();
                    result.addProperty("playerName", player.playerName());
                    result.addProperty("dimension", player.dimensionKey());
                    result.addProperty("gameMode", player.gameMode());
                    result.addProperty("difficulty", player.difficulty());
                    // Health values go through round and are reported to one decimal place, for
                    // example 19.96 becomes 20.0.
                    result.addProperty("health", round(player.health()));
                    result.addProperty("maxHealth", round(player.maxHealth()));
                    result.add("position", toPositionJson(player.position()));
                    // lastDeathPosition is added only when the player context has one. Otherwise
                    // the key is absent.
                    player.lastDeathLocationOptional().ifPresent(pos -> result.add("lastDeathPosition", toPositionJson(pos)));
                    environment.logSystemMessage("Shared player state snapshot.");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "get your current player state"
        );
    }

    private static ToolDefinition createSavedLocationsTool() {
        return new ToolDefinition(
                "listSavedLocations",
                false,
                false,
                (environment, args) -> {
                    // Entries come out in the map's own iteration order. An empty map still
                    // succeeds, with an empty "locations" array.
                    Map<String, BlockPosition> saved = environment.player().savedLocations();
                    JsonArray locations = new JsonArray();
                    for (Map.Entry<String, BlockPosition> entry : saved.entrySet()) {
                        JsonObject node = new JsonObject();
                        node.addProperty("name", entry.getKey());
                        node.add("position", toPositionJson(entry.getValue()));
                        locations.add(node);
                    }
                    JsonObject result = new JsonObject();
                    result.add("locations", locations);
                    // The log line carries the count, so an empty list is logged as "(0)".
                    environment.logSystemMessage("Provided saved location summary (" + saved.size() + ")");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "list your saved locations"
        );
    }

    private static ToolDefinition createInventorySummaryTool() {
        return new ToolDefinition(
                "getInventorySummary",
                false,
                false,
                (environment, args) -> {
                    InventorySnapshot inventory = environment.player().inventorySummary();
                    JsonObject result = new JsonObject();
                    result.addProperty("mainHand", inventory.mainHand());
                    result.addProperty("offHand", inventory.offHand());
                    JsonArray armor = new JsonArray();
                    // Armor and top items are copied into JSON arrays in the order the snapshot
                    // supplies them, with no filtering.
                    for (String piece : inventory.armorPieces()) {
                        armor.add(piece);
                    }
                    result.add("armorPieces", armor);
                    JsonArray contents = new JsonArray();
                    for (String item : inventory.topInventoryItems()) {
                        contents.add(item);
                    }
                    result.add("topInventoryItems", contents);
                    environment.logSystemMessage("Shared inventory summary.");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "inspect your inventory"
        );
    }

    private static ToolDefinition createEnvironmentInfoTool() {
        return new ToolDefinition(
                "getEnvironmentInfo",
                false,
                false,
                (environment, args) -> {
                    NexaPlayerContext player = environment.player();
                    WeatherSnapshot weather = player.weather();
                    JsonObject result = new JsonObject();
                    result.addProperty("timeOfDay", player.timeOfDay());
                    // Weather is sent as the text from WeatherSnapshot.describe(), not as separate
                    // fields.
                    result.addProperty("weather", weather.describe());
                    result.addProperty("biome", player.biome());
                    result.addProperty("facing", player.facing());
                    result.addProperty("dimension", player.dimensionKey());
                    result.addProperty("difficulty", player.difficulty());
                    environment.logSystemMessage("Shared environment snapshot.");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "get current environment info"
        );
    }

    private static ToolDefinition createGameRulesTool() {
        return new ToolDefinition(
                "getGameRules",
                false,
                false,
                (environment, args) -> {
                    // A LinkedHashSet removes duplicates after trimming and keeps first-seen
                    // order. [" keepInventory","keepInventory"] becomes one request.
                    Set<String> requested = new LinkedHashSet<>();
                    // A "rules" value that is not an array is ignored without error, and the
                    // defaults below are used.
                    if (args.has("rules") && args.get("rules").isJsonArray()) {
                        for (JsonElement element : args.getAsJsonArray("rules")) {
                            // Objects, arrays and JSON null are skipped. Numbers and booleans are
                            // turned into their string form and looked up as names.
                            if (element.isJsonPrimitive()) {
                                String value = element.getAsString().trim();
                                if (!value.isEmpty()) {
                                    requested.add(value);
                                }
                            }
                        }
                    }
                    // Defaults also apply when every supplied entry was blank or skipped, not only
                    // when "rules" is missing.
                    if (requested.isEmpty()) {
                        requested.addAll(DEFAULT_GAME_RULES);
                    }
                    JsonArray rulesArray = new JsonArray();
                    List<String> summaries = new ArrayList<>();
                    List<String> unknown = new ArrayList<>();
                    // Worked case: ["keepInventory","foo"], where foo has no value, gives one
                    // rules entry and unknownRules ["foo"], and the call still succeeds.
                    for (String ruleName : requested) {
                        Optional<String> value = environment.context().getGameRuleValue(ruleName);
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
                    // The call fails only when no requested rule resolved. Partial matches succeed
                    // and list the misses under unknownRules.
                    if (rulesArray.size() == 0) {
                        environment.context().sendMessage(MessageType.ERROR, "None of the requested game rules are supported.");
                        return ToolExecutionResult.failed();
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
                    environment.logSystemMessage("Shared game rule snapshot.");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "inspect game rules"
        );
    }

    private static ToolDefinition createGiveEffectTool() {
        return new ToolDefinition(
                "giveEffect",
                true,
                true,
                (environment, args) -> {
                    if (!args.has("effect")) {
                        environment.context().sendMessage(MessageType.ERROR, "Provide an effect name to apply.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "giveEffect requires 'effect' (e.g., speed, minecraft:speed).");
                        payload.addProperty("suggestedFix", "Set effect to a valid status effect id.");
                        return ToolExecutionResult.failed(payload);
                    }
                    // Only presence is checked here. Whether the effect id is valid is left to
                    // applyStatusEffect.
                    String effectId = args.get("effect").getAsString();
                    // Duration is floored at 1 and defaults to 30, so 0 or -5 becomes 1. Amplifier
                    // is floored at 0 and defaults to 0.
                    int durationSeconds = args.has("durationSeconds") ? Math.max(1, args.get("durationSeconds").getAsInt()) : 30;
                    int amplifier = args.has("amplifier") ? Math.max(0, args.get("amplifier").getAsInt()) : 0;
                    // Both visibility flags default to true. Only an explicit false turns one off.
                    boolean showParticles = !args.has("showParticles") || args.get("showParticles").getAsBoolean();
                    boolean showIcon = !args.has("showIcon") || args.get("showIcon").getAsBoolean();

                    environment.context().applyStatusEffect(effectId, durationSeconds, amplifier, showParticles, showIcon);
                    // Players see level as amplifier + 1, so amplifier 1 shows "level 2". The log
                    // line keeps the raw amplifier.
                    String message = "Applied '" + effectId + "' for " + durationSeconds + "s (level " + (amplifier + 1) + ").";
                    environment.context().sendMessage(MessageType.SUCCESS, message);
                    environment.logSystemMessage("Applied status effect '" + effectId + "' for " + durationSeconds + "s at amplifier " + amplifier + ".");
                    return ToolExecutionResult.succeeded();
                },
                args -> {
                    String effect = args.has("effect") ? args.get("effect").getAsString() : "(unknown effect)";
                    return "apply effect '" + effect + "'";
                }
        );
    }

    private static ToolDefinition createSpawnEntityTool() {
        return new ToolDefinition(
                "spawnEntity",
                true,
                true,
                (environment, args) -> {
                    if (!args.has("entity")) {
                        environment.context().sendMessage(MessageType.ERROR, "Provide an entity identifier to spawn.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "spawnEntity requires 'entity' (e.g., pig, minecraft:pig).");
                        payload.addProperty("suggestedFix", "Set entity to a valid Minecraft entity id.");
                        return ToolExecutionResult.failed(payload);
                    }
                    String entityId = args.get("entity").getAsString();
                    // Count defaults to 1. Zero or a negative count is rejected before the cap
                    // below is applied.
                    int requestedCount = args.has("count") ? args.get("count").getAsInt() : 1;
                    if (requestedCount <= 0) {
                        environment.context().sendMessage(MessageType.ERROR, "Entity count must be at least 1.");
                        JsonObject payload = new JsonObject();
                        payload.addProperty("status", "INVALID");
                        payload.addProperty("message", "Entity count must be at least 1.");
                        payload.addProperty("suggestedFix", "Use count >= 1 (max 10).");
                        return ToolExecutionResult.failed(payload);
                    }
                    // The count is capped at 10, so a request for 25 spawns 10, and the message
                    // reports the capped number.
                    int clampedCount = Math.min(requestedCount, 10);
                    BlockPosition spawnPos = environment.player().position();
                    // Custom coordinates are used only when all three keys are present. A partial
                    // set such as only x and z falls back to the player's position.
                    if (hasAll(args, "x", "y", "z")) {
                        spawnPos = new BlockPosition(
                                args.get("x").getAsInt(),
                                args.get("y").getAsInt(),
                                args.get("z").getAsInt()
                        );
                    }
                    environment.context().spawnEntity(entityId, spawnPos, clampedCount);
                    String message = "Spawned " + clampedCount + "x '" + entityId + "' at " + spawnPos;
                    environment.context().sendMessage(MessageType.SUCCESS, message);
                    environment.logSystemMessage("Spawned " + clampedCount + "x '" + entityId + "' at " + spawnPos + ".");
                    return ToolExecutionResult.succeeded();
                },
                args -> {
                    // Like the other describers, this one reads the arguments without validating
                    // them. Missing fields are replaced by placeholders.
                    String entity = args.has("entity") ? args.get("entity").getAsString() : "(unknown entity)";
                    int count = args.has("count") ? args.get("count").getAsInt() : 1;
                    if (hasAll(args, "x", "y", "z")) {
                        return "spawn " + count + "x '" + entity + "' at (" +
                                args.get("x").getAsInt() + ", " + args.get("y").getAsInt() + ", " + args.get("z").getAsInt() + ")";
                    }
                    return "spawn " + count + "x '" + entity + "' near you";
                }
        );
    }

    private static ToolDefinition createNearbyEntitiesTool() {
        return new ToolDefinition(
                "getNearbyEntities",
                false,
                false,
                (environment, args) -> {
                    // The scan radius is passed to the context as is. MAX_RESULTS caps only the
                    // listed entries, not the totals.
                    final double RADIUS = 48.0D;
                    final int MAX_RESULTS = 60;
                    List<EntitySnapshot> found = environment.context().getNearbyEntities(RADIUS);
                    int totalScanned = found.size();
                    int totalHostile = 0;
                    int totalPassive = 0;
                    // Totals cover the whole scan, before the cap. Any category other than
                    // "hostile", in any case, counts as passive.
                    for (EntitySnapshot e : found) {
                        if ("hostile".equalsIgnoreCase(e.category())) totalHostile++; else totalPassive++;
                    }

                    JsonArray entities = new JsonArray();
                    // Entries are taken from the start of the list in the order the context
                    // returns them. With 75 found, 60 are listed and totalScanned is 75.
                    int limit = Math.min(MAX_RESULTS, found.size());
                    for (int i = 0; i < limit; i++) {
                        EntitySnapshot snap = found.get(i);
                        JsonObject node = new JsonObject();
                        node.addProperty("name", snap.name());
                        node.addProperty("category", snap.category());
                        node.addProperty("distance", round(snap.distance()));
                        // The health object is added only when the snapshot reports health.
                        // Otherwise the key is absent from that entry.
                        if (snap.hasHealth()) {
                            JsonObject health = new JsonObject();
                            health.addProperty("current", snap.healthCurrent());
                            health.addProperty("max", snap.healthMax());
                            node.add("health", health);
                        }
                        entities.add(node);
                    }

                    JsonObject result = new JsonObject();
                    result.add("entities", entities);
                    result.addProperty("totalScanned", totalScanned);
                    result.addProperty("totalHostile", totalHostile);
                    // The key is written all in lower case, and readers of the result must use
                    // this exact spelling.
                    result.addProperty("totalpassive", totalPassive);
                    environment.logSystemMessage("Provided nearby entities snapshot (" + limit + " of " + totalScanned + ")");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "scan for nearby entities"
        );
    }

    /**
     * Checks presence only, so a JSON null value counts as present. Called with no keys, it
     * returns true.
     */
    private static boolean hasAll(JsonObject args, String... keys) {
        for (String key : keys) {
            if (!args.has(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The fixed x/y/z object shape used for every position in tool results.
     */
    private static JsonObject toPositionJson(BlockPosition position) {
        JsonObject node = new JsonObject();
        node.addProperty("x", position.x());
        node.addProperty("y", position.y());
        node.addProperty("z", position.z());
        return node;
    }

    /**
     * Rounds half up to one decimal: 7.34 becomes 73.4, which rounds to 73 and gives 7.3.
     */
    private static double round(double value) {
        return Math.round(value * 10D) / 10D;
    }

    /**
     * A missing key and a JSON null both give null. Other primitives go through getAsString, so
     * the number 5 becomes "5".
     */
    private static String getOptionalString(JsonObject args, String key) {
        if (args.has(key) && !args.get(key).isJsonNull()) {
            return args.get(key).getAsString();
        }
        return null;
    }

    /**
     * Blank means empty or whitespace only, so "  " becomes null and " a " is returned as is.
     */
    private static String blankToNull(String value) {
        return (value == null || value.isBlank()) ? null : value;
    }

    /**
     * Builds the phrase from the same arguments as the executor but never parses defensively.
     * Coordinates appear only when all three keys exist.
     */
    private static String describeTeleport(JsonObject args) {
        if (hasAll(args, "x", "y", "z")) {
            return "teleport you to (" + args.get("x").getAsInt() + ", " + args.get("y").getAsInt() + ", " + args.get("z").getAsInt() + ")";
        }
        return "teleport you";
    }

    private static String describeLocate(JsonObject args) {
        String structure = getOptionalString(args, "structureType");
        String biome = getOptionalString(args, "biome");
        // When both fields are set, the phrase names both, joined with "or".
        if (structure != null && !structure.isBlank() && biome != null && !biome.isBlank()) {
            return "locate structure '" + structure + "' or biome '" + biome + "'";
        }
        if (structure != null && !structure.isBlank()) {
            return "locate structure '" + structure + "'";
        }
        if (biome != null && !biome.isBlank()) {
            return "locate biome '" + biome + "'";
        }
        return "locate the requested target";
    }

    private static String describeWeather(JsonObject args) {
        String type = getOptionalString(args, "type");
        int duration = args.has("duration") ? args.get("duration").getAsInt() : 6000;
        // A missing type is shown as 'clear' in the phrase, and duration is shown in ticks with
        // the executor's default of 6000.
        return "change the weather to '" + (type == null ? "clear" : type) + "' for " + duration + " ticks";
    }

    private static String describeTimeSet(JsonObject args) {
        // Looks at preset before time, the same precedence the executor uses. A JSON null preset
        // falls through to the time check.
        if (args.has("preset")) {
            String preset = getOptionalString(args, "preset");
            if (preset != null) {
                return "set the time to '" + preset + "'";
            }
        }
        if (args.has("time")) {
            return "set the time to " + args.get("time").getAsLong();
        }
        return "set the time";
    }
}

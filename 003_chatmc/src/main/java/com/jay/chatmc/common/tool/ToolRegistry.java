/*
 * Builds the fixed, ordered catalogue of fifteen tools the assistant may call, each pairing a JSON
 * function declaration (name, description, parameter schema) with an executor lambda and a
 * describer lambda that turns arguments into a short phrase. The constructor registers every
 * definition into an insertion-ordered map and freezes it, so lookups and listings follow
 * registration order. Callers look tools up by name with find, or use toolsForContext and
 * declarationsForContext to hide privileged tools from senders without command privileges. Each
 * executor reads its JsonObject arguments, validates them, acts through environment.context() or
 * reads environment.player(), reports to chat, logs, and returns a ToolExecutionResult; query
 * tools return succeededNoCooldown with a JSON payload.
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
 * Central definition of tools exposed to the assistant.
 */
public final class ToolRegistry {

    /**
     * Fallback rule names for getGameRules, queried in this order when the call names no usable
     * rules.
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
     * Names listed to the assistant by getAgentContext; in every definition below, the first
     * boolean constructor argument is true for exactly these six tools. Set.of gives no defined
     * iteration order, so the reported list order can vary.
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
     * Read-only after construction; iteration follows the register calls below, and that order
     * drives both toolsForContext and declaration lists.
     */
    private final Map<String, ToolDefinition> tools;

    /**
     * Registration order here is the order in which tools, and therefore their declarations, are
     * offered to the model.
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
        // The map is wrapped rather than exposed so no caller can add or remove tools after
        // construction.
        tools = Collections.unmodifiableMap(map);
    }

    // =====================
    // Tool Builders
    // =====================

    private static ToolDefinition createAgentContextTool() {
        // Takes no arguments; the result is built entirely from the player's world data and the
        // command context.
        JsonObject declaration = parameterlessDeclaration(
                "getAgentContext",
                "Return Nexa's current mode, cooldowns, and whether privileged tools require approval."
        );
        // Neither flag is set: this is a read-only query, and like the other query tools it
        // returns succeededNoCooldown.
        return new ToolDefinition(
                "getAgentContext",
                declaration,
                false,
                false,
                (environment, args) -> {
                    // Three mode views are read: the server default, the per-player override if
                    // any, and the resolved mode that combines them for this player.
                    UUID playerId = environment.player().playerUuid();
                    WorldLocationData worldData = environment.context().worldData();
                    AgentMode serverDefault = worldData.serverAgentMode();
                    AgentMode resolved = worldData.resolveAgentMode(playerId);
                    Optional<AgentMode> override = worldData.playerAgentMode(playerId);
                    int cooldownSeconds = worldData.agentLimits().globalCooldownSeconds();

                    JsonObject result = new JsonObject();
                    result.addProperty("agentMode", resolved.name());
                    result.addProperty("agentModeDisplay", resolved.displayName());
                    result.addProperty("serverDefaultMode", serverDefault.name());
                    result.addProperty("hasCommandPrivileges", environment.context().hasCommandPrivileges());
                    result.addProperty("globalCooldownSeconds", cooldownSeconds);
                    // The override key appears only when the player has one, so its absence means
                    // the server default applies unless resolveAgentMode decides otherwise.
                    override.ifPresent(mode -> result.addProperty("playerOverride", mode.name()));
                    JsonArray privileged = new JsonArray();
                    // Copied from the static name set rather than from the definitions' flags, so
                    // the two must be kept in agreement by hand.
                    for (String name : PRIVILEGED_TOOL_NAMES) {
                        privileged.add(name);
                    }
                    result.add("privilegedTools", privileged);
                    environment.logSystemMessage("Shared agent context snapshot.");
                    // Returns the payload without starting a cooldown, since nothing in the world
                    // changes.
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "review Nexa's current mode and guardrails"
        );
    }

    private static void register(Map<String, ToolDefinition> map, ToolDefinition definition) {
        // A second definition with an existing name would replace the first but keep the first
        // one's position in the LinkedHashMap.
        map.put(definition.name(), definition);
    }

    // =====================
    // Tool Access
    // =====================

    public Optional<ToolDefinition> find(String name) {
        // Returns an empty Optional both for unknown names and for a null name, since
        // tools.get(null) on this map yields null.
        return Optional.ofNullable(tools.get(name));
    }

    public List<ToolDefinition> toolsForContext(PlatformCommandContext context) {
        // Evaluated once per call, so a sender whose privileges change gets a different list on
        // the next call.
        boolean hasPrivileges = context.hasCommandPrivileges();
        List<ToolDefinition> active = new ArrayList<>();
        for (ToolDefinition definition : tools.values()) {
            // Privileged tools are dropped only when the sender lacks privileges; non-privileged
            // tools are always kept, e.g. a non-operator gets nine of the fifteen tools.
            if (definition.isPrivileged() && !hasPrivileges) {
                continue;
            }
            active.add(definition);
        }
        // A fresh mutable list each call, so callers may alter it without touching the registry.
        return active;
    }

    public List<JsonObject> declarationsForContext(PlatformCommandContext context) {
        // Convenience chain: filter by privileges first, then copy the declarations of the
        // surviving tools in the same order.
        return declarationsForTools(toolsForContext(context));
    }

    public List<JsonObject> declarationsForTools(List<ToolDefinition> activeTools) {
        List<JsonObject> declarations = new ArrayList<>();
        for (ToolDefinition definition : activeTools) {
            // deepCopy gives each caller its own JSON tree, so edits to a returned declaration
            // never leak into the stored definition.
            declarations.add(definition.functionDeclaration().deepCopy());
        }
        return declarations;
    }

    private static ToolDefinition createTeleportTool() {
        // Declaration built by hand because, unlike the query tools, it needs a parameter schema
        // with required coordinates.
        JsonObject declaration = new JsonObject();
        declaration.addProperty("name", "teleport");
        declaration.addProperty("description", "Teleport the player to the given coordinates.");
        JsonObject parameters = new JsonObject();
        parameters.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        properties.add("x", integerProperty("X coordinate."));
        properties.add("y", integerProperty("Y coordinate."));
        properties.add("z", integerProperty("Z coordinate."));
        parameters.add("properties", properties);

        // The schema marks all three coordinates as required, but the executor still checks them
        // because the model's arguments are not validated against the schema here.
        JsonArray required = new JsonArray();
        required.add("x");
        required.add("y");
        required.add("z");
        parameters.add("required", required);
        declaration.add("parameters", parameters);

        // First flag true (listed in PRIVILEGED_TOOL_NAMES) and second flag true, matching the
        // tools whose executors return succeeded() rather than succeededNoCooldown().
        return new ToolDefinition(
                "teleport",
                declaration,
                true,
                true,
                (environment, args) -> {
                    // Any missing axis aborts before touching the world, e.g. {"x":1,"y":64} sends
                    // an error and returns failed().
                    if (!hasAll(args, "x", "y", "z")) {
                        environment.context().sendMessage(MessageType.ERROR, "Missing coordinates for teleport.");
                        return ToolExecutionResult.failed();
                    }

                    // Parsing happens inside the try so a non-numeric value such as "abc" fails in
                    // getAsInt with NumberFormatException and is reported instead of propagating.
                    try {
                        int x = args.get("x").getAsInt();
                        int y = args.get("y").getAsInt();
                        int z = args.get("z").getAsInt();
                        BlockPosition pos = new BlockPosition(x, y, z);
                        // Teleport runs before the success message, so the message is sent only
                        // after the context call returns normally.
                        environment.context().teleport(pos);
                        String message = "Teleported to " + pos;
                        environment.context().sendMessage(MessageType.SUCCESS, message);
                        environment.logSystemMessage(message);
                        return ToolExecutionResult.succeeded();
                    } catch (NumberFormatException ex) {
                        environment.context().sendMessage(MessageType.ERROR, "Teleport coordinates must be integers.");
                        return ToolExecutionResult.failed();
                    }
                },
                ToolRegistry::describeTeleport
        );
    }

    /**
     * Both parameters are optional in the schema; the executor enforces that at least one is
     * non-blank.
     */
    private static ToolDefinition createLocateTool() {
        JsonObject declaration = new JsonObject();
        declaration.addProperty("name", "locate");
        declaration.addProperty("description", "Locate a structure or biome by name.");
        JsonObject parameters = new JsonObject();
        parameters.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        properties.add("structureType", stringProperty("Structure identifier (optional)."));
        properties.add("biome", stringProperty("Biome identifier (optional)."));
        parameters.add("properties", properties);
        declaration.add("parameters", parameters);

        // Listed as privileged but with the second flag false, and it returns succeededNoCooldown,
        // so a successful lookup starts no cooldown.
        return new ToolDefinition(
                "locate",
                declaration,
                true,
                false,
                (environment, args) -> {
                    // getOptionalString maps a missing key and a JSON null both to null, which the
                    // blank checks below treat like an empty string.
                    String structureType = getOptionalString(args, "structureType");
                    String biome = getOptionalString(args, "biome");
                    // Fails only when both inputs are null or blank; e.g. structureType "" and
                    // biome "plains" proceeds with just the biome.
                    if ((structureType == null || structureType.isBlank())
                            && (biome == null || biome.isBlank())) {
                        environment.context().sendMessage(MessageType.ERROR, "Provide a structure or biome to locate.");
                        return ToolExecutionResult.failed();
                    }
                    // blankToNull turns blank strings into empty Optionals, so the context
                    // receives only the non-blank criteria.
                    BlockPosition foundPosition = environment.context().locate(
                            Optional.ofNullable(blankToNull(structureType)),
                            Optional.ofNullable(blankToNull(biome))
                    );
                    environment.logSystemMessage("Locate request issued and found at " + foundPosition);
                    JsonObject result = new JsonObject();
                    result.addProperty("status", "OK");
                    // Echoes back only the criteria actually used, mirroring the blank filtering
                    // applied to the locate call.
                    if (structureType != null && !structureType.isBlank()) {
                        result.addProperty("structure", structureType);
                    }
                    if (biome != null && !biome.isBlank()) {
                        result.addProperty("biome", biome);
                    }
                    // The coordinates come from the context's return value and are added without a
                    // null check, so locate is expected to return a position.
                    result.add("coordinates", toPositionJson(foundPosition));
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                ToolRegistry::describeLocate
        );
    }

    /**
     * Accepts either a preset word or a raw tick count; the preset is tried first.
     */
    private static ToolDefinition createTimeSetTool() {
        JsonObject declaration = new JsonObject();
        declaration.addProperty("name", "timeSet");
        declaration.addProperty("description", "Set the time of day. Use ticks, or presets like 'day' (1000), 'noon' (6000), 'night' (13000), 'midnight' (18000).");
        JsonObject parameters = new JsonObject();
        parameters.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        properties.add("time", integerProperty("Target world time in ticks (optional)."));
        properties.add("preset", stringProperty("Time preset: 'day', 'noon', 'night', 'midnight' (optional)."));
        parameters.add("properties", properties);
        declaration.add("parameters", parameters);

        return new ToolDefinition(
                "timeSet",
                declaration,
                true,
                true,
                (environment, args) -> {
                    // -1 marks "no time resolved yet" and is checked after both sources have been
                    // tried.
                    long timeValue = -1;
                    String presetUsed = null;

                    // has() is true even for a JSON null value, which getOptionalString then turns
                    // into null so the switch is skipped.
                    if (args.has("preset")) {
                        presetUsed = getOptionalString(args, "preset");
                        if (presetUsed != null) {
                            // Matching is case-insensitive, e.g. "Noon" becomes 6000; an
                            // unrecognised preset such as "dusk" leaves timeValue at -1 without
                            // raising an error.
                            switch (presetUsed.toLowerCase()) {
                                case "day" -> timeValue = 1000;
                                case "noon" -> timeValue = 6000;
                                case "night" -> timeValue = 13000;
                                case "midnight" -> timeValue = 18000;
                            }
                        }
                    }

                    // The raw time is used only when no preset matched, e.g.
                    // {"preset":"dusk","time":500} sets 500 while {"preset":"day","time":500} sets
                    // 1000.
                    if (timeValue == -1 && args.has("time")) {
                        timeValue = args.get("time").getAsLong();
                    }

                    // Reached when neither source produced a value, e.g. an empty argument object.
                    if (timeValue == -1) {
                        environment.context().sendMessage(MessageType.ERROR, "Missing valid time or preset parameter.");
                        return ToolExecutionResult.failed();
                    }

                    environment.context().setTime(timeValue);
                    // The message names the preset string when one was given, otherwise the tick
                    // value, e.g. "Time set to 'Noon'." or "Time set to 2000.".
                    String message = "Time set to " + (presetUsed != null ? "'" + presetUsed + "'" : timeValue) + ".";
                    environment.context().sendMessage(MessageType.SUCCESS, message);
                    environment.logSystemMessage(message);
                    return ToolExecutionResult.succeeded();
                },
                ToolRegistry::describeTimeSet
        );
    }

    /**
     * Only "type" is required; the duration falls back to a fixed default in the executor.
     */
    private static ToolDefinition createWeatherTool() {
        JsonObject declaration = new JsonObject();
        declaration.addProperty("name", "weather");
        declaration.addProperty("description", "Change the weather conditions in the world.");
        JsonObject parameters = new JsonObject();
        parameters.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        properties.add("type", stringProperty("Target weather (clear, rain, thunder)."));
        properties.add("duration", integerProperty("Optional weather duration in ticks."));
        parameters.add("properties", properties);
        JsonArray required = new JsonArray();
        required.add("type");
        parameters.add("required", required);
        declaration.add("parameters", parameters);

        return new ToolDefinition(
                "weather",
                declaration,
                true,
                true,
                (environment, args) -> {
                    // has() is true for a JSON null value as well, so only a fully absent key is
                    // caught here.
                    if (!args.has("type")) {
                        environment.context().sendMessage(MessageType.ERROR, "Missing weather type.");
                        return ToolExecutionResult.failed();
                    }
                    String type = args.get("type").getAsString();
                    // Default of 6000 ticks when no duration is given; describeWeather uses the
                    // same default, so change both together.
                    int duration = args.has("duration") ? args.get("duration").getAsInt() : 6000;
                    // The raw text is normalised through WeatherType.fromString, and the success
                    // message reports the normalised enum name in lower case rather than the
                    // original text.
                    WeatherType weatherType = WeatherType.fromString(type);
                    environment.context().changeWeather(weatherType, duration);
                    String message = "Weather changed to '" + weatherType.name().toLowerCase() + "'.";
                    environment.context().sendMessage(MessageType.SUCCESS, message);
                    environment.logSystemMessage(message);
                    return ToolExecutionResult.succeeded();
                },
                ToolRegistry::describeWeather
        );
    }

    /**
     * Stores the player's current block position under a name supplied by the assistant.
     */
    private static ToolDefinition createSaveLocationTool() {
        JsonObject declaration = new JsonObject();
        declaration.addProperty("name", "saveLocation");
        declaration.addProperty("description", "Save the player's current position under a given name.");
        JsonObject parameters = new JsonObject();
        parameters.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        properties.add("name", stringProperty("Location name."));
        parameters.add("properties", properties);
        JsonArray required = new JsonArray();
        required.add("name");
        parameters.add("required", required);
        declaration.add("parameters", parameters);

        // Not privileged, but the second flag is true and the executor returns succeeded(), like
        // the other data-changing tools.
        return new ToolDefinition(
                "saveLocation",
                declaration,
                false,
                true,
                (environment, args) -> {
                    if (!args.has("name")) {
                        environment.context().sendMessage(MessageType.ERROR, "Provide a location name to save.");
                        return ToolExecutionResult.failed();
                    }
                    String name = args.get("name").getAsString();
                    // Position is taken from the live player context at execution time, not from
                    // any argument.
                    BlockPosition pos = environment.context().playerContext().position();
                    environment.context().saveLocation(name, pos);
                    // Persisting right after the in-memory save keeps the stored world data in
                    // step with the change.
                    environment.context().persistWorldData();
                    String message = "Location saved as '" + name + "' at " + pos;
                    environment.context().sendMessage(MessageType.SUCCESS, message);
                    environment.logSystemMessage(message);
                    return ToolExecutionResult.succeeded();
                },
                args -> {
                    // The describer tolerates a missing name with a placeholder, since it may be
                    // called for arguments the executor would reject.
                    String name = args.has("name") ? args.get("name").getAsString() : "(unnamed)";
                    return "save your current location as '" + name + "'";
                }
        );
    }

    /**
     * One tool covers both single removal by name and clearing everything via scope "all".
     */
    private static ToolDefinition createRemoveLocationTool() {
        JsonObject declaration = new JsonObject();
        declaration.addProperty("name", "removeLocation");
        declaration.addProperty("description", "Remove one or all saved locations.");
        JsonObject parameters = new JsonObject();
        parameters.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        properties.add("name", stringProperty("Name of the location to remove."));
        properties.add("scope", stringProperty("Use 'all' to remove every saved location."));
        parameters.add("properties", properties);
        declaration.add("parameters", parameters);

        return new ToolDefinition(
                "removeLocation",
                declaration,
                false,
                true,
                (environment, args) -> {
                    // The "all" scope is checked first and wins over any name, e.g.
                    // {"scope":"ALL","name":"home"} clears every location.
                    if (args.has("scope") && "all".equalsIgnoreCase(args.get("scope").getAsString())) {
                        environment.context().clearLocations();
                        environment.context().persistWorldData();
                        String message = "All saved locations removed.";
                        environment.context().sendMessage(MessageType.SUCCESS, message);
                        environment.logSystemMessage(message);
                        return ToolExecutionResult.succeeded();
                    }
                    // A scope other than "all" falls through to name-based removal, so
                    // {"scope":"one"} without a name is rejected here.
                    if (!args.has("name")) {
                        environment.context().sendMessage(MessageType.ERROR, "Provide a location name or scope 'all'.");
                        return ToolExecutionResult.failed();
                    }
                    String name = args.get("name").getAsString();
                    boolean removed = environment.context().removeLocation(name);
                    // Data is persisted whether or not anything was removed, before the result is
                    // reported.
                    environment.context().persistWorldData();
                    if (removed) {
                        String message = "Removed location '" + name + "'";
                        environment.context().sendMessage(MessageType.SUCCESS, message);
                        environment.logSystemMessage(message);
                        return ToolExecutionResult.succeeded();
                    }
                    // A name that is not found yields an error message and failed(), not a silent
                    // success.
                    environment.context().sendMessage(MessageType.ERROR, "Location '" + name + "' not found.");
                    return ToolExecutionResult.failed();
                },
                args -> {
                    // Uses the same case-insensitive scope test as the executor, so the
                    // description matches what will run.
                    if (args.has("scope") && "all".equalsIgnoreCase(args.get("scope").getAsString())) {
                        return "clear all saved locations";
                    }
                    String name = args.has("name") ? args.get("name").getAsString() : "(unknown)";
                    return "remove the saved location '" + name + "'";
                }
        );
    }

    private static ToolDefinition createPlayerStateTool() {
        // Parameterless query; every field comes from the player snapshot exposed by the
        // environment.
        JsonObject declaration = parameterlessDeclaration(
                "getPlayerState",
                "Return the player's core state such as position, dimension, gamemode, and health."
        );
        return new ToolDefinition(
                "getPlayerState",
                declaration,
                false,
                false,
                (environment, args) -> {
                    NexaPlayerContext player = environment.player();
                    JsonObject result = new JsonObject();
                    result.addProperty("playerName", player.playerName());
                    result.addProperty("dimension", player.dimensionKey());
                    result.addProperty("gameMode", player.gameMode());
                    result.addProperty("difficulty", player.difficulty());
                    // Health values are rounded to one decimal place, e.g. 19.96 becomes 20.0.
                    result.addProperty("health", round(player.health()));
                    result.addProperty("maxHealth", round(player.maxHealth()));
                    result.add("position", toPositionJson(player.position()));
                    // The death position is included only when the player has one, so clients must
                    // treat the key as optional.
                    player.lastDeathLocationOptional().ifPresent(pos -> result.add("lastDeathPosition", toPositionJson(pos)));
                    environment.logSystemMessage("Shared player state snapshot.");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "get your current player state"
        );
    }

    private static ToolDefinition createSavedLocationsTool() {
        // Reads the player's saved locations and returns them both as JSON and as a chat summary.
        JsonObject declaration = parameterlessDeclaration(
                "listSavedLocations",
                "List saved waypoints for the current player."
        );
        return new ToolDefinition(
                "listSavedLocations",
                declaration,
                false,
                false,
                (environment, args) -> {
                    // Iteration order of the result follows whatever order the returned map
                    // provides.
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
                    // With no locations the result still holds an empty "locations" array, and the
                    // chat note uses the assistant-reply type instead of SUCCESS.
                    if (saved.isEmpty()) {
                        environment.context().sendMessage(MessageType.ASSISTANT_REPLY, "You have no saved locations yet.");
                    } else {
                        // Builds a comma-separated line such as "Saved locations → home <pos>,
                        // mine <pos>" using BlockPosition's string form.
                        StringBuilder sb = new StringBuilder("Saved locations → ");
                        boolean first = true;
                        for (Map.Entry<String, BlockPosition> entry : saved.entrySet()) {
                            if (!first) {
                                sb.append(", ");
                            }
                            sb.append(entry.getKey()).append(" ").append(entry.getValue());
                            first = false;
                        }
                        environment.context().sendMessage(MessageType.SUCCESS, sb.toString());
                    }
                    environment.logSystemMessage("Provided saved location summary (" + saved.size() + ")");
                    // Read-only, so no cooldown is started.
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "list your saved locations"
        );
    }

    private static ToolDefinition createInventorySummaryTool() {
        // Parameterless query that flattens the inventory snapshot into strings and string arrays.
        JsonObject declaration = parameterlessDeclaration(
                "getInventorySummary",
                "Return a lightweight summary of the player's inventory."
        );
        return new ToolDefinition(
                "getInventorySummary",
                declaration,
                false,
                false,
                (environment, args) -> {
                    // Lists are copied item by item into JSON arrays in the order the snapshot
                    // gives them.
                    InventorySnapshot inventory = environment.player().inventorySummary();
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
                    environment.logSystemMessage("Shared inventory summary.");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "inspect your inventory"
        );
    }

    private static ToolDefinition createEnvironmentInfoTool() {
        // Parameterless query; weather is reported through WeatherSnapshot.describe rather than as
        // structured fields.
        JsonObject declaration = parameterlessDeclaration(
                "getEnvironmentInfo",
                "Return environment details such as game difficulty, time, weather, biome, and player's facing direction."
        );
        return new ToolDefinition(
                "getEnvironmentInfo",
                declaration,
                false,
                false,
                (environment, args) -> {
                    NexaPlayerContext player = environment.player();
                    WeatherSnapshot weather = player.weather();
                    JsonObject result = new JsonObject();
                    result.addProperty("timeOfDay", player.timeOfDay());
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
        // Optional "rules" array of strings; when omitted or unusable the executor uses
        // DEFAULT_GAME_RULES.
        JsonObject declaration = new JsonObject();
        declaration.addProperty("name", "getGameRules");
        declaration.addProperty("description", "Return the current values for specific server game rules, like 'keepInventory' or 'doDaylightCycle'.");
        JsonObject parameters = new JsonObject();
        parameters.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        JsonObject rulesProp = new JsonObject();
        rulesProp.addProperty("type", "array");
        rulesProp.addProperty("description", "Specific game rule keys to inspect (e.g., keepInventory). If omitted, returns a curated set.");
        JsonObject itemSchema = new JsonObject();
        itemSchema.addProperty("type", "string");
        rulesProp.add("items", itemSchema);
        properties.add("rules", rulesProp);
        parameters.add("properties", properties);
        declaration.add("parameters", parameters);

        return new ToolDefinition(
                "getGameRules",
                declaration,
                false,
                false,
                (environment, args) -> {
                    // LinkedHashSet drops duplicates while keeping first-seen order, e.g.
                    // ["keepInventory","x","keepInventory"] yields keepInventory, x.
                    Set<String> requested = new LinkedHashSet<>();
                    // A non-array "rules" value is ignored rather than rejected, which leads to
                    // the default set.
                    if (args.has("rules") && args.get("rules").isJsonArray()) {
                        for (JsonElement element : args.getAsJsonArray("rules")) {
                            // Non-primitive entries are skipped and values are trimmed, so blank
                            // strings never reach the lookup.
                            if (element.isJsonPrimitive()) {
                                String value = element.getAsString().trim();
                                if (!value.isEmpty()) {
                                    requested.add(value);
                                }
                            }
                        }
                    }

                    // Covers both an absent list and a list whose entries were all skipped.
                    if (requested.isEmpty()) {
                        requested.addAll(DEFAULT_GAME_RULES);
                    }

                    JsonArray rulesArray = new JsonArray();
                    List<String> summaries = new ArrayList<>();
                    List<String> unknown = new ArrayList<>();

                    // Each name is looked up separately; an empty Optional marks a rule the
                    // context does not know, which is collected rather than failing the call.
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

                    // Fails only when every requested rule was unknown; any single known rule
                    // makes the call succeed.
                    if (rulesArray.size() == 0) {
                        environment.context().sendMessage(MessageType.ERROR, "None of the requested game rules are supported.");
                        return ToolExecutionResult.failed();
                    }

                    JsonObject result = new JsonObject();
                    result.add("rules", rulesArray);
                    // The unknownRules key appears only when at least one rule was unknown.
                    if (!unknown.isEmpty()) {
                        JsonArray missingArray = new JsonArray();
                        for (String missing : unknown) {
                            missingArray.add(missing);
                        }
                        result.add("unknownRules", missingArray);
                    }

                    // Example output: "Game rules → keepInventory=<value>. Unknown: x" when x
                    // could not be resolved.
                    StringBuilder message = new StringBuilder("Game rules → ");
                    message.append(String.join(", ", summaries));
                    if (!unknown.isEmpty()) {
                        message.append(". Unknown: ").append(String.join(", ", unknown));
                    }
                    environment.context().sendMessage(MessageType.SUCCESS, message.toString());
                    environment.logSystemMessage("Shared game rule snapshot.");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "inspect game rules"
        );
    }

    /**
     * Applies one status effect to the player with optional duration, amplifier and visibility
     * flags.
     */
    private static ToolDefinition createGiveEffectTool() {
        JsonObject declaration = new JsonObject();
        declaration.addProperty("name", "giveEffect");
        declaration.addProperty("description", "Apply a status effect to the player.");
        JsonObject parameters = new JsonObject();
        parameters.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        properties.add("effect", stringProperty("Status effect identifier (e.g., minecraft:speed or speed)."));
        properties.add("durationSeconds", integerProperty("Duration in seconds (default 30)."));
        properties.add("amplifier", integerProperty("Effect amplifier level (0 = level I)."));
        properties.add("showParticles", booleanProperty("Whether effect particles should be visible (default true)."));
        properties.add("showIcon", booleanProperty("Whether the HUD icon should be shown (default true)."));
        parameters.add("properties", properties);
        JsonArray required = new JsonArray();
        required.add("effect");
        parameters.add("required", required);
        declaration.add("parameters", parameters);

        // Privileged and returns succeeded(), so both flags are true.
        return new ToolDefinition(
                "giveEffect",
                declaration,
                true,
                true,
                (environment, args) -> {
                    if (!args.has("effect")) {
                        environment.context().sendMessage(MessageType.ERROR, "Provide an effect name to apply.");
                        return ToolExecutionResult.failed();
                    }
                    String effectId = args.get("effect").getAsString();
                    // Durations are clamped to at least 1 second and default to 30, e.g. -5
                    // becomes 1.
                    int durationSeconds = args.has("durationSeconds") ? Math.max(1, args.get("durationSeconds").getAsInt()) : 30;
                    // Negative amplifiers are raised to 0; no upper bound is applied here.
                    int amplifier = args.has("amplifier") ? Math.max(0, args.get("amplifier").getAsInt()) : 0;
                    // Both visibility flags default to true when absent and are read as JSON
                    // booleans otherwise.
                    boolean showParticles = !args.has("showParticles") || args.get("showParticles").getAsBoolean();
                    boolean showIcon = !args.has("showIcon") || args.get("showIcon").getAsBoolean();

                    environment.context().applyStatusEffect(effectId, durationSeconds, amplifier, showParticles, showIcon);
                    // The player-facing message shows amplifier plus one as the level, e.g.
                    // amplifier 1 reads "level 2", while the log line keeps the raw amplifier.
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

    /**
     * Spawns up to ten copies of an entity at the player or at explicit coordinates.
     */
    private static ToolDefinition createSpawnEntityTool() {
        JsonObject declaration = new JsonObject();
        declaration.addProperty("name", "spawnEntity");
        declaration.addProperty("description", "Spawn an entity at the player's location or specified coordinates.");
        JsonObject parameters = new JsonObject();
        parameters.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        properties.add("entity", stringProperty("Entity identifier (e.g., minecraft:pig or pig)."));
        properties.add("count", integerProperty("Number of entities to spawn (default 1, max 10)."));
        properties.add("x", integerProperty("Optional X coordinate override."));
        properties.add("y", integerProperty("Optional Y coordinate override."));
        properties.add("z", integerProperty("Optional Z coordinate override."));
        parameters.add("properties", properties);
        JsonArray required = new JsonArray();
        required.add("entity");
        parameters.add("required", required);
        declaration.add("parameters", parameters);

        return new ToolDefinition(
                "spawnEntity",
                declaration,
                true,
                true,
                (environment, args) -> {
                    if (!args.has("entity")) {
                        environment.context().sendMessage(MessageType.ERROR, "Provide an entity identifier to spawn.");
                        return ToolExecutionResult.failed();
                    }

                    String entityId = args.get("entity").getAsString();
                    // Count defaults to 1 when absent.
                    int requestedCount = args.has("count") ? args.get("count").getAsInt() : 1;
                    // Zero or negative counts are rejected outright rather than clamped.
                    if (requestedCount <= 0) {
                        environment.context().sendMessage(MessageType.ERROR, "Entity count must be at least 1.");
                        return ToolExecutionResult.failed();
                    }

                    final int MAX_SPAWN = 10;
                    // Counts above the cap are silently reduced, e.g. 25 becomes 10, and the
                    // message reports the reduced number.
                    int clampedCount = Math.min(requestedCount, MAX_SPAWN);

                    // The player's position is used unless all three coordinates are given; a
                    // partial set such as only x and z is ignored.
                    BlockPosition spawnPos = environment.player().position();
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
                    String entity = args.has("entity") ? args.get("entity").getAsString() : "(unknown entity)";
                    // Reports the count as requested, before the executor's clamp.
                    int count = args.has("count") ? args.get("count").getAsInt() : 1;
                    if (hasAll(args, "x", "y", "z")) {
                        return "spawn " + count + "x '" + entity + "' at (" + args.get("x").getAsInt() + ", " + args.get("y").getAsInt() + ", " + args.get("z").getAsInt() + ")";
                    }
                    return "spawn " + count + "x '" + entity + "' near you";
                }
        );
    }

    private static ToolDefinition createNearbyEntitiesTool() {
        // Parameterless scan; the radius and result cap in the executor must stay in step with the
        // numbers in this description.
        JsonObject declaration = parameterlessDeclaration(
                "getNearbyEntities",
                "Scan for nearby entities within 48 blocks and return up to 60 closest with category, distance, and health (if applicable)."
        );
        return new ToolDefinition(
                "getNearbyEntities",
                declaration,
                false,
                false,
                (environment, args) -> {
                    final double RADIUS = 48.0D;
                    final int MAX_RESULTS = 60;

                    // The entities are used in the order the context returns them; the first
                    // MAX_RESULTS of that order are listed.
                    List<EntitySnapshot> found = environment.context().getNearbyEntities(RADIUS);
                    int totalScanned = found.size();

                    int totalHostile = 0;
                    int totalPassive = 0;
                    // Counting runs over every scanned entity, not just the listed ones; any
                    // category other than "hostile", including a null one, counts as passive.
                    for (EntitySnapshot e : found) {
                        if ("hostile".equalsIgnoreCase(e.category())) {
                            totalHostile++;
                        } else {
                            totalPassive++;
                        }
                    }

                    JsonArray entities = new JsonArray();
                    // With 75 entities found, 60 are listed while totalScanned still reports 75.
                    int limit = Math.min(MAX_RESULTS, found.size());
                    for (int i = 0; i < limit; i++) {
                        EntitySnapshot snap = found.get(i);
                        JsonObject node = new JsonObject();
                        node.addProperty("name", snap.name());
                        node.addProperty("category", snap.category());
                        // Distance is rounded to one decimal place with the same helper used for
                        // player health.
                        node.addProperty("distance", round(snap.distance()));
                        // Health is attached only for entities that report it, so the key is
                        // optional per entry.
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
                    result.addProperty("totalpassive", totalPassive);
                    // The log records listed versus scanned counts, e.g. "(60 of 75)".
                    environment.logSystemMessage("Provided nearby entities snapshot (" + limit + " of " + totalScanned + ")");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "scan for nearby entities"
        );
    }

    // =====================
    // Helper Methods
    // =====================

    private static boolean hasAll(JsonObject args, String... keys) {
        // Checks presence only; a present key with a JSON null value still counts.
        for (String key : keys) {
            if (!args.has(key)) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject integerProperty(String description) {
        // Schema node builders share one shape: a type string plus a human description for the
        // model.
        JsonObject node = new JsonObject();
        node.addProperty("type", "integer");
        node.addProperty("description", description);
        return node;
    }

    private static JsonObject stringProperty(String description) {
        JsonObject node = new JsonObject();
        node.addProperty("type", "string");
        node.addProperty("description", description);
        return node;
    }

    private static JsonObject booleanProperty(String description) {
        JsonObject node = new JsonObject();
        node.addProperty("type", "boolean");
        node.addProperty("description", description);
        return node;
    }

    private static JsonObject parameterlessDeclaration(String name, String description) {
        // Declaration with an empty properties object and an empty required array, so the tool is
        // offered as taking no arguments.
        JsonObject declaration = new JsonObject();
        declaration.addProperty("name", name);
        declaration.addProperty("description", description);
        JsonObject parameters = new JsonObject();
        parameters.addProperty("type", "object");
        parameters.add("properties", new JsonObject());
        parameters.add("required", new JsonArray());
        declaration.add("parameters", parameters);
        return declaration;
    }

    private static JsonObject toPositionJson(BlockPosition position) {
        // Flattens a BlockPosition into an object with integer x, y and z keys.
        JsonObject node = new JsonObject();
        node.addProperty("x", position.x());
        node.addProperty("y", position.y());
        node.addProperty("z", position.z());
        return node;
    }

    private static double round(double value) {
        // Rounds half up to one decimal, e.g. 7.34 → 73.4 → 73 → 7.3 and 19.96 → 199.6 → 200 →
        // 20.0.
        return Math.round(value * 10.0D) / 10.0D;
    }

    private static String getOptionalString(JsonObject args, String key) {
        // Returns null for both a missing key and an explicit JSON null, so callers need only one
        // null check.
        if (args.has(key) && !args.get(key).isJsonNull()) {
            return args.get(key).getAsString();
        }
        return null;
    }

    private static String blankToNull(String value) {
        // Turns whitespace-only or empty text into null so Optional.ofNullable yields empty for
        // it.
        return (value == null || value.isBlank()) ? null : value;
    }

    private static String describeTeleport(JsonObject args) {
        // Shows coordinates only when all three are present, using the same rule as the teleport
        // executor.
        if (hasAll(args, "x", "y", "z")) {
            return "teleport you to (" + args.get("x").getAsInt() + ", " +
                    args.get("y").getAsInt() + ", " +
                    args.get("z").getAsInt() + ")";
        }
        return "teleport you";
    }

    private static String describeLocate(JsonObject args) {
        // Applies the same blank filtering as the locate executor so the description names only
        // criteria that will be used.
        String structure = getOptionalString(args, "structureType");
        String biome = getOptionalString(args, "biome");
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
        // Describes the raw type text, defaulting to "clear" only in this phrase, while the
        // executor parses the value through WeatherType.
        String type = getOptionalString(args, "type");
        int duration = args.has("duration") ? args.get("duration").getAsInt() : 6000;
        return "change the weather to '" + (type == null ? "clear" : type) + "' for " + duration + " ticks";
    }

    private static String describeTimeSet(JsonObject args) {
        // Follows the executor's precedence: a non-null preset is described first, otherwise the
        // raw tick value.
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

/*
 * Builds a fixed registry of tool declarations once, when the class loads, and looks them up by
 * name. The static block calls add for each tool, which turns a single-quoted schema string into a
 * parsed parameters object and stores it under the tool's name. forNames then resolves a caller's
 * list of names against that map. Results come back in the caller's order, and names that were
 * never registered are dropped. The returned Decl objects are the map's own instances, so changing
 * their parameters would affect every later lookup.
 */
package com.jay.chatmc.common.ai.byok;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Local tool definitions for the BYOK path: name, description, and JSON-schema parameters per tool,
 * looked up by name.
 */
public final class ByokToolSchemas {
	/** One tool declaration: name + description + JSON-schema parameters. */
	public record Decl(String name, String description, JsonObject parameters) {}

	/**
	 * LinkedHashMap keeps registration order. Because entries are keyed by name, a second add with
	 * the same name would replace the first declaration but keep its original position.
	 */
	private static final Map<String, Decl> SCHEMAS = new LinkedHashMap<>();

	static {
		// Mandatory arguments are marked only through 'required'; teleport needs all three
		// coordinates. locate's "at least one of" rule lives only in its description, so the
		// schema itself accepts an empty object.
		add("teleport", "Teleport the player to absolute block coordinates x, y, z.",
				"{'type':'object','properties':{'x':{'type':'integer'},'y':{'type':'integer'},'z':{'type':'integer'}},'required':['x','y','z']}");
		add("locate", "Find the nearest structure or biome and return its coordinates. Provide at least one of structureType or biome.",
				"{'type':'object','properties':{'structureType':{'type':'string','description':'e.g. village, fortress'},'biome':{'type':'string','description':'e.g. plains, desert'}}}");
		add("timeSet", "Set the world time. Prefer preset; use time only for exact tick values.",
				"{'type':'object','properties':{'preset':{'type':'string','description':'day, noon, sunset, night, midnight, sunrise'},'time':{'type':'integer','description':'Absolute time in ticks'}}}");
		add("weather", "Change the weather. type is clear, rain, or thunder.",
				"{'type':'object','properties':{'type':{'type':'string'},'duration':{'type':'integer','description':'Duration in ticks'}}}");
		add("saveLocation", "Save the player's current position under a name for later recall.",
				"{'type':'object','properties':{'name':{'type':'string'}},'required':['name']}");
		add("removeLocation", "Delete one saved location by name, or pass scope all to clear every saved location.",
				"{'type':'object','properties':{'name':{'type':'string'},'scope':{'type':'string','description':'all removes everything'}}}");
		// Tools that take no arguments still declare an object schema with an empty properties map
		// rather than leaving parameters out.
		add("getPlayerState", "Read the player's current state: health, position, dimension, game mode.",
				"{'type':'object','properties':{}}");
		add("listSavedLocations", "List all of the player's saved locations with coordinates.",
				"{'type':'object','properties':{}}");
		add("getInventorySummary", "Inspect what the player is holding, wearing, and carrying.",
				"{'type':'object','properties':{}}");
		add("getEnvironmentInfo", "Read the current environment: time of day, weather, biome, facing, dimension.",
				"{'type':'object','properties':{}}");
		add("getGameRules", "Read world game rules. Omit rules to get the common set.",
				"{'type':'object','properties':{'rules':{'type':'array','items':{'type':'string'}}}}");
		add("getAgentContext", "Review Nexa's current mode, guardrails, and which privileged tools are available.",
				"{'type':'object','properties':{}}");
		add("giveEffect", "Apply a status effect to the player.",
				"{'type':'object','properties':{'effect':{'type':'string','description':'e.g. speed, night_vision'},'durationSeconds':{'type':'integer'},'amplifier':{'type':'integer'},'showParticles':{'type':'boolean'},'showIcon':{'type':'boolean'}},'required':['effect']}");
		add("spawnEntity", "Spawn entities near the player. Omit x/y/z to spawn at the player.",
				"{'type':'object','properties':{'entity':{'type':'string','description':'e.g. minecraft:cow'},'count':{'type':'integer'},'x':{'type':'integer'},'y':{'type':'integer'},'z':{'type':'integer'}},'required':['entity']}");
		add("getNearbyEntities", "Scan for entities around the player within a radius in blocks.",
				"{'type':'object','properties':{'radius':{'type':'number'}}}");
		add("analyzeScreenshot", "Capture a screenshot of the player's screen and describe what is visible.",
				"{'type':'object','properties':{}}");
	}

	private ByokToolSchemas() {}

	// Schemas are written with single quotes for readability and converted to JSON here.
	private static void add(String name, String description, String parametersJson) {
		// Every single quote becomes a double quote, so schema text must not contain apostrophes.
		// A string that fails to parse, or that is not a JSON object, throws during class
		// initialization and leaves the whole class unusable.
		JsonObject parameters = JsonParser.parseString(parametersJson.replace('\'', '"')).getAsJsonObject();
		SCHEMAS.put(name, new Decl(name, description, parameters));
	}

	/** Resolve the declarations for the given tool names (unknown names are skipped). */
	public static List<Decl> forNames(List<String> names) {
		// A new list is returned on each call, and a null input gives an empty list. A duplicated
		// name yields the same Decl twice, while a null or unknown name finds no entry and is
		// skipped.
		List<Decl> out = new ArrayList<>();
		if (names == null) return out;
		for (String name : names) {
			Decl decl = SCHEMAS.get(name);
			if (decl != null) out.add(decl);
		}
		return out;
	}
}

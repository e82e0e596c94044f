package com.jay.chatmc.common.ai.byok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One-shot migration of the legacy {@code byokProviders} registry into the provider-first
 * {@link ByokConfig}. Unreadable/foreign entries are skipped rather than thrown, and the return value is
 * the number of providers actually carried over.
 *
 * Key conflict rule: for each legacy entry (in map order) whose provider slot has no key yet, fill that
 * slot with that entry's key, model, and (for custom-compatible endpoints) base URL. A provider that
 * already has a key is LEFT ALONE.
 */
public final class ByokMigration {

	private ByokMigration() {}

	/**
	 * @param legacyNode the raw {@code byokProviders} JsonObject from the old {@code chatmc_locations.json}
	 *                   (null / not an object = nothing to migrate)
	 * @return how many legacy providers were filled into the BYOK config (0 when there was nothing to do)
	 */
	public static int migrate(JsonElement legacyNode) {
		if (legacyNode == null || !legacyNode.isJsonObject()) return 0;
		JsonObject map = legacyNode.getAsJsonObject();
		if (map.entrySet().isEmpty()) return 0;

		// Loaded lazily, only once a usable legacy entry is found.
		ByokConfig config = null;
		// Ensures each provider is filled at most once, even when later legacy entries map to the
		// same slot, as several Custom-compatible entries do.
		Set<ByokProvider> filled = EnumSet.noneOf(ByokProvider.class);
		ByokProvider firstTarget = null;
		int migrated = 0;

		for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
			Target target = toTarget(entry.getValue());
			if (target == null || filled.contains(target.provider())) continue;
			// The config is loaded only on the first usable target, which is why it is non-null
			// whenever migrated > 0.
			if (config == null) config = ByokConfig.loadDefault();

			// A slot that already has a key is left alone — only fill slots without one.
			boolean slotHasKey = !config.apiKey(target.provider()).isBlank();
			if (slotHasKey) continue;

			// A slot can count as migrated with only a model or URL, since a blank legacy key is
			// skipped but the entry still counts.
			if (!target.key().isBlank()) config.setApiKey(target.provider(), target.key());
			if (!target.model().isBlank()) config.setModel(target.provider(), target.model());
			if (target.provider() == ByokProvider.CUSTOM && !target.baseUrl().isBlank()) config.setBaseUrl(target.baseUrl());

			filled.add(target.provider()); // first legacy entry for this provider wins
			if (firstTarget == null) firstTarget = target.provider();
			migrated++;
		}

		if (migrated > 0) {
			// The active provider is switched only while it is still PROXY, so a choice the user
			// already made is kept.
			boolean defaultProxy = config.active() == ByokProvider.PROXY;
			if (defaultProxy && firstTarget != null) config.setActive(firstTarget);
			System.out.println("BYOK migration: carried " + migrated
					+ " legacy provider config(s) into chatmc_byok.json and removed them from chatmc_locations.json.");
		}
		return migrated;
	}

	/** A legacy entry's useful fields, already mapped onto a ByokProvider + its key/model/endpoint. */
	private record Target(ByokProvider provider, String key, String model, String baseUrl) {}

	/** Map one legacy {@code byokProviders} entry onto a ByokProvider target, or null to skip it. */
	private static Target toTarget(JsonElement element) {
		if (element == null || !element.isJsonObject()) return null;
		JsonObject legacy = element.getAsJsonObject();
		if (!isTrue(legacy, "enabled")) return null; // disabled legacy entries carry over nothing
		String providerId = text(legacy, "providerId").toLowerCase(Locale.ROOT);
		String key = text(legacy, "apiKey");
		String model = text(legacy, "model");
		String endpoint = text(legacy, "endpoint");
		// The provider id has already been trimmed and lowercased, so the case labels match any
		// casing of the legacy value.
		return switch (providerId) {
			case "google" -> new Target(ByokProvider.GEMINI, key, model, "");
			// Legacy openai/ollama/lmstudio/custom entries all map onto the Custom (OpenAI-compatible) slot.
			case "openai" -> new Target(ByokProvider.CUSTOM, key, model, endpoint.isEmpty() ? "https://api.openai.com/v1" : endpoint);
			case "ollama" -> new Target(ByokProvider.CUSTOM, key, model, endpoint.isEmpty() ? "http://localhost:11434/v1" : endpoint);
			case "lmstudio" -> new Target(ByokProvider.CUSTOM, key, model, endpoint.isEmpty() ? "http://localhost:1234/v1" : endpoint);
			// A custom entry without an endpoint has no URL to fall back to, so it is skipped.
			case "custom" -> endpoint.isEmpty() ? null : new Target(ByokProvider.CUSTOM, key, model, endpoint);
			default -> null;
		};
	}

	private static boolean isTrue(JsonObject obj, String member) {
		// Only a real JSON boolean true counts; strings like "true" are treated as disabled.
		return obj.has(member) && obj.get(member).isJsonPrimitive() && obj.getAsJsonPrimitive(member).isBoolean()
				&& obj.getAsJsonPrimitive(member).getAsBoolean();
	}

	private static String text(JsonObject obj, String member) {
		if (!obj.has(member) || !obj.get(member).isJsonPrimitive()) return "";
		try {
			String v = obj.getAsJsonPrimitive(member).getAsString();
			return v == null ? "" : v.trim();
		} catch (Exception ignored) {
			return "";
		}
	}
}

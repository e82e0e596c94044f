package com.jay.chatmc.common.ai.byok;

import java.util.Locale;

/**
 * The user-selectable AI routes. GEMINI, OLLAMA and GROQ are fixed providers with a hardcoded endpoint,
 * default model, and thinking ladder; {@link #CUSTOM} is the editable slot (any user endpoint).
 * {@link #PROXY} has no direct capabilities of its own.
 */
public enum ByokProvider {
	/**
	 * The order here must match validIds(), which hardcodes the same ids in declaration order.
	 */
	PROXY("proxy", null, null, null, null),
	GEMINI("gemini", "https://generativelanguage.googleapis.com/v1beta", "gemini-3.5-flash-lite",
			new String[]{"minimal", "low", "medium", "high"}, "minimal"),
	OLLAMA("ollama", "https://ollama.com/v1", "gemma4:31b",
			new String[]{"off", "low", "medium", "high", "max"}, "off"),
	GROQ("groq", "https://api.groq.com/openai/v1", "qwen/qwen3.8-27b",
			new String[]{"none", "default", "low", "medium", "high"}, "none"),
	CUSTOM("custom", null, null, null, null);

	private final String id;
	/** The ONE endpoint for this provider, or null for providers that have no fixed endpoint (PROXY/CUSTOM). */
	private final String fixedBaseUrl;
	/** The default model, or null for PROXY/CUSTOM. */
	private final String defaultModel;
	/** The valid thinking ladder (index 0 = lowest effort), or null when the provider has no thinking UI (PROXY/CUSTOM). */
	private final String[] thinkingLevels;
	private final String defaultThinking;

	ByokProvider(String id, String fixedBaseUrl, String defaultModel, String[] thinkingLevels, String defaultThinking) {
		this.id = id;
		this.fixedBaseUrl = fixedBaseUrl;
		this.defaultModel = defaultModel;
		this.thinkingLevels = thinkingLevels;
		this.defaultThinking = defaultThinking;
	}

	public String id() { return id; }
	/** Null for PROXY and CUSTOM. */
	public String fixedBaseUrl() { return fixedBaseUrl; }
	public String defaultModel() { return defaultModel; }
	/** The ladder, or null for providers without thinking UI. */
	public String[] thinkingLevels() { return thinkingLevels == null ? null : thinkingLevels.clone(); }
	public String defaultThinking() { return defaultThinking; }

	/**
	 * True when {@code level} is an acceptable select value for this provider. CUSTOM accepts anything.
	 * PROXY has no ladder, so everything is invalid. Fixed providers require an exact (trimmed,
	 * case-insensitive) member of their ladder.
	 */
	public boolean validThinking(String level) {
		// CUSTOM accepts even null or blank input, because a blank value means the parameter is
		// left out.
		if (this == CUSTOM) return true;
		if (thinkingLevels == null || level == null) return false;
		// Input is trimmed and lowercased before comparison, which works because every ladder
		// entry is already lowercase.
		String v = level.trim().toLowerCase(Locale.ROOT);
		for (String option : thinkingLevels) if (option.equals(v)) return true;
		return false;
	}

	/** Human-facing hint of what thinking values this provider accepts. */
	public String thinkingHint() {
		if (this == CUSTOM) return "any text your endpoint accepts (blank = omit the parameter)";
		return thinkingLevels == null ? "" : String.join(", ", thinkingLevels);
	}

	/** Resolve a provider id; null for anything unrecognized. */
	public static ByokProvider parse(String s) {
		if (s == null) return null;
		String v = s.trim().toLowerCase(Locale.ROOT);
		// Matching uses the lowercase id, not the constant name, so "GEMINI" and " gemini " both
		// parse.
		for (ByokProvider p : values()) if (p.id.equals(v)) return p;
		return null;
	}

	/** The selection ids, in declaration order. */
	public static String validIds() { return "proxy, gemini, ollama, groq, custom"; }
}

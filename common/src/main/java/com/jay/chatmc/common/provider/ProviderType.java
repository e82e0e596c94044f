/*
 * Each constant bundles a stored id, a UI label, a default endpoint and model, three capability
 * flags and a list of suggested models. fromId maps a stored id back to its constant, and the
 * accessors expose the bundled values read-only.
 */
package com.jay.chatmc.common.provider;

/**
 * The AI providers a player can bring their own key for. The order is the order shown in the UI.
 */
public enum ProviderType {
    GOOGLE("google", "Google Gemini", "https://generativelanguage.googleapis.com/v1beta", "gemini-2.5-flash",
            true, true, false, new String[]{"gemini-2.5-flash", "gemini-2.5-flash-lite", "gemini-2.5-pro"}),
    OPENAI("openai", "OpenAI", "https://api.openai.com/v1", "gpt-4o-mini",
            true, true, true, new String[]{"gpt-4o-mini", "gpt-4o", "gpt-4.1-mini", "gpt-4.1"}),
    OLLAMA("ollama", "Ollama", "http://localhost:11434/v1", "llama3.1",
            false, true, true, new String[]{"llama3.1", "qwen2.5", "mistral"}),
    LMSTUDIO("lmstudio", "LM Studio", "http://localhost:1234/v1", "local-model",
            false, true, true, new String[0]),
    /**
     * CUSTOM has a null default model and an empty model list, so getDefaultModel returns null for
     * it.
     */
    CUSTOM("custom", "Custom (OpenAI-compatible)", "http://localhost:8080/v1", null,
            false, false, true, new String[0]);

    private final String id;
    private final String displayName;
    private final String defaultEndpoint;
    private final String defaultModel;
    /**
     * True only for GOOGLE and OPENAI.
     */
    private final boolean requiresApiKey;
    /**
     * False only for CUSTOM.
     */
    private final boolean supportsToolCalling;
    /**
     * False only for GOOGLE.
     */
    private final boolean allowCustomEndpoint;
    private final String[] predefinedModels;

    ProviderType(String id, String displayName, String defaultEndpoint, String defaultModel,
                 boolean requiresApiKey, boolean supportsToolCalling, boolean allowCustomEndpoint,
                 String[] predefinedModels) {
        this.id = id;
        this.displayName = displayName;
        this.defaultEndpoint = defaultEndpoint;
        this.defaultModel = defaultModel;
        this.requiresApiKey = requiresApiKey;
        this.supportsToolCalling = supportsToolCalling;
        this.allowCustomEndpoint = allowCustomEndpoint;
        this.predefinedModels = predefinedModels;
    }

    /**
     * @return the provider with this id (case-insensitive), or null for an unknown or null id
     */
    public static ProviderType fromId(String id) {
        if (id == null) {
            return null;
        }
        for (ProviderType type : values()) {
            // The input is trimmed and compared ignoring case, so " OpenAI " resolves to OPENAI.
            if (type.id.equalsIgnoreCase(id.trim())) {
                return type;
            }
        }
        return null;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String defaultEndpoint() {
        return defaultEndpoint;
    }

    public String getDefaultModel() {
        return defaultModel;
    }

    public boolean requiresApiKey() {
        return requiresApiKey;
    }

    public boolean supportsToolCalling() {
        return supportsToolCalling;
    }

    public boolean allowCustomEndpoint() {
        return allowCustomEndpoint;
    }

    public String[] getPredefinedModels() {
        // A copy, so callers cannot change the array shared by every use of the constant.
        return predefinedModels.clone();
    }
}

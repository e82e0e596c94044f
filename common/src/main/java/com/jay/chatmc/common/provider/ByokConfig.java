package com.jay.chatmc.common.provider;

import com.google.gson.annotations.Expose;

/**
 * Stores Bring Your Own Key (BYOK) configuration for AI providers.
 * This class is serialized to JSON for persistence.
 * 
 * <p>Security note: API keys are stored in the config file in plain text.</p>
 */
public final class ByokConfig {
    
    /** Whether BYOK mode is enabled. */
    @Expose
    private boolean enabled = false;
    
    /** The provider identifier (e.g., "google", "openai", "ollama"). */
    @Expose
    private String providerId = null;
    
    /** The API key for the selected provider. */
    @Expose
    private String apiKey = null;
    
    /** Custom endpoint override. If null, uses provider's default endpoint. */
    @Expose
    private String endpoint = null;
    
    /** The model to use. If null, uses provider's default model. */
    @Expose
    private String model = null;
    
    /** Whether tools/function calling is enabled. Some simpler models may not support it. */
    @Expose
    private boolean toolsEnabled = true;
    
    // ==================== Getters and Setters ====================
    
    /**
     * @return true if BYOK mode is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * @param enabled Whether to enable BYOK mode
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * @return The provider ID string (e.g., "google", "openai")
     */
    public String providerId() {
        return providerId;
    }
    
    /**
     * @param providerId The provider ID to use
     */
    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }
    
    /**
     * @return The provider type, or null if not set
     */
    public ProviderType providerType() {
        return ProviderType.fromId(providerId);
    }
    
    /**
     * @return The API key, or null if not set
     */
    public String apiKey() {
        return apiKey;
    }
    
    /**
     * @param apiKey The API key to use
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    
    /**
     * @return The custom endpoint, or null to use the provider's default
     */
    public String endpoint() {
        return endpoint;
    }
    
    /**
     * @param endpoint Custom endpoint URL, or null/empty/"default" to use provider default
     */
    public void setEndpoint(String endpoint) {
        if (endpoint == null || endpoint.isBlank() || "default".equalsIgnoreCase(endpoint.trim())) {
            this.endpoint = null;
        } else {
            this.endpoint = endpoint.trim();
        }
    }
    
    /**
     * @return The effective endpoint (custom or provider default)
     */
    public String getEffectiveEndpoint() {
        // Fields can be filled without going through setEndpoint, for example by Gson reflection
        // when loading. So a blank endpoint is still treated as unset here.
        if (endpoint != null && !endpoint.isBlank()) {
            return endpoint;
        }
        ProviderType type = providerType();
        return type != null ? type.defaultEndpoint() : null;
    }
    
    /**
     * @return The model name, or null to use the provider's default
     */
    public String model() {
        return model;
    }
    
    /**
     * @param model Custom model name, or null/empty to use provider default
     */
    public void setModel(String model) {
        // Unlike setEndpoint, this stores the value as given. Blank strings are kept and only
        // treated as unset when read.
        this.model = model;
    }
    
    /**
     * @return The effective model (custom or provider default)
     */
    public String getEffectiveModel() {
        if (model != null && !model.isBlank()) {
            return model;
        }
        ProviderType type = providerType();
        return type != null ? type.getDefaultModel() : null;
    }
    
    /**
     * @return true if tools/function calling should be used
     */
    public boolean isToolsEnabled() {
        return toolsEnabled;
    }
    
    /**
     * @param toolsEnabled Whether tools should be enabled
     */
    public void setToolsEnabled(boolean toolsEnabled) {
        this.toolsEnabled = toolsEnabled;
    }
    
    // ==================== Validation ====================
    
    /**
     * Validation result containing the status and any error messages.
     */
    public record ValidationResult(boolean isValid, boolean isDisabled, String errorMessage) {
        public static ValidationResult valid() {
            return new ValidationResult(true, false, null);
        }
        
        public static ValidationResult disabled() {
            // A disabled config has isValid false and isDisabled true. Callers can tell it apart
            // from a real error, which has isDisabled false.
            return new ValidationResult(false, true, "BYOK mode is disabled.");
        }
        
        public static ValidationResult error(String message) {
            return new ValidationResult(false, false, message);
        }
    }
    
    /**
     * Validates the BYOK configuration.
     * @return ValidationResult indicating success or the specific error
     */
    public ValidationResult validate() {
        // Checks run in a fixed order and only the first failure is reported. Disabled is checked
        // first, so a disabled config never reports missing fields.
        if (!enabled) {
            return ValidationResult.disabled();
        }
        
        ProviderType type = providerType();
        if (type == null) {
            return ValidationResult.error("Provider not selected. Use /nex-byok provider <google|openai|ollama|lmstudio|custom>");
        }
        
        if (type.requiresApiKey() && (apiKey == null || apiKey.isBlank())) {
            return ValidationResult.error("API key required for " + type.displayName() + ". Use /nex-byok apikey <key>");
        }
        
        // Only CUSTOM requires an explicit endpoint. The other types fall back to their
        // defaultEndpoint.
        if (type == ProviderType.CUSTOM) {
            if (endpoint == null || endpoint.isBlank()) {
                return ValidationResult.error("Custom provider requires an endpoint. Use /nex-byok endpoint <url>");
            }
        }
        
        // The model must be set explicitly. The provider default used by getEffectiveModel does
        // not satisfy this check.
        if (model == null || model.isBlank()) {
            return ValidationResult.error("Model not selected. Use /nex-byok model <model_name>");
        }
        
        return ValidationResult.valid();
    }
    
    /**
     * Checks if the configuration is complete and valid.
     * @return true if BYOK is enabled and properly configured
     */
    public boolean isReady() {
        // This is false for a disabled config as well as an invalid one.
        return validate().isValid();
    }
    
    /**
     * Resets the configuration to defaults.
     */
    public void reset() {
        this.enabled = false;
        this.providerId = null;
        this.apiKey = null;
        this.endpoint = null;
        this.model = null;
        this.toolsEnabled = true;
    }
    
    /**
     * Creates a copy of this configuration.
     * @return A new ByokConfig with the same values
     */
    public ByokConfig copy() {
        // Every field is a primitive or an immutable String, so the copy shares no mutable state
        // with this object.
        ByokConfig copy = new ByokConfig();
        copy.enabled = this.enabled;
        copy.providerId = this.providerId;
        copy.apiKey = this.apiKey;
        copy.endpoint = this.endpoint;
        copy.model = this.model;
        copy.toolsEnabled = this.toolsEnabled;
        return copy;
    }
}

/*
 * Applies chat commands to the per-world saved data: bring-your-own-key provider settings, the
 * assistant's custom name and personality, agent modes and agent limits. Each command reads the
 * caller's UUID and WorldLocationData from the PlatformCommandContext, checks its preconditions,
 * changes the data, saves it with persistWorldData, and replies through sendMessage. When a change
 * affects how the assistant talks, the command clears chat history through NexaService. The BYOK
 * setters expect a fixed order: BYOK is enabled first, then a provider is chosen, and only then
 * the key, endpoint, model or tool switch. Loading the tool schema cache and testing a connection
 * run on the AiClient executor, and their replies go back through runOnMainThread.
 */
package com.jay.chatmc.common.core;

import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.data.AgentLimitConfig;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.logging.NexaLogger;
import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.common.model.MessageType;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Handles BYOK configuration, custom AI settings, and agent mode configuration.
 * <p>
 * This class is responsible for:
 * <ul>
 *   <li>BYOK (Bring Your Own Key) provider configuration</li>
 *   <li>Custom AI name and personality settings</li>
 *   <li>Agent mode management</li>
 *   <li>Agent limit configuration</li>
 * </ul>
 */
public final class NexaConfigManager {

    private final NexaLogger logger;
    /**
     * Supplies the HTTP client and executor for background work, and runs the connection test for
     * a ByokConfig.
     */
    private final AiClient aiClient;
    /**
     * Used to clear one player's chat history or every history, and to log system messages about
     * mode changes.
     */
    private final NexaService nexaService;

    /**
     * Creates a new NexaConfigManager.
     *
     * @param logger       the platform logger
     * @param aiClient     the AI client for network operations
     * @param nexaService  the nexa service (for clearing chat history)
     */
    public NexaConfigManager(NexaLogger logger, AiClient aiClient, NexaService nexaService) {
        this.logger = logger;
        this.aiClient = aiClient;
        this.nexaService = nexaService;
    }

    // ==================== BYOK Configuration ====================

    /**
     * Shows the current BYOK status and configuration.
     */
    public void showByokStatus(PlatformCommandContext context) {
        UUID playerId = context.playerContext().playerUuid();
        WorldLocationData data = context.worldData();
        com.jay.chatmc.common.provider.ByokConfig config = data.getByokConfig(playerId);

        // A missing config and a disabled config give the same reply, so nothing else about a
        // half-finished setup is shown until BYOK is enabled.
        if (config == null || !config.isEnabled()) {
            context.sendMessage(MessageType.SUCCESS, "BYOK mode: disabled (using default Nexa services)");
            return;
        }

        StringBuilder msg = new StringBuilder("BYOK mode: enabled");

        com.jay.chatmc.common.provider.ProviderType provider = config.providerType();
        // A stored provider id that does not map to a ProviderType gives a null here, so the
        // report shows only "not configured" for the provider. Validation below still runs.
        if (provider != null) {
            msg.append("\n  Provider: ").append(provider.displayName());
            msg.append("\n  Endpoint: ").append(config.getEffectiveEndpoint());
            msg.append("\n  Model: ").append(config.getEffectiveModel());
            msg.append("\n  Tools: ").append(config.isToolsEnabled() ? "enabled" : "disabled");
            if (provider.supportsToolCalling()) {
                msg.append(" (provider supports tools)");
            } else {
                msg.append(" (provider may not support tools)");
            }
            if (provider.requiresApiKey()) {
                // Reports only whether a non-empty key is present, never the key itself. Providers
                // that need no key skip this line entirely.
                msg.append("\n  API Key: ").append(config.apiKey() != null && !config.apiKey().isEmpty() ? "set" : "not set");
            }
        } else {
            msg.append("\n  Provider: not configured");
        }

        // Runs whether or not the provider resolved, so the last line of the report always says
        // whether the config is complete.
        com.jay.chatmc.common.provider.ByokConfig.ValidationResult validation = config.validate();
        if (!validation.isValid()) {
            msg.append("\n  ⚠ Configuration incomplete: ").append(validation.errorMessage());
        } else {
            msg.append("\n  ✓ Configuration valid");
        }

        context.sendMessage(MessageType.SUCCESS, msg.toString());
    }

    /**
     * Toggles BYOK mode on or off.
     */
    public void toggleByok(PlatformCommandContext context, boolean enable) {
        UUID playerId = context.playerContext().playerUuid();
        WorldLocationData data = context.worldData();

        // The flag is saved before the reply. The history clear at the end runs on both enable and
        // disable, even when the value was already the same.
        data.setByokEnabled(playerId, enable);
        context.persistWorldData();

        if (enable) {
            context.sendMessage(MessageType.SUCCESS, "BYOK mode enabled. Configure provider with /nex-byok provider <name>");

            // Initialize tool schema cache if needed
            if (!com.jay.chatmc.common.provider.ToolSchemaCache.isInitialized()) {
                // Schema loading uses the AiClient executor so the HTTP fetch stays off the
                // calling thread. Each outcome is reported back to the player via runOnMainThread.
                CompletableFuture.runAsync(() -> {
                    try {
                        com.jay.chatmc.common.provider.ToolSchemaCache.initialize(logger, aiClient.httpClient());
                        context.runOnMainThread(() ->
                            context.sendMessage(MessageType.SUCCESS, "Tool schemas loaded from proxy."));
                    } catch (Exception e) {
                        // On failure the warning is logged and the player is told, but BYOK stays
                        // enabled. A later enable runs the load again because the cache still
                        // reports it is not initialized.
                        logger.warn("Failed to initialize tool schema cache", e);
                        context.runOnMainThread(() ->
                            context.sendMessage(MessageType.ERROR, "Warning: Could not load tool schemas. Tools may not work in BYOK mode."));
                    }
                }, aiClient.executor());
            }
        } else {
            context.sendMessage(MessageType.SUCCESS, "BYOK mode disabled. Using default Nexa services.");
        }

        // Clear chat history when switching modes
        nexaService.clearChatHistory(context);
    }

    /**
     * Sets the BYOK provider.
     */
    public void setByokProvider(PlatformCommandContext context, String providerId) {
        UUID playerId = context.playerContext().playerUuid();
        WorldLocationData data = context.worldData();

        // The same guard opens every BYOK setter except reset. Nothing is stored while the
        // player's BYOK mode is off.
        if (!data.isByokEnabled(playerId)) {
            context.sendMessage(MessageType.ERROR, "Enable BYOK mode first with: /nex-byok toggle enable");
            return;
        }

        // fromId returns null for an id it does not know. The error then lists every ProviderType
        // as "id (display name)", each followed by a comma.
        com.jay.chatmc.common.provider.ProviderType provider =
            com.jay.chatmc.common.provider.ProviderType.fromId(providerId);
        if (provider == null) {
            StringBuilder msg = new StringBuilder("Unknown provider: ").append(providerId);
            msg.append("\nAvailable providers: ");
            for (com.jay.chatmc.common.provider.ProviderType p : com.jay.chatmc.common.provider.ProviderType.values()) {
                msg.append(p.id()).append(" (").append(p.displayName()).append("), ");
            }
            context.sendMessage(MessageType.ERROR, msg.toString());
            return;
        }

        // Choosing a provider is the step that makes providerId non-null, which the key, endpoint,
        // model and tools setters check for.
        data.setByokProvider(playerId, provider);
        context.persistWorldData();

        context.sendMessage(MessageType.SUCCESS, "BYOK provider set to: " + provider.displayName());

        // The follow-up hint depends on the provider. Providers that need a key are asked for one.
        // Otherwise, providers that allow a custom endpoint are shown their default. Providers
        // that allow neither get no hint.
        if (provider.requiresApiKey()) {
            context.sendMessage(MessageType.SUCCESS, "Next: Set API key with /nex-byok apikey <your_key>");
        } else if (provider.allowCustomEndpoint()) {
            context.sendMessage(MessageType.SUCCESS,
                "Using default endpoint: " + provider.defaultEndpoint() +
                "\nChange with /nex-byok endpoint <url> if needed.");
        }

        nexaService.clearChatHistory(context);
    }

    /**
     * Sets the BYOK API key.
     */
    public void setByokApiKey(PlatformCommandContext context, String apiKey) {
        UUID playerId = context.playerContext().playerUuid();
        WorldLocationData data = context.worldData();

        if (!data.isByokEnabled(playerId)) {
            context.sendMessage(MessageType.ERROR, "Enable BYOK mode first with: /nex-byok toggle enable");
            return;
        }

        com.jay.chatmc.common.provider.ByokConfig config = data.getByokConfig(playerId);
        // A missing config or provider id means no provider was chosen yet. The order matters
        // because the checks below read capabilities from the provider.
        if (config == null || config.providerId() == null) {
            context.sendMessage(MessageType.ERROR, "Set a provider first with: /nex-byok provider <name>");
            return;
        }

        com.jay.chatmc.common.provider.ProviderType provider = config.providerType();
        // A key is refused only when the provider is known and needs none. If the stored id no
        // longer resolves, the key is accepted.
        if (provider != null && !provider.requiresApiKey()) {
            context.sendMessage(MessageType.ERROR, provider.displayName() + " doesn't require an API key (local provider).");
            return;
        }

        data.setByokApiKey(playerId, apiKey);
        context.persistWorldData();

        context.sendMessage(MessageType.SUCCESS, "API key set. Use /nex-byok test to verify connection.");

        nexaService.clearChatHistory(context);
    }

    /**
     * Sets a custom endpoint for BYOK mode.
     */
    public void setByokEndpoint(PlatformCommandContext context, String endpoint) {
        UUID playerId = context.playerContext().playerUuid();
        WorldLocationData data = context.worldData();

        if (!data.isByokEnabled(playerId)) {
            context.sendMessage(MessageType.ERROR, "Enable BYOK mode first with: /nex-byok toggle enable");
            return;
        }

        com.jay.chatmc.common.provider.ByokConfig config = data.getByokConfig(playerId);
        if (config == null || config.providerId() == null) {
            context.sendMessage(MessageType.ERROR, "Set a provider first with: /nex-byok provider <name>");
            return;
        }

        com.jay.chatmc.common.provider.ProviderType provider = config.providerType();
        // "default" in any letter case is let through even for fixed-endpoint providers, because
        // it only resets the endpoint and does not customize it.
        if (provider != null && !provider.allowCustomEndpoint() && !"default".equalsIgnoreCase(endpoint)) {
            context.sendMessage(MessageType.ERROR, provider.displayName() + " uses a fixed endpoint. Cannot customize.");
            return;
        }

        // "default" becomes null, meaning no custom endpoint is stored. For example, "Default"
        // stores null and the reply shows provider.defaultEndpoint(), while any other string is
        // stored exactly as typed.
        String effectiveEndpoint = "default".equalsIgnoreCase(endpoint) ? null : endpoint;
        data.setByokEndpoint(playerId, effectiveEndpoint);
        context.persistWorldData();

        if (effectiveEndpoint == null) {
            context.sendMessage(MessageType.SUCCESS, "Endpoint reset to default: " +
                (provider != null ? provider.defaultEndpoint() : "unknown"));
        } else {
            context.sendMessage(MessageType.SUCCESS, "Custom endpoint set to: " + effectiveEndpoint);
        }

        nexaService.clearChatHistory(context);
    }

    /**
     * Sets the model for BYOK mode.
     */
    public void setByokModel(PlatformCommandContext context, String model) {
        UUID playerId = context.playerContext().playerUuid();
        WorldLocationData data = context.worldData();

        if (!data.isByokEnabled(playerId)) {
            context.sendMessage(MessageType.ERROR, "Enable BYOK mode first with: /nex-byok toggle enable");
            return;
        }

        com.jay.chatmc.common.provider.ByokConfig config = data.getByokConfig(playerId);
        if (config == null || config.providerId() == null) {
            context.sendMessage(MessageType.ERROR, "Set a provider first with: /nex-byok provider <name>");
            return;
        }

        com.jay.chatmc.common.provider.ProviderType provider = config.providerType();
        if (provider != null) {
            // Only providers with a non-empty predefined list are checked. The match is exact and
            // case-sensitive (List.contains). An unlisted name only triggers a note, sent as
            // SUCCESS, and is still saved.
            String[] predefinedModels = provider.getPredefinedModels();
            if (predefinedModels.length > 0) {
                boolean isPredefined = Arrays.asList(predefinedModels).contains(model);
                if (!isPredefined) {
                    StringBuilder msg = new StringBuilder("Note: '").append(model).append("' is not a predefined model for ")
                        .append(provider.displayName()).append(".\nPredefined models: ");
                    for (String m : predefinedModels) {
                        msg.append(m).append(", ");
                    }
                    msg.append("\nUsing custom model anyway.");
                    context.sendMessage(MessageType.SUCCESS, msg.toString());
                }
            }
        }

        data.setByokModel(playerId, model);
        context.persistWorldData();

        context.sendMessage(MessageType.SUCCESS, "Model set to: " + model);

        nexaService.clearChatHistory(context);
    }

    /**
     * Enables or disables tool calling for BYOK mode.
     */
    public void setByokToolsEnabled(PlatformCommandContext context, boolean enabled) {
        UUID playerId = context.playerContext().playerUuid();
        WorldLocationData data = context.worldData();

        if (!data.isByokEnabled(playerId)) {
            context.sendMessage(MessageType.ERROR, "Enable BYOK mode first with: /nex-byok toggle enable");
            return;
        }

        com.jay.chatmc.common.provider.ByokConfig config = data.getByokConfig(playerId);
        if (config == null || config.providerId() == null) {
            context.sendMessage(MessageType.ERROR, "Set a provider first with: /nex-byok provider <name>");
            return;
        }

        com.jay.chatmc.common.provider.ProviderType provider = config.providerType();
        // Warnings appear only when the choice conflicts with the provider's tool-calling support.
        // In every case the requested value is saved anyway.
        if (provider != null && provider.supportsToolCalling() && !enabled) {
            context.sendMessage(MessageType.SUCCESS,
                "Warning: " + provider.displayName() + " supports tool calling. Disabling tools will limit functionality.");
        } else if (provider != null && !provider.supportsToolCalling() && enabled) {
            context.sendMessage(MessageType.SUCCESS,
                "Warning: " + provider.displayName() + " may not fully support tool calling. Some tools may not work.");
        }

        data.setByokToolsEnabled(playerId, enabled);
        context.persistWorldData();

        context.sendMessage(MessageType.SUCCESS, "Tools " + (enabled ? "enabled" : "disabled") + " for BYOK mode.");

        nexaService.clearChatHistory(context);
    }

    /**
     * Tests the BYOK connection.
     */
    public void testByokConnection(PlatformCommandContext context) {
        UUID playerId = context.playerContext().playerUuid();
        WorldLocationData data = context.worldData();

        if (!data.isByokEnabled(playerId)) {
            context.sendMessage(MessageType.ERROR, "Enable BYOK mode first with: /nex-byok toggle enable");
            return;
        }

        // The config is read before validation, and the same object is later handed to the
        // background test. The test uses the settings as they were at this moment.
        com.jay.chatmc.common.provider.ByokConfig config = data.getByokConfig(playerId);

        // This check must pass before the providerType() call below. A failed check reports
        // validation's own error and stops without any network call.
        com.jay.chatmc.common.provider.ByokConfig.ValidationResult validation = data.validateByokConfig(playerId);
        if (!validation.isValid()) {
            context.sendMessage(MessageType.ERROR, "Configuration incomplete: " + validation.errorMessage());
            return;
        }

        context.sendMessage(MessageType.SUCCESS, "Testing connection to " + config.providerType().displayName() + "...");

        // testByokConfig returns null on success and an error description otherwise. The result is
        // reported on the main thread through runOnMainThread.
        CompletableFuture.runAsync(() -> {
            String error = aiClient.testByokConfig(config);
            context.runOnMainThread(() -> {
                if (error == null) {
                    context.sendMessage(MessageType.SUCCESS, "✓ Connection successful! BYOK is ready to use.");
                } else {
                    context.sendMessage(MessageType.ERROR, "✗ Connection failed: " + error);
                }
            });
        }, aiClient.executor());
    }

    /**
     * Resets the BYOK configuration.
     */
    public void resetByokConfig(PlatformCommandContext context) {
        UUID playerId = context.playerContext().playerUuid();
        WorldLocationData data = context.worldData();

        // No BYOK-enabled check here, so a reset works even when the mode is already off. The
        // reply states the mode is now disabled.
        data.resetByokConfig(playerId);
        context.persistWorldData();

        context.sendMessage(MessageType.SUCCESS, "BYOK configuration reset. Mode disabled.");

        nexaService.clearChatHistory(context);
    }

    /**
     * Lists available BYOK providers.
     */
    public void listByokProviders(PlatformCommandContext context) {
        // Reads only the ProviderType values, so it works whether or not BYOK is enabled.
        // Providers that need no key are labelled local.
        StringBuilder msg = new StringBuilder("Available BYOK providers:\n");
        for (com.jay.chatmc.common.provider.ProviderType p : com.jay.chatmc.common.provider.ProviderType.values()) {
            msg.append("  • ").append(p.id()).append(" - ").append(p.displayName());
            if (p.requiresApiKey()) {
                msg.append(" (requires API key)");
            } else {
                msg.append(" (local)");
            }
            if (!p.supportsToolCalling()) {
                msg.append(" [limited tool support]");
            }
            msg.append("\n");
        }
        context.sendMessage(MessageType.SUCCESS, msg.toString());
    }

    /**
     * Lists available models for the current BYOK provider.
     */
    public void listByokModels(PlatformCommandContext context) {
        UUID playerId = context.playerContext().playerUuid();
        WorldLocationData data = context.worldData();

        if (!data.isByokEnabled(playerId)) {
            context.sendMessage(MessageType.ERROR, "Enable BYOK mode first with: /nex-byok toggle enable");
            return;
        }

        com.jay.chatmc.common.provider.ByokConfig config = data.getByokConfig(playerId);
        if (config == null || config.providerId() == null) {
            context.sendMessage(MessageType.ERROR, "Set a provider first with: /nex-byok provider <name>");
            return;
        }

        com.jay.chatmc.common.provider.ProviderType provider = config.providerType();
        // A provider id can be stored yet no longer resolve to a ProviderType. That case is
        // reported separately from "no provider chosen".
        if (provider == null) {
            context.sendMessage(MessageType.ERROR, "Unknown provider configured.");
            return;
        }

        String[] models = provider.getPredefinedModels();
        // An empty predefined list means the provider accepts any model name, matching the
        // free-form path in setByokModel.
        if (models.length == 0) {
            context.sendMessage(MessageType.SUCCESS, provider.displayName() + " uses custom models. Set any model name with: /nex-byok model <name>");
            return;
        }

        StringBuilder msg = new StringBuilder("Available models for ").append(provider.displayName()).append(":\n");
        for (String m : models) {
            msg.append("  • ").append(m).append("\n");
        }
        msg.append("Use: /nex-byok model <name>");
        context.sendMessage(MessageType.SUCCESS, msg.toString());
    }

    // ==================== Custom AI Configuration ====================

    /**
     * Sets a custom AI name.
     */
    public void setCustomAiName(PlatformCommandContext context, String name) {
        WorldLocationData data = context.worldData();
        String oldName = data.customAiName();

        // These checks only send messages. The raw name is passed on unchanged. The reply then
        // shows data.customAiName() as read back after storing. For example, "Big Friendly Helper
        // Bot" (4 words) gets the word warning, and a long name can get both warnings.
        if (name != null && !name.isBlank()) {
            String trimmed = name.trim();
            String[] words = trimmed.split("\\s+");
            if (words.length > 3) {
                context.sendMessage(MessageType.ERROR, "AI name cannot exceed 3 words. Truncating to first 3 words.");
            }
            if (trimmed.length() > 30) {
                context.sendMessage(MessageType.ERROR, "AI name cannot exceed 30 characters. Truncating.");
            }
        }

        // A null or blank name is passed straight through to the data object.
        data.setCustomAiName(name);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Custom AI name set to: " + data.customAiName());

        // History is cleared only when the stored name actually changed. Setting the same name
        // again keeps the conversation.
        if (!oldName.equals(data.customAiName())) {
            nexaService.clearChatHistory(context);
        }
    }

    /**
     * Sets a custom personality prompt.
     * @return true if the prompt was set successfully, false if it exceeds the length limit
     */
    public boolean setCustomPersonalityPrompt(PlatformCommandContext context, String prompt) {
        // The 1000-character limit is checked before anything is read or stored. A 1001-character
        // prompt returns false and leaves the saved prompt unchanged.
        if (prompt != null && prompt.length() > 1000) {
            context.sendMessage(MessageType.ERROR,
                "Personality prompt cannot exceed 1000 characters. Current length: " + prompt.length());
            return false;
        }

        WorldLocationData data = context.worldData();
        String oldPrompt = data.customPersonalityPrompt();

        data.setCustomPersonalityPrompt(prompt);
        context.persistWorldData();

        // A null or blank prompt is reported as cleared, so the default personality applies.
        if (prompt != null && !prompt.isBlank()) {
            context.sendMessage(MessageType.SUCCESS,
                "Custom personality prompt updated (" + prompt.length() + " chars).");
        } else {
            context.sendMessage(MessageType.SUCCESS,
                "Custom personality prompt cleared. Using default.");
        }

        // Compares the old and new stored values, so re-sending the same prompt keeps the history.
        if (!oldPrompt.equals(data.customPersonalityPrompt())) {
            nexaService.clearChatHistory(context);
        }
        return true;
    }

    /**
     * Resets custom AI settings to defaults.
     */
    public void resetCustomSettings(PlatformCommandContext context) {
        WorldLocationData data = context.worldData();
        String oldName = data.customAiName();
        String oldPrompt = data.customPersonalityPrompt();

        // Both the name and the prompt are captured first. The history is cleared if either one
        // differs after the reset.
        data.resetCustomSettings();
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS,
            "Custom settings reset to defaults (name: Nexa, prompt: default).");

        if (!oldName.equals(data.customAiName()) || !oldPrompt.equals(data.customPersonalityPrompt())) {
            nexaService.clearChatHistory(context);
        }
    }

    /**
     * Shows current custom AI settings.
     */
    public void showCustomSettings(PlatformCommandContext context) {
        WorldLocationData data = context.worldData();
        String name = data.customAiName();
        String prompt = data.customPersonalityPrompt();

        StringBuilder msg = new StringBuilder("Custom AI settings: Name=").append(name);
        // Only the prompt's length is shown, never its text. A null or blank prompt is shown as
        // default.
        if (prompt != null && !prompt.isBlank()) {
            msg.append(", Personality=").append(prompt.length()).append(" chars");
        } else {
            msg.append(", Personality=default");
        }
        context.sendMessage(MessageType.SUCCESS, msg.toString());
    }

    // ==================== Agent Mode Configuration ====================

    /**
     * Shows the current agent mode.
     */
    public void showAgentMode(PlatformCommandContext context) {
        WorldLocationData data = context.worldData();
        UUID playerId = context.playerContext().playerUuid();
        // Three views of the mode: the server default, the effective mode after resolving, and the
        // optional personal override. For example, the reply reads "Nexa agent mode: A (server
        // default: B, personal override: A)." or ends with "using server default".
        AgentMode serverMode = data.serverAgentMode();
        AgentMode effective = data.resolveAgentMode(playerId);
        Optional<AgentMode> override = data.playerAgentMode(playerId);

        StringBuilder msg = new StringBuilder("Nexa agent mode: ").append(effective.displayName())
            .append(" (server default: ").append(serverMode.displayName());
        override.ifPresentOrElse(
            mode -> msg.append(", personal override: ").append(mode.displayName()),
            () -> msg.append(", using server default"));
        msg.append(").");

        context.sendMessage(MessageType.SUCCESS, msg.toString());
    }

    /**
     * Sets the player's personal agent mode.
     */
    public void setPlayerAgentMode(PlatformCommandContext context, AgentMode mode) {
        WorldLocationData data = context.worldData();
        UUID playerId = context.playerContext().playerUuid();
        // The effective mode is compared before and after the change, not the stored override.
        // Setting an override equal to the mode already in effect keeps the chat history.
        AgentMode before = data.resolveAgentMode(playerId);

        data.setPlayerAgentMode(playerId, mode);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Personal Nexa mode set to " + mode.displayName() + ".");

        AgentMode after = data.resolveAgentMode(playerId);
        if (after != before) {
            nexaService.clearChatHistory(context);
        }

        // The system message is logged even when the effective mode did not change.
        nexaService.logSystemMessage(playerId, "Player set personal mode to " + mode.displayName());
    }

    /**
     * Clears the player's personal agent mode override.
     */
    public void clearPlayerAgentMode(PlatformCommandContext context) {
        WorldLocationData data = context.worldData();
        UUID playerId = context.playerContext().playerUuid();
        // Clearing the override changes the effective mode only if the override differed from the
        // server default. The history is cleared only in that case.
        AgentMode before = data.resolveAgentMode(playerId);

        data.clearPlayerAgentMode(playerId);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Personal Nexa mode cleared. Using server default.");

        AgentMode after = data.resolveAgentMode(playerId);
        if (after != before) {
            nexaService.clearChatHistory(context);
        }

        nexaService.logSystemMessage(playerId, "Player cleared personal agent mode override.");
    }

    /**
     * Sets the server default agent mode (operators only).
     */
    public void setServerAgentMode(PlatformCommandContext context, AgentMode mode) {
        // Only callers with command privileges may change the server-wide default. Everyone else
        // gets an error and nothing is stored.
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change the server Nexa mode.");
            return;
        }

        WorldLocationData data = context.worldData();
        AgentMode beforeServerMode = data.serverAgentMode();

        data.setServerAgentMode(mode);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Server Nexa mode set to " + mode.displayName() + ".");

        // The server default changes the effective mode of every player who has no override, so
        // every chat history is cleared rather than just the caller's.
        if (mode != beforeServerMode) {
            nexaService.clearAllChatHistories();
        }
    }

    // ==================== Agent Limits Configuration ====================

    /**
     * Shows the agent limits.
     */
    public void showAgentLimits(PlatformCommandContext context) {
        // Only the request limit and the cooldown are shown. The reply notes that the cooldown
        // applies only in Ask-before-act mode.
        AgentLimitConfig limits = context.worldData().agentLimits();
        context.sendMessage(MessageType.SUCCESS, "Nexa limits → Max requests per prompt: " +
            limits.maxRequestsPerPrompt() + ", Cooldown (Ask-before-act only): " +
            limits.globalCooldownSeconds() + "s.");
    }

    /**
     * Updates max tool calls setting (disabled).
     */
    public void updateMaxTools(PlatformCommandContext context, int tools) {
        // After the privilege check this always replies with an error. The argument is never
        // stored.
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change Nexa guardrails.");
            return;
        }
        context.sendMessage(MessageType.ERROR, "Tool limits are disabled.");
    }

    /**
     * Updates max run seconds setting (disabled).
     */
    public void updateMaxRunSeconds(PlatformCommandContext context, int seconds) {
        // As with tool limits, operators also get only an error, and nothing is saved.
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change Nexa guardrails.");
            return;
        }
        context.sendMessage(MessageType.ERROR, "Runtime limits are disabled.");
    }

    /**
     * Updates global tool cooldown.
     */
    public void updateGlobalCooldown(PlatformCommandContext context, int seconds) {
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change Nexa guardrails.");
            return;
        }

        AgentLimitConfig limits = context.worldData().agentLimits();
        // The AgentLimitConfig returned by agentLimits is changed in place and then saved. The
        // reply reads the value back after the setter, so it shows whatever the config holds.
        limits.setGlobalCooldownSeconds(seconds);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS,
            "Set global tool cooldown to " + limits.globalCooldownSeconds() + "s.");
    }

    /**
     * Updates max requests per prompt.
     */
    public void updateMaxRequests(PlatformCommandContext context, int value) {
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change Nexa guardrails.");
            return;
        }

        AgentLimitConfig limits = context.worldData().agentLimits();
        // Same pattern as the cooldown: the value is changed in place on the world's limits,
        // saved, and then read back for the reply.
        limits.setMaxRequestsPerPrompt(value);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS,
            "Set max API requests per prompt to " + limits.maxRequestsPerPrompt() + ".");
    }
}

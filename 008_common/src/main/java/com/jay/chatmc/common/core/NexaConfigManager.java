/*
 * Handles commands that read or change Nexa settings: the custom AI name and personality prompt,
 * the server and per-player agent mode, the agent limits, and the BYOK provider settings.
 * World-level setters change the WorldLocationData taken from the command context, call
 * persistWorldData, and then report to the sender. When a change alters what the AI is given, they
 * clear chat history through NexaService after persisting. Operator-only commands check
 * hasCommandPrivileges first and return after an error message without changing anything. BYOK
 * settings are changed on the ByokConfig owned by NexaService, and each successful BYOK command,
 * as well as the status view, ends by sending the current BYOK state to the client as a packet.
 */
package com.jay.chatmc.common.core;

import com.jay.chatmc.common.ai.byok.ByokConfig;
import com.jay.chatmc.common.ai.byok.ByokProvider;
import com.jay.chatmc.common.data.AgentLimitConfig;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.logging.NexaLogger;
import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.common.model.MessageType;

import java.util.Optional;
import java.util.UUID;

/**
 * Keeps no state of its own beyond its two collaborators, so each command reads the current world
 * data fresh from the context it is given.
 */
public final class NexaConfigManager {
    private final NexaLogger logger;
    /**
     * Used to clear chat histories, write system log entries and reach the shared BYOK
     * configuration.
     */
    private final NexaService nexaService;

    public NexaConfigManager(NexaLogger logger, NexaService nexaService) {
        this.logger = logger;
        this.nexaService = nexaService;
    }

    /**
     * A null or blank name is stored as given. Any other name is trimmed only for the checks: an
     * error message is sent for each limit it exceeds, more than 3 words or more than 30
     * characters, and the argument is then stored as passed. Chat history is cleared only when the
     * stored name differs from the one before the call.
     */
    public void setCustomAiName(PlatformCommandContext context, String name) {
        WorldLocationData data = context.worldData();
        String oldName = data.customAiName();
        if (name == null || name.isBlank()) {
            data.setCustomAiName(name);
        } else {
            String trimmed = name.trim();
            // Warn when the name has more than 3 words
            String[] words = trimmed.split("\\s+");
            if (words.length > 3) {
                context.sendMessage(MessageType.ERROR, "AI name cannot exceed 3 words. Truncating to first 3 words.");
            }
            // Warn when the name is longer than 30 characters
            if (trimmed.length() > 30) {
                context.sendMessage(MessageType.ERROR, "AI name cannot exceed 30 characters. Truncating.");
            }
            data.setCustomAiName(name);
        }
        context.persistWorldData();
        // Echoes the value read back from the world data rather than the argument, so the message
        // shows what was actually stored.
        context.sendMessage(MessageType.SUCCESS, "Custom AI name set to: " + data.customAiName());
        // Clear chat history if the name changed (context changed)
        if (!oldName.equals(data.customAiName())) {
            nexaService.clearChatHistory(context);
        }
    }

    /**
     * Returns false, changing nothing, when the prompt is longer than 1000 characters; 1000
     * characters is accepted and 1001 is rejected. A null or blank prompt passes the check, is
     * stored as given, and is reported as a return to the default. Returns true after any stored
     * value, whether or not history was cleared.
     */
    public boolean setCustomPersonalityPrompt(PlatformCommandContext context, String prompt) {
        if (prompt != null && prompt.length() > 1000) {
            context.sendMessage(MessageType.ERROR, "Personality prompt cannot exceed 1000 characters. Current length: " + prompt.length());
            return false;
        }
        WorldLocationData data = context.worldData();
        String oldPrompt = data.customPersonalityPrompt();
        data.setCustomPersonalityPrompt(prompt);
        context.persistWorldData();
        if (prompt == null || prompt.isBlank()) {
            context.sendMessage(MessageType.SUCCESS, "Custom personality prompt cleared. Using default.");
        } else {
            context.sendMessage(MessageType.SUCCESS, "Custom personality prompt updated (" + prompt.length() + " chars).");
        }
        // Clear chat history if the prompt changed (context changed)
        if (!oldPrompt.equals(data.customPersonalityPrompt())) {
            nexaService.clearChatHistory(context);
        }
        return true;
    }

    /**
     * Takes both the name and the prompt before resetting so that history is cleared if either of
     * them actually changed. If neither changes, the conversation is kept.
     */
    public void resetCustomSettings(PlatformCommandContext context) {
        WorldLocationData data = context.worldData();
        String oldName = data.customAiName();
        String oldPrompt = data.customPersonalityPrompt();
        data.resetCustomSettings();
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Custom settings reset to defaults (name: Nexa, prompt: default).");
        // Clear chat history if name or prompt changed (context changed)
        if (!oldName.equals(data.customAiName()) || !oldPrompt.equals(data.customPersonalityPrompt())) {
            nexaService.clearChatHistory(context);
        }
    }

    /**
     * Reports only the prompt's length, never its text, and shows "default" for a null or blank
     * prompt.
     */
    public void showCustomSettings(PlatformCommandContext context) {
        WorldLocationData data = context.worldData();
        String name = data.customAiName();
        String prompt = data.customPersonalityPrompt();
        StringBuilder msg = new StringBuilder("Custom AI settings: ");
        msg.append("Name=").append(name);
        if (prompt == null || prompt.isBlank()) {
            msg.append(", Personality=default");
        } else {
            msg.append(", Personality=").append(prompt.length()).append(" chars");
        }
        context.sendMessage(MessageType.SUCCESS, msg.toString());
    }

    /**
     * Shows the effective mode from resolveAgentMode beside the server default, then either the
     * player's own override or a note that none is set. For example: "Nexa agent mode: A (server
     * default: B, personal override: A)."
     */
    public void showAgentMode(PlatformCommandContext context) {
        WorldLocationData data = context.worldData();
        UUID playerId = context.playerContext().playerUuid();
        AgentMode serverMode = data.serverAgentMode();
        AgentMode effective = data.resolveAgentMode(playerId);
        Optional<AgentMode> override = data.playerAgentMode(playerId);
        StringBuilder msg = new StringBuilder("Nexa agent mode: ")
                .append(effective.displayName())
                .append(" (server default: ")
                .append(serverMode.displayName());
        override.ifPresentOrElse(mode ->
                        msg.append(", personal override: ").append(mode.displayName()),
                () -> msg.append(", using server default"));
        msg.append(").");
        context.sendMessage(MessageType.SUCCESS, msg.toString());
    }

    /**
     * Resolves the player's mode before and after storing the override, and clears history only
     * when the resolved mode differs. The enum values are compared by identity. The system log
     * entry is written whether or not the mode changed.
     */
    public void setPlayerAgentMode(PlatformCommandContext context, AgentMode mode) {
        WorldLocationData data = context.worldData();
        UUID playerId = context.playerContext().playerUuid();
        AgentMode before = data.resolveAgentMode(playerId);
        data.setPlayerAgentMode(playerId, mode);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Personal Nexa mode set to " + mode.displayName() + ".");
        AgentMode after = data.resolveAgentMode(playerId);
        if (after != before) {
            nexaService.clearChatHistory(context);
        }
        nexaService.logSystemMessage(playerId, "Player set personal mode to " + mode.displayName());
    }

    /**
     * Uses the same before/after check as setPlayerAgentMode, so removing an override keeps the
     * history when the resolved mode stays the same. The log entry is always written.
     */
    public void clearPlayerAgentMode(PlatformCommandContext context) {
        WorldLocationData data = context.worldData();
        UUID playerId = context.playerContext().playerUuid();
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
     * Operator-only. When the server default actually changes, every player's history is cleared,
     * not just the caller's, because clearAllChatHistories is used here.
     */
    public void setServerAgentMode(PlatformCommandContext context, AgentMode mode) {
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change the server Nexa mode.");
            return;
        }
        WorldLocationData data = context.worldData();
        AgentMode beforeServerMode = data.serverAgentMode();
        data.setServerAgentMode(mode);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Server Nexa mode set to " + mode.displayName() + ".");
        // Clear all chat histories if server mode changed
        if (mode != beforeServerMode) {
            nexaService.clearAllChatHistories(context);
        }
    }

    /**
     * Read-only and open to any sender. The cooldown label in the message ties the cooldown to the
     * Ask-before-act mode.
     */
    public void showAgentLimits(PlatformCommandContext context) {
        AgentLimitConfig limits = context.worldData().agentLimits();
        context.sendMessage(MessageType.SUCCESS, "Nexa limits → Max requests per prompt: "
                + limits.maxRequestsPerPrompt()
                + ", Cooldown (Ask-before-act only): "
                + limits.globalCooldownSeconds() + "s.");
    }

    /**
     * Operator-only. The message reads the value back from AgentLimitConfig instead of echoing the
     * argument, so it reports whatever the setter kept.
     */
    public void updateGlobalCooldown(PlatformCommandContext context, int seconds) {
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change Nexa guardrails.");
            return;
        }
        AgentLimitConfig limits = context.worldData().agentLimits();
        limits.setGlobalCooldownSeconds(seconds);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Set global tool cooldown to " + limits.globalCooldownSeconds() + "s.");
    }

    /**
     * Operator-only, and follows the same order as updateGlobalCooldown: set, persist, then report
     * the value read back.
     */
    public void updateMaxRequests(PlatformCommandContext context, int value) {
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change Nexa guardrails.");
            return;
        }
        AgentLimitConfig limits = context.worldData().agentLimits();
        limits.setMaxRequestsPerPrompt(value);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Set max API requests per prompt to "
                + limits.maxRequestsPerPrompt() + ".");
    }

    // ------------------------------------------------------------------
    // BYOK provider config commands (operators only; keys shown masked)
    // ------------------------------------------------------------------

    private ByokConfig byok() {
        // BYOK settings live on a NexaService field rather than in world data, so none of the BYOK
        // commands call persistWorldData.
        return nexaService.byokConfig;
    }

    /**
     * Open to any sender, with keys shown only through maskedKey. The message lists the active
     * provider, then one segment for each provider except PROXY showing its model, thinking level
     * and key. CUSTOM also shows its base URL and whether it uses the chat or responses mode.
     * Empty values print as "unset" or "omit".
     */
    public void showByokStatus(PlatformCommandContext context) {
        ByokConfig config = byok();
        ByokProvider active = config.active();
        StringBuilder msg = new StringBuilder("BYOK provider: ").append(active.id());
        // A non-proxy provider can be selected while isActive is false. The note tells the
        // operator which fields are still missing.
        if (!config.isActive() && active != ByokProvider.PROXY) {
            msg.append(" (incomplete: set the missing key/model/base URL to activate; using proxy for now)");
        }
        for (ByokProvider provider : ByokProvider.values()) {
            if (provider == ByokProvider.PROXY) {
                continue;
            }
            msg.append(" | ").append(provider.id())
                    .append(": model=").append(config.model(provider).isEmpty() ? "unset" : config.model(provider))
                    .append(", thinking=").append(config.thinking(provider).isEmpty() ? "omit" : config.thinking(provider))
                    .append(", key=").append(config.maskedKey(provider));
            if (provider == ByokProvider.CUSTOM) {
                msg.append(", baseUrl=").append(config.baseUrl(provider).isEmpty() ? "unset" : config.baseUrl(provider))
                        .append(", mode=").append(config.customResponsesMode() ? "responses" : "chat");
            }
        }
        context.sendMessage(MessageType.SUCCESS, msg.toString());
        pushByokState(context);
    }

    /**
     * Sends the BYOK state as JSON through sendPacketOnly, so the client gets it as a packet
     * rather than as a chat line.
     */
    private void pushByokState(PlatformCommandContext context) {
        context.sendPacketOnly(MessageType.BYOK_STATE, byok().toSyncJson());
    }

    /**
     * Unlike the key, model and thinking commands, this one accepts PROXY. An unknown id makes
     * parse return null, and the valid ids are listed instead.
     */
    public void setByokProvider(PlatformCommandContext context, String providerId) {
        if (!requireByokAdmin(context)) {
            return;
        }
        ByokProvider provider = ByokProvider.parse(providerId);
        if (provider == null) {
            context.sendMessage(MessageType.ERROR, "Unknown BYOK provider. Use: " + ByokProvider.validIds());
            return;
        }
        byok().setActive(provider);
        context.sendMessage(MessageType.SUCCESS, "BYOK provider set to " + provider.id()
                + (provider != ByokProvider.PROXY && !byok().isActive() ? " (incomplete config; proxy still in use until key/model are set)" : "."));
        pushByokState(context);
    }

    public void setByokKey(PlatformCommandContext context, String providerId, String key) {
        if (!requireByokAdmin(context)) {
            return;
        }
        // requireKeyedProvider has already sent its own error when the provider is invalid. The
        // usage hint below is therefore sent only for a valid provider with a missing key, so the
        // sender never gets two errors.
        ByokProvider provider = requireKeyedProvider(context, providerId);
        if (provider == null || key == null || key.isBlank()) {
            if (provider != null) {
                context.sendMessage(MessageType.ERROR, "Usage: nex-config byok key <" + provider.id() + "> <api-key>");
            }
            return;
        }
        byok().setApiKey(provider, key);
        context.sendMessage(MessageType.SUCCESS, "BYOK key saved for " + provider.id()
                + " (" + byok().maskedKey(provider) + ").");
        pushByokState(context);
    }

    public void clearByokKey(PlatformCommandContext context, String providerId) {
        if (!requireByokAdmin(context)) {
            return;
        }
        ByokProvider provider = requireKeyedProvider(context, providerId);
        if (provider == null) {
            return;
        }
        // Clears by storing an empty string rather than null.
        byok().setApiKey(provider, "");
        // If the cleared provider was the active one, the active provider switches to PROXY so
        // that it is not left pointing at a provider with no key.
        if (byok().active() == provider) {
            byok().setActive(ByokProvider.PROXY);
            context.sendMessage(MessageType.SUCCESS, "BYOK key cleared for " + provider.id() + ". Fell back to proxy.");
        } else {
            context.sendMessage(MessageType.SUCCESS, "BYOK key cleared for " + provider.id() + ".");
        }
        pushByokState(context);
    }

    public void setByokModel(PlatformCommandContext context, String providerId, String model) {
        if (!requireByokAdmin(context)) {
            return;
        }
        // Rejects a null or blank model with a usage hint, using the same single-error pattern as
        // setByokKey.
        ByokProvider provider = requireKeyedProvider(context, providerId);
        if (provider == null || model == null || model.isBlank()) {
            if (provider != null) {
                context.sendMessage(MessageType.ERROR, "Usage: nex-config byok model <" + provider.id() + "> <model-id>");
            }
            return;
        }
        byok().setModel(provider, model);
        context.sendMessage(MessageType.SUCCESS, "BYOK model for " + provider.id() + " set to " + byok().model(provider) + ".");
        pushByokState(context);
    }

    public void setByokThinking(PlatformCommandContext context, String providerId, String level) {
        if (!requireByokAdmin(context)) {
            return;
        }
        ByokProvider provider = requireKeyedProvider(context, providerId);
        if (provider == null) {
            return;
        }
        // Null becomes empty, and surrounding whitespace is trimmed before validation.
        String cleaned = level == null ? "" : level.trim();
        // Removes one pair of enclosing double quotes: an input of "high" in quotes becomes high,
        // and a bare pair of quotes becomes empty. The length check stops a lone quote character
        // from counting as both the opening and the closing quote.
        if (cleaned.length() >= 2 && cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);
        }
        // setThinking returns false when it rejects the level, and the provider's own hint lists
        // the accepted values. An accepted empty level is reported as "omit".
        if (!byok().setThinking(provider, cleaned)) {
            context.sendMessage(MessageType.ERROR, "Unknown thinking level for " + provider.id()
                    + ". Use: " + provider.thinkingHint());
            return;
        }
        String effective = byok().thinking(provider);
        context.sendMessage(MessageType.SUCCESS, "BYOK thinking for " + provider.id() + " set to "
                + (effective.isEmpty() ? "omit (parameter not sent)" : effective) + ".");
        pushByokState(context);
    }

    /**
     * Only the CUSTOM provider has a base URL here, which is why the confirmation reads it back
     * through baseUrl(CUSTOM).
     */
    public void setByokBaseUrl(PlatformCommandContext context, String baseUrl) {
        if (!requireByokAdmin(context)) {
            return;
        }
        if (baseUrl == null || baseUrl.isBlank()) {
            context.sendMessage(MessageType.ERROR, "Usage: nex-config byok baseurl <https://...>");
            return;
        }
        byok().setBaseUrl(baseUrl);
        context.sendMessage(MessageType.SUCCESS, "BYOK custom base URL set to " + byok().baseUrl(ByokProvider.CUSTOM) + ".");
        pushByokState(context);
    }

    public void setByokMode(PlatformCommandContext context, String mode) {
        if (!requireByokAdmin(context)) {
            return;
        }
        // setCustomMode returns false for any value it does not accept. The confirmation reads the
        // stored flag back to name the mode.
        if (!byok().setCustomMode(mode)) {
            context.sendMessage(MessageType.ERROR, "Unknown custom mode. Use: chat, responses.");
            return;
        }
        context.sendMessage(MessageType.SUCCESS, "BYOK custom mode set to "
                + (byok().customResponsesMode() ? "responses" : "chat") + ".");
        pushByokState(context);
    }

    /**
     * Sends the error itself, so callers only need to return when this gives false.
     */
    private boolean requireByokAdmin(PlatformCommandContext context) {
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change BYOK settings.");
            return false;
        }
        return true;
    }

    /**
     * Returns null after sending an error both for an unknown id and for PROXY, since PROXY has no
     * key, model or thinking settings. Callers just return on null.
     */
    private ByokProvider requireKeyedProvider(PlatformCommandContext context, String providerId) {
        ByokProvider provider = ByokProvider.parse(providerId);
        if (provider != null && provider != ByokProvider.PROXY) {
            return provider;
        }
        context.sendMessage(MessageType.ERROR, "BYOK provider must be one of: gemini, ollama, groq, custom.");
        return null;
    }

}

/*
 * Agent modes, each with a config key for storage and a display name for players. fromConfigKey
 * reads stored keys and never returns null, falling back to ASK_BEFORE_ACT. parse reads typed
 * input, accepting short aliases, and returns null for anything it does not know.
 */
package com.jay.chatmc.common.model;

import java.util.Locale;

public enum AgentMode {
    ASK_BEFORE_ACT("ask-before-act", "Ask-before-act"),
    AUTONOMOUS("autonomous", "Autonomous");

    private final String configKey;
    private final String displayName;

    AgentMode(String configKey, String displayName) {
        this.configKey = configKey;
        this.displayName = displayName;
    }

    public String configKey() {
        return configKey;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Matching ignores case, so "AUTONOMOUS" and "autonomous" both give AUTONOMOUS.
     */
    public static AgentMode fromConfigKey(String key) {
        if (key == null || key.isEmpty()) {
            return ASK_BEFORE_ACT;
        }
        for (AgentMode mode : values()) {
            if (mode.configKey.equalsIgnoreCase(key)) {
                return mode;
            }
        }
        return ASK_BEFORE_ACT;
    }

    public static AgentMode parse(String input) {
        if (input == null) {
            return null;
        }
        // Lower-cased with the root locale, so "AUTO" maps to AUTONOMOUS whatever the system
        // locale.
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "ask", "ask-before-act", "askbeforeact" -> ASK_BEFORE_ACT;
            case "auto", "autonomous" -> AUTONOMOUS;
            default -> null;
        };
    }
}

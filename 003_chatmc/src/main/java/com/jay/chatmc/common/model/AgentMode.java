/*
 * Lists the two agent modes, each with a config key for storage and a display name, and maps
 * stored keys back case-insensitively, so null, empty or unknown keys yield ASK_BEFORE_ACT.
 */
package com.jay.chatmc.common.model;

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
}

/*
 * Holds the agent's cooldown in seconds and its cap on requests per prompt, keeping both in range
 * on every read and write.
 */
package com.jay.chatmc.common.data;

import com.google.gson.annotations.Expose;

public final class AgentLimitConfig {
    @Expose
    private int globalCooldownSeconds = 15;

    @Expose
    private int maxRequestsPerPrompt = 10;

    /**
     * Clamped on read as well because Gson can load a negative value straight into the field,
     * bypassing the setter.
     */
    public int globalCooldownSeconds() {
        return Math.max(0, globalCooldownSeconds);
    }

    public void setGlobalCooldownSeconds(int seconds) {
        this.globalCooldownSeconds = Math.max(0, seconds);
    }

    /**
     * Always returns a value from 1 to 15; for example, a stored 20 reads as 15 and a stored 0
     * reads as 1.
     */
    public int maxRequestsPerPrompt() {
        if (this.maxRequestsPerPrompt < 1) {
            return 1;
        }
        if (this.maxRequestsPerPrompt > 15) {
            return 15;
        }
        return this.maxRequestsPerPrompt;
    }

    public void setMaxRequestsPerPrompt(int value) {
        if (value < 1) {
            value = 1;
        }
        if (value > 15) {
            value = 15;
        }
        this.maxRequestsPerPrompt = value;
    }
}

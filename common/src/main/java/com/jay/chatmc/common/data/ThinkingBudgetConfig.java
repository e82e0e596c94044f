/*
 * Holds thinking settings that are read from JSON through Gson's @Expose handling and adjusted
 * through setters. Both setters and getters clamp the values, because Gson writes fields directly
 * and bypasses the setters.
 */
package com.jay.chatmc.common.data;

import com.google.gson.annotations.Expose;

/**
 * Controls whether the model's internal "thinking" is enabled and how many tokens
 * it may spend. Longer prompts get the larger analytical budget.
 */
public final class ThinkingBudgetConfig {
    @Expose
    private boolean enableThinking = true;

    @Expose
    private int planningBudgetTokens = 768;

    @Expose
    private int analyticalBudgetTokens = 1024;

    @Expose
    private int longMessageTriggerCharacters = 160;

    @Expose
    private boolean includeThoughtSummaries = false;

    public boolean enabled() {
        // Thinking counts as off when both budgets are zero, even if the flag is true.
        return enableThinking && (planningBudgetTokens > 0 || analyticalBudgetTokens > 0);
    }

    public boolean includeThoughtSummaries() {
        return includeThoughtSummaries;
    }

    public int planningBudgetTokens() {
        return clampBudget(planningBudgetTokens);
    }

    public int analyticalBudgetTokens() {
        return clampBudget(analyticalBudgetTokens);
    }

    public int longMessageTriggerCharacters() {
        // Sets a floor of 80 characters; for example, a stored 50 is reported as 80.
        return Math.max(80, longMessageTriggerCharacters);
    }

    public void setEnableThinking(boolean enableThinking) {
        this.enableThinking = enableThinking;
    }

    public void setPlanningBudgetTokens(int planningBudgetTokens) {
        this.planningBudgetTokens = clampBudget(planningBudgetTokens);
    }

    public void setAnalyticalBudgetTokens(int analyticalBudgetTokens) {
        this.analyticalBudgetTokens = clampBudget(analyticalBudgetTokens);
    }

    public void setLongMessageTriggerCharacters(int longMessageTriggerCharacters) {
        this.longMessageTriggerCharacters = Math.max(80, longMessageTriggerCharacters);
    }

    public void setIncludeThoughtSummaries(boolean includeThoughtSummaries) {
        this.includeThoughtSummaries = includeThoughtSummaries;
    }

    /**
     * Keeps thinking budgets within the range 0 to 24,576 tokens.
     */
    private int clampBudget(int tokens) {
        if (tokens <= 0) {
            return 0;
        }
        return Math.min(tokens, 24_576);
    }
}

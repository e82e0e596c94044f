/*
 * Holds one proposed tool call: the tool name, its JSON arguments, a readable description, a
 * preview and its creation time. It expires 30 seconds after creation and carries a one-way flag
 * that marks its prompt as flushed.
 */
package com.jay.chatmc.common.core;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.model.ActionPreview;

final class PendingAction {
    private final String toolName;
    private final JsonObject args;
    private final String humanReadable;
    private final long createdAtMillis;
    private final ActionPreview preview;
    private boolean promptFlushed;

    public PendingAction(String toolName, JsonObject args, String humanReadable, long createdAtMillis, ActionPreview preview) {
        this.toolName = toolName;
        this.args = args;
        this.humanReadable = humanReadable;
        this.createdAtMillis = createdAtMillis;
        this.preview = preview;
    }

    public String toolName() { return toolName; }

    public JsonObject args() { return args; }

    public String humanReadable() { return humanReadable; }

    public long createdAtMillis() { return createdAtMillis; }

    public ActionPreview preview() { return preview; }

    /**
     * Uses wall-clock time. An action created at 1,000 ms counts as expired only once now passes
     * 31,000 ms, so exactly 30 seconds old is not yet expired.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - createdAtMillis > 30_000L;
    }

    public boolean promptFlushed() { return promptFlushed; }

    public void markPromptFlushed() {
        this.promptFlushed = true;
    }
}

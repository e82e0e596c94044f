/*
 * Holds one tool call awaiting the player's approval: the tool name, its JSON arguments, a
 * readable description, a preview and the creation time, which alone decides expiry. isExpired is
 * true only once strictly more than 30,000 ms have passed, so created at 1,000 it is still live at
 * 31,000 and expired at 31,001; createdAtMillis must come from System.currentTimeMillis or an
 * equal epoch clock.
 */
package com.jay.chatmc.common.core;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.model.ActionPreview;

/**
 * Action that still requires approval for a player; expires after 30 seconds.
 */
 final class PendingAction {
    private final String toolName;
    private final JsonObject args;
    private final String humanReadable;
    private final long createdAtMillis;
    private final ActionPreview preview;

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

    public boolean isExpired() {
        return System.currentTimeMillis() - createdAtMillis > 30000;
    }
}

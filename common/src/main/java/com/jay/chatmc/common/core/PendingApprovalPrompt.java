/*
 * Immutable record of an approval prompt shown to a player, carrying the same preview, queue
 * position and timeout in seconds that PlatformCommandContext.sendActionPreview takes, plus a
 * fallback text message; NexaStateManager keeps these in a per-player list.
 */
package com.jay.chatmc.common.core;

import com.jay.chatmc.common.model.ActionPreview;

/**
 * Approval prompt pending for a player.
 */
 final class PendingApprovalPrompt {
    private final String fallbackMessage;
    private final ActionPreview preview;
    private final int queuePosition;
    private final int timeoutSeconds;

    public PendingApprovalPrompt(String fallbackMessage, ActionPreview preview, int queuePosition, int timeoutSeconds) {
        this.fallbackMessage = fallbackMessage;
        this.preview = preview;
        this.queuePosition = queuePosition;
        this.timeoutSeconds = timeoutSeconds;
    }

    public String fallbackMessage() { return fallbackMessage; }
    public ActionPreview preview() { return preview; }
    public int queuePosition() { return queuePosition; }
    public int timeoutSeconds() { return timeoutSeconds; }
}

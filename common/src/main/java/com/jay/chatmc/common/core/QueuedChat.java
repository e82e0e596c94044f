/*
 * Immutable record of a chat message waiting to be handled, with the command context to reply
 * through, the player name and the epoch time it was queued; NexaStateManager stores at most one
 * per player.
 */
package com.jay.chatmc.common.core;

/**
 * A chat message queued for a player.
 */
 final class QueuedChat {
    private final PlatformCommandContext context;
    private final String message;
    private final String playerName;
    private final long queuedAtMillis;

    public QueuedChat(PlatformCommandContext context, String message, String playerName, long queuedAtMillis) {
        this.context = context;
        this.message = message;
        this.playerName = playerName;
        this.queuedAtMillis = queuedAtMillis;
    }

    public PlatformCommandContext context() { return context; }
    public String message() { return message; }
    public String playerName() { return playerName; }
    public long queuedAtMillis() { return queuedAtMillis; }
}

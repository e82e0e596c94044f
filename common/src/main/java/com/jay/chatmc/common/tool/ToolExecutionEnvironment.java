package com.jay.chatmc.common.tool;

import com.jay.chatmc.common.core.PlatformCommandContext;
import com.jay.chatmc.common.model.NexaPlayerContext;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * What a tool sees while it runs: the player's platform context and a log the player is shown.
 */
public record ToolExecutionEnvironment(PlatformCommandContext context, UUID playerId, Consumer<String> systemLog) {

    /**
     * Reads through the context on every call; nothing about the player is cached in this record.
     */
    public NexaPlayerContext player() {
        return context.playerContext();
    }

    public void logSystemMessage(String message) {
        systemLog.accept(message);
    }
}

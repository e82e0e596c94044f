package com.jay.chatmc.common.tool;

import com.google.gson.JsonObject;

/**
 * Runs one tool call with the model's arguments.
 */
@FunctionalInterface
public interface ToolExecutor {
    /**
     * A tool may report failure either with a failed result or by throwing.
     */
    ToolExecutionResult execute(ToolExecutionEnvironment environment, JsonObject args) throws Exception;
}

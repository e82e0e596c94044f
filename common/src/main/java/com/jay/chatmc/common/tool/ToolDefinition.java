/*
 * Describes one callable tool: its name, whether it is privileged, whether it triggers a cooldown,
 * whether it must run on the main thread, the executor that performs it, and a formatter that
 * turns JSON arguments into a short preview. The five-argument constructor delegates to the
 * six-argument one with runOnMainThread set to true. describe() shields callers from formatter
 * failures by always falling back to the tool name.
 */
package com.jay.chatmc.common.tool;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.function.Function;

public final class ToolDefinition {
    private final String name;
    private final boolean privileged;
    private final boolean appliesCooldown;
    private final boolean runOnMainThread;
    private final ToolExecutor executor;
    private final Function<JsonObject, String> previewFormatter;

    public ToolDefinition(
            String name,
            boolean privileged,
            boolean appliesCooldown,
            ToolExecutor executor,
            Function<JsonObject, String> previewFormatter) {
        // Tools touch world state, so they run on the server's main thread unless they say otherwise.
        this(name, privileged, appliesCooldown, true, executor, previewFormatter);
    }

    public ToolDefinition(
            String name,
            boolean privileged,
            boolean appliesCooldown,
            boolean runOnMainThread,
            ToolExecutor executor,
            Function<JsonObject, String> previewFormatter) {
        // Name and executor are required and fail fast with NullPointerException; the formatter is
        // optional.
        this.name = Objects.requireNonNull(name, "name");
        this.privileged = privileged;
        this.appliesCooldown = appliesCooldown;
        this.runOnMainThread = runOnMainThread;
        this.executor = Objects.requireNonNull(executor, "executor");
        Function<JsonObject, String> formatter = previewFormatter;
        if (formatter == null) {
            // A missing formatter is replaced by one that ignores the arguments and returns the
            // tool name.
            formatter = args -> name;
        }
        this.previewFormatter = formatter;
    }

    public String name() {
        return name;
    }

    public boolean runOnMainThread() {
        return runOnMainThread;
    }

    public boolean isPrivileged() {
        return privileged;
    }

    public boolean appliesCooldown() {
        return appliesCooldown;
    }

    public ToolExecutor executor() {
        return executor;
    }

    /**
     * Null arguments are swapped for an empty object before formatting. A null or blank preview,
     * or any exception thrown by the formatter, yields the tool name instead.
     */
    public String describe(JsonObject args) {
        try {
            String preview = previewFormatter.apply(args == null ? new JsonObject() : args);
            return preview == null || preview.isBlank() ? name : preview;
        } catch (Exception ignored) {
            return name;
        }
    }
}

package com.jay.chatmc.common.tool;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * The screenshot tool: asks the player's client for its current frame and hands the image to the
 * model as the tool's result.
 */
public final class AnalyzeScreenshotTool {
    private AnalyzeScreenshotTool() {
    }

    public static ToolDefinition create() {
        // Not privileged, no cooldown, and off the main thread: it waits for the client's reply,
        // which the server thread itself delivers.
        return new ToolDefinition(
                "analyzeScreenshot",
                false,
                false,
                false,
                (environment, args) -> {
                    String data;
                    try {
                        // This blocks until the client answers. The random id makes each
                        // screenshot request distinct.
                        data = environment.context().requestScreenshotAsync(UUID.randomUUID().toString()).get();
                    } catch (ExecutionException ex) {
                        // The original failure is unwrapped so callers see the real cause. A cause
                        // that is not an Exception keeps the wrapper.
                        throw ex.getCause() instanceof Exception cause ? cause : ex;
                    }
                    // This is non-retryable because asking the same client again would not produce
                    // an image.
                    if (data == null || data.isBlank()) {
                        return ToolExecutionResult.failedNonRetryable("UNAVAILABLE", "No screenshot is available from this client.");
                    }
                    JsonObject inline = new JsonObject();
                    inline.addProperty("mimeType", "image/jpeg");
                    inline.addProperty("data", data);
                    JsonObject result = new JsonObject();
                    result.addProperty("status", "SUCCESS");
                    result.addProperty("message", "Screenshot captured.");
                    // The image goes under its own key, separate from the status and message
                    // fields.
                    result.add("_inlineData", inline);
                    environment.logSystemMessage("Captured a screenshot of the player's screen.");
                    return ToolExecutionResult.succeededNoCooldown(result);
                },
                args -> "Look at your screen"
        );
    }
}

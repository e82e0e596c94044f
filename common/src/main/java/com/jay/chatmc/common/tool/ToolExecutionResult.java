package com.jay.chatmc.common.tool;

import com.google.gson.JsonObject;

/**
 * Represents the result of a single tool execution.
 * Provides both success state and optional data to be fed back to the AI.
 * 
 * <p>
 * Failures can carry an error classification:
 * <ul>
 * <li><b>Retryable errors</b>: errors that may succeed when attempted
 * again</li>
 * <li><b>Non-retryable errors</b>: e.g. permission denied, cooldown active,
 * pending approval</li>
 * </ul>
 * </p>
 */
public record ToolExecutionResult(
        boolean success,
        boolean applyCooldown,
        JsonObject functionResult,
        ErrorContext errorContext) {

    /**
     * 错误上下文，包含错误类型和是否可重试信息
     */
    public record ErrorContext(
            String errorType,
            String errorMessage,
            boolean isRetryable,
            String suggestedFix) {

        /**
         * 创建可重试的错误上下文
         */
        public static ErrorContext retryable(String errorType, String errorMessage, String suggestedFix) {
            return new ErrorContext(errorType, errorMessage, true, suggestedFix);
        }

        /**
         * 创建不可重试的错误上下文
         */
        public static ErrorContext nonRetryable(String errorType, String errorMessage) {
            return new ErrorContext(errorType, errorMessage, false, null);
        }

        /**
         * 创建简单错误上下文（默认可重试）
         */
        public static ErrorContext simple(String errorMessage) {
            // Type is fixed to "ERROR"; such failures count as retryable.
            return new ErrorContext("ERROR", errorMessage, true, null);
        }
    }

    /** Create a successful result that should apply cooldown. */
    public static ToolExecutionResult succeeded() {
        return new ToolExecutionResult(true, true, null, null);
    }

    /** Create a successful result without applying cooldown. */
    public static ToolExecutionResult succeededNoCooldown() {
        return new ToolExecutionResult(true, false, null, null);
    }

    /** Create a successful result with a function result to feed back to AI. */
    public static ToolExecutionResult succeeded(JsonObject functionResult) {
        return new ToolExecutionResult(true, true, functionResult, null);
    }

    /** Create a successful result with data but without cooldown. */
    public static ToolExecutionResult succeededNoCooldown(JsonObject functionResult) {
        return new ToolExecutionResult(true, false, functionResult, null);
    }

    /** Create a failed result (no cooldown applied). */
    public static ToolExecutionResult failed() {
        // Every failed factory sets applyCooldown to false, so a failed tool never starts a
        // cooldown.
        return new ToolExecutionResult(false, false, null, null);
    }

    /** Create a failed result with data to feed back to AI. */
    public static ToolExecutionResult failed(JsonObject functionResult) {
        return new ToolExecutionResult(false, false, functionResult, null);
    }

    /** Create a failed result with error context for retry logic. */
    public static ToolExecutionResult failedWithContext(
            JsonObject functionResult,
            ErrorContext errorContext) {
        return new ToolExecutionResult(false, false, functionResult, errorContext);
    }

    /**
     * Create a retryable failed result whose function result carries the
     * status, message and optional suggested fix.
     */
    public static ToolExecutionResult failedRetryable(
            String errorType,
            String errorMessage,
            String suggestedFix) {
        // The JSON fields mirror the error context so the model sees the same status and message.
        // suggestedFix is omitted when null rather than written as JSON null.
        JsonObject result = new JsonObject();
        result.addProperty("status", errorType);
        result.addProperty("message", errorMessage);
        if (suggestedFix != null) {
            result.addProperty("suggestedFix", suggestedFix);
        }
        return new ToolExecutionResult(
                false,
                false,
                result,
                ErrorContext.retryable(errorType, errorMessage, suggestedFix));
    }

    /**
     * Create a failed result for non-retryable errors.
     */
    public static ToolExecutionResult failedNonRetryable(String errorType, String errorMessage) {
        // Writes no suggestedFix field; nonRetryable always stores a null fix.
        JsonObject result = new JsonObject();
        result.addProperty("status", errorType);
        result.addProperty("message", errorMessage);
        return new ToolExecutionResult(
                false,
                false,
                result,
                ErrorContext.nonRetryable(errorType, errorMessage));
    }

    /**
     * Check if this failure is retryable.
     */
    public boolean isRetryable() {
        // Success is never retryable, even if an error context was attached.
        if (success) {
            return false; // 成功不需要重试
        }
        // An explicit error context overrides any status inside functionResult.
        if (errorContext != null) {
            return errorContext.isRetryable();
        }
        // 如果没有 errorContext，检查 functionResult 中的 status
        if (functionResult == null) {
            return true; // 默认可重试
        }
        // A missing status reads as an empty string, which is retryable. getAsString throws if
        // status is present but is an object or array.
        String status = functionResult.has("status")
                ? functionResult.get("status").getAsString()
                : "";
        // 不可重试的错误类型
        return !status.equalsIgnoreCase("PERMISSION_DENIED")
                && !status.equalsIgnoreCase("COOLDOWN_ACTIVE")
                && !status.equalsIgnoreCase("PENDING_APPROVAL");
    }

    /**
     * Get the error message for logging/display
     */
    public String extractErrorMessage() {
        // Context message wins over the "message" field; a context with a null message falls
        // through to functionResult.
        if (errorContext != null && errorContext.errorMessage() != null) {
            return errorContext.errorMessage();
        }
        if (functionResult != null && functionResult.has("message")
                && !functionResult.get("message").isJsonNull()) {
            return functionResult.get("message").getAsString();
        }
        return "Unknown error";
    }
}

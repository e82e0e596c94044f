package com.jay.chatmc.common.ai;

/**
 * Outcome of a call to the AI proxy.
 *
 * <p>For success, {@code body} holds the raw response body the proxy returned and
 * {@code error} is null. For failure, {@code error} carries the structured
 * error and {@code body} is null. A result with a blank body counts as an error.
 */
public record V6CallResult(String body, AiErrorResponse error) {

    /**
     * A null or blank body still yields a result whose isSuccess() is false.
     */
    public static V6CallResult success(String body) {
        return new V6CallResult(body, null);
    }

    public static V6CallResult failure(AiErrorResponse error) {
        return new V6CallResult(null, error);
    }

    public boolean isSuccess() {
        // Success needs no error and a non-blank body, so success("") reports as an error with a
        // null error field.
        return error == null && body != null && !body.isBlank();
    }

    public boolean isError() {
        return !isSuccess();
    }
}

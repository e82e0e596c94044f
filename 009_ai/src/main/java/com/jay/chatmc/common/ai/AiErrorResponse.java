package com.jay.chatmc.common.ai;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

/**
 * Structured error response from the AI proxy.
 *
 * <p>{@link #httpStatus()} is the HTTP status code of the response.
 * A value of {@code 0} indicates a client-side error (network failure,
 * circuit breaker open) rather than a server response.
 */
public record AiErrorResponse(
        int httpStatus,
        String code,
        String message,
        JsonObject details) {

    // ── Server error codes ──

    public static final String BAD_REQUEST = "BAD_REQUEST";
    public static final String ENDPOINT_NOT_FOUND = "ENDPOINT_NOT_FOUND";
    public static final String INVALID_JSON = "INVALID_JSON";
    public static final String MISSING_FIELDS = "MISSING_FIELDS";

    public static final String UNAUTHORIZED = "UNAUTHORIZED";
    public static final String BAD_SIGNATURE = "BAD_SIGNATURE";
    public static final String REPLAY_DETECTED = "REPLAY_DETECTED";
    public static final String TIMESTAMP_SKEW = "TIMESTAMP_SKEW";

    public static final String RATE_LIMITED = "RATE_LIMITED";
    public static final String NO_API_KEYS = "NO_API_KEYS";

    public static final String UPSTREAM_RATE_LIMITED = "UPSTREAM_RATE_LIMITED";
    public static final String UPSTREAM_PERMISSION_DENIED = "UPSTREAM_PERMISSION_DENIED";
    public static final String UPSTREAM_UNAVAILABLE = "UPSTREAM_UNAVAILABLE";
    public static final String UPSTREAM_EMPTY = "UPSTREAM_EMPTY";
    public static final String UPSTREAM_ERROR = "UPSTREAM_ERROR";

    public static final String STREAM_FAILED = "STREAM_FAILED";
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
    public static final String REFLECTION_UNAVAILABLE = "REFLECTION_UNAVAILABLE";

    // ── Client-side synthesized codes (status = 0) ──

    /** Session could not be found. */
    public static final String SESSION_NOT_FOUND = "SESSION_NOT_FOUND";

    /** Circuit breaker rejected the call before reaching the network. */
    public static final String CIRCUIT_OPEN = "CIRCUIT_OPEN";

    /** Generic network-layer failure. */
    public static final String NETWORK_ERROR = "NETWORK_ERROR";

    /** Request was empty. */
    public static final String EMPTY_REQUEST = "EMPTY_REQUEST";

    /** Unknown code. */
    public static final String UNKNOWN = "UNKNOWN";

    // ── Reverse mapping: HTTP status → code ──

    /**
     * Determines the most specific code for an HTTP status when the
     * response body isn't a parseable structured error.
     */
    public static String mapHttpStatusToCode(int status) {
        // Checks run in order, so specific statuses must stay above the generic >= 500 and >= 400
        // ranges below, or they would never be reached.
        if (status == 429) {
            return RATE_LIMITED;
        }
        // Both 401 and 403 collapse to UNAUTHORIZED; the finer signature, replay and skew codes
        // come only from a parsed body.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                || status == HttpURLConnection.HTTP_FORBIDDEN) {
            return UNAUTHORIZED;
        }
        if (status == 503) {
            return UPSTREAM_UNAVAILABLE;
        }
        if (status == 502 || status == 504) {
            // Bad gateway / gateway timeout: treat as upstream issue.
            return UPSTREAM_UNAVAILABLE;
        }
        if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
            return BAD_REQUEST;
        }
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            return ENDPOINT_NOT_FOUND;
        }
        // Any other 5xx, such as 500 or 501, lands here; 502, 503 and 504 were already taken
        // above.
        if (status >= 500) {
            return UPSTREAM_ERROR;
        }
        if (status >= 400) {
            return BAD_REQUEST;
        }
        // Statuses below 400, including 0 and success codes, give UNKNOWN.
        return UNKNOWN;
    }

    /**
     * Synthesizes an error response from an HTTP status alone, when the
     * server didn't return a structured body.
     *
     * <p>The {@code message} field is the trimmed raw body (at most 200
     * characters) or a generic one-liner when the body is blank.
     */
    public static AiErrorResponse synthesize(int status, String rawBody) {
        String code = mapHttpStatusToCode(status);
        // A null, empty or whitespace-only body falls back to the generic text, so the message is
        // never blank.
        String msg = (rawBody != null && !rawBody.isBlank())
                ? truncate(rawBody.trim(), 200)
                : "AI proxy returned status " + status;
        // Details are always null here because no structured body was parsed.
        return new AiErrorResponse(status, code, msg, null);
    }

    /**
     * Builds a client-side-synthesized error (no HTTP response received).
     */
    public static AiErrorResponse clientSide(String code, String message, JsonObject details) {
        // Status 0 marks that no HTTP response was received, as the record documentation
        // describes.
        return new AiErrorResponse(0, code, message, details);
    }

    private static String truncate(String s, int max) {
        // A 250-character body keeps its first 200 characters plus an ellipsis, giving 201
        // characters in all.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    @Override
    public String toString() {
        return "AiErrorResponse{httpStatus=" + httpStatus
                + ", code=" + code
                + ", message=" + message
                + (details != null ? ", details=" + details : "")
                + "}";
    }
}

package com.jay.chatmc.common.ai;

import com.google.gson.JsonObject;

/**
 * Typed error representation for the AI proxy.
 * Synthesized from a non-2xx HTTP status, or client-side for network
 * failures (circuit breaker, timeout, etc.).
 */
public record AiErrorResponse(
    int httpStatus,
    String code,
    String message,
    JsonObject details
) {

    // Known error codes as named constants.
    /* ---- Proxy request validation ---- */
    public static final String BAD_REQUEST = "BAD_REQUEST";
    public static final String ENDPOINT_NOT_FOUND = "ENDPOINT_NOT_FOUND";
    public static final String INVALID_JSON = "INVALID_JSON";
    public static final String MISSING_FIELDS = "MISSING_FIELDS";

    /* ---- Auth / security ---- */
    public static final String UNAUTHORIZED = "UNAUTHORIZED";
    public static final String BAD_SIGNATURE = "BAD_SIGNATURE";
    public static final String REPLAY_DETECTED = "REPLAY_DETECTED";
    public static final String TIMESTAMP_SKEW = "TIMESTAMP_SKEW";
    public static final String RATE_LIMITED = "RATE_LIMITED";

    /* ---- Upstream errors ---- */
    public static final String NO_API_KEYS = "NO_API_KEYS";
    public static final String UPSTREAM_RATE_LIMITED = "UPSTREAM_RATE_LIMITED";
    public static final String UPSTREAM_PERMISSION_DENIED = "UPSTREAM_PERMISSION_DENIED";
    public static final String UPSTREAM_UNAVAILABLE = "UPSTREAM_UNAVAILABLE";
    public static final String UPSTREAM_EMPTY = "UPSTREAM_EMPTY";
    public static final String UPSTREAM_ERROR = "UPSTREAM_ERROR";
    public static final String STREAM_FAILED = "STREAM_FAILED";

    /* ---- Internal ---- */
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
    public static final String REFLECTION_UNAVAILABLE = "REFLECTION_UNAVAILABLE";

    /* ---- Client-side codes ---- */
    public static final String CIRCUIT_OPEN = "CIRCUIT_OPEN";
    public static final String NETWORK_ERROR = "NETWORK_ERROR";
    public static final String EMPTY_REQUEST = "EMPTY_REQUEST";

    /* ---- Fallback ---- */
    public static final String UNKNOWN = "UNKNOWN";
    /**
     * Synthesize from a non-2xx HTTP status and raw body text.
     * Used when the proxy returns an error response; the status code
     * is mapped to our error code scheme.
     */
    public static AiErrorResponse synthesize(int httpStatus, String rawBody) {
        // The code depends only on the status, so a body never changes the code, only the message.
        String code = mapHttpStatusToCode(httpStatus);
        // A null or blank body falls back to a generic message; longer bodies are cut to 200
        // characters plus an ellipsis, so the message is at most 201 characters.
        String message = (rawBody != null && !rawBody.isBlank())
            ? truncate(rawBody.trim(), 200)
            : "AI proxy returned status " + httpStatus;
        return new AiErrorResponse(httpStatus, code, message, null);
    }

    /**
     * Synthesize a client-side error (timeout, circuit open, etc.).
     */
    public static AiErrorResponse clientSide(String code, String message, JsonObject details) {
        // Status 0 marks an error that never got an HTTP response, since no real status is 0.
        return new AiErrorResponse(0, code, message, details);
    }

    /**
     * Explicit cases win over the ranges; any other 5xx becomes UPSTREAM_ERROR, any other 4xx
     * becomes BAD_REQUEST, and everything below 400 (including 0 and 2xx) becomes UNKNOWN.
     */
    public static String mapHttpStatusToCode(int status) {
        return switch(status) {
            case 401, 403 -> UNAUTHORIZED;
            case 429 -> RATE_LIMITED;
            case 400 -> BAD_REQUEST;
            case 404 -> ENDPOINT_NOT_FOUND;
            case 502, 504 -> UPSTREAM_UNAVAILABLE;
            case 503 -> UPSTREAM_UNAVAILABLE;
            default -> {
                if(status >= 500) yield UPSTREAM_ERROR;
                if(status >= 400) yield BAD_REQUEST;
                yield UNKNOWN;
            }
        };
    }

    private static String truncate(String s, int max) {
        // Cuts by UTF-16 units, so a surrogate pair at the boundary can be split.
        return s.length() <= max ? s : s.substring(0, max) + "\u2026";
    }

    @Override
    public String toString() {
        // Details are left out entirely when null, rather than printed as "null".
        return "AiErrorResponse{httpStatus=" + httpStatus
            + ", code=" + code
            + ", message=" + message
            + (details != null ? ", details=" + details : "")
            + "}";
    }
}

package com.jay.chatmc.common.ai;

/**
 * Exception thrown when the circuit breaker is open and rejects a call.
 *
 * <p>This is not a transient failure - it's an intentional rejection
 * to protect the service from being overwhelmed during recovery.
 */
public class CircuitBreakerOpenException extends RuntimeException {

    private final String circuitBreakerName;
    private final long retryAfterMs;

    /**
     * Creates a new CircuitBreakerOpenException.
     *
     * @param circuitBreakerName Name of the circuit breaker that rejected the call
     * @param retryAfterMs Suggested time to wait before retrying
     * @param message Human-readable message
     */
    public CircuitBreakerOpenException(String circuitBreakerName, long retryAfterMs, String message) {
        super(message);
        this.circuitBreakerName = circuitBreakerName;
        this.retryAfterMs = retryAfterMs;
    }

    /**
     * Gets the name of the circuit breaker that rejected the call.
     */
    public String getCircuitBreakerName() {
        return circuitBreakerName;
    }

    /**
     * Gets the suggested time to wait before retrying (in milliseconds).
     */
    public long getRetryAfterMs() {
        return retryAfterMs;
    }

    /**
     * Gets the suggested time to wait before retrying (in seconds).
     */
    public long getRetryAfterSeconds() {
        // Integer division truncates, so 1999 ms reports 1 second and anything under 1000 ms
        // reports 0.
        return retryAfterMs / 1000;
    }

    /**
     * Creates a user-friendly message for display.
     */
    public String getUserFriendlyMessage() {
        long seconds = getRetryAfterSeconds();
        // Zero seconds, including sub-second waits and half-open rejections where the remaining
        // time is 0, gets the vaguer wording instead of "0 seconds".
        if (seconds > 0) {
            return "AI service is temporarily unavailable. Please try again in " + seconds + " seconds.";
        }
        return "AI service is temporarily unavailable. Please try again shortly.";
    }

    @Override
    public String toString() {
        return String.format("CircuitBreakerOpenException{name='%s', retryAfterMs=%d, message='%s'}",
                circuitBreakerName, retryAfterMs, getMessage());
    }
}

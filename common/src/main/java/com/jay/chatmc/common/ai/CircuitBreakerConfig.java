package com.jay.chatmc.common.ai;

import java.util.function.Predicate;

/**
 * Configuration for the circuit breaker pattern.
 *
 * <p>Controls when the circuit opens, how long it stays open,
 * and when it attempts to recover.
 *
 * <p>Immutable record for thread-safe configuration.
 */
public record CircuitBreakerConfig(
        /**
         * Number of consecutive failures before opening the circuit.
         * Default: 5
         */
        int failureThreshold,

        /**
         * Number of successful calls in HALF_OPEN state before closing the circuit.
         * Default: 2
         */
        int successThreshold,

        /**
         * Duration in milliseconds the circuit stays OPEN before transitioning to HALF_OPEN.
         * Default: 30000 (30 seconds)
         */
        long openDurationMs,

        /**
         * Maximum number of test calls allowed in HALF_OPEN state.
         * Prevents overwhelming a still-recovering service.
         * Default: 3
         */
        int halfOpenMaxCalls,

        /**
         * Predicate to determine if an exception should count as a failure.
         * By default, counts all exceptions except recognized client errors.
         */
        Predicate<Exception> failurePredicate
) {
    /**
     * Determines if an exception indicates a transient failure that should trigger the circuit breaker.
     */
    public static boolean isTransientFailure(Exception e) {
        if (e == null) return false;

        String message = e.getMessage();
        // A null message cannot be classified, so it is treated as a failure rather than ignored.
        if (message == null) return true; // Unknown errors count as failures

        String msgLower = message.toLowerCase();

        // Network/connection issues - definitely count
        if (msgLower.contains("connection") ||
            msgLower.contains("timeout") ||
            msgLower.contains("timed out") ||
            msgLower.contains("unreachable") ||
            msgLower.contains("refused")) {
            return true;
        }

        // Rate limiting - counts, so the circuit opens instead of overwhelming the API
        if (msgLower.contains("status 429") ||
            msgLower.contains("rate limit") ||
            msgLower.contains("too many requests")) {
            return true;
        }

        // Server errors (5xx) - definitely count
        if (msgLower.contains("status 5") ||
            msgLower.contains("500") ||
            msgLower.contains("502") ||
            msgLower.contains("503") ||
            msgLower.contains("504")) {
            return true;
        }

        // Client errors (4xx except 429) - don't count, these are our problems
        if (msgLower.contains("status 400") ||
            msgLower.contains("status 401") ||
            msgLower.contains("status 403") ||
            msgLower.contains("status 404") ||
            msgLower.contains("unauthorized") ||
            msgLower.contains("forbidden") ||
            msgLower.contains("not found") ||
            msgLower.contains("bad request")) {
            return false;
        }

        // Default: count as failure (unknown errors should trigger protection)
        return true;
    }

    /**
     * Default configuration for AI services.
     */
    public static CircuitBreakerConfig defaultConfig() {
        return new CircuitBreakerConfig(
                5,      // Open after 5 consecutive failures
                2,      // Close after 2 successful test calls
                30000,  // Stay open for 30 seconds
                3,      // Allow 3 test calls in half-open
                CircuitBreakerConfig::isTransientFailure
        );
    }

    /**
     * Configuration for BYOK (Bring Your Own Key) scenarios.
     */
    public static CircuitBreakerConfig byokConfig() {
        return new CircuitBreakerConfig(
                3,      // Open faster (3 failures)
                2,      // Close after 2 successes
                60000,  // Stay open longer (60 seconds)
                2,      // Fewer test calls
                CircuitBreakerConfig::isTransientFailure
        );
    }

    /**
     * Validate the configuration.
     *
     * @return Error message if invalid, null if valid
     */
    public String validate() {
        // Returns the first problem found, not all of them; the constructor does not call this, so
        // callers must invoke it themselves.
        if (failureThreshold < 1) return "failureThreshold must be at least 1";
        if (successThreshold < 1) return "successThreshold must be at least 1";
        // A minimum of one second keeps the breaker from flipping back to HALF_OPEN almost
        // immediately after opening.
        if (openDurationMs < 1000) return "openDurationMs must be at least 1000ms";
        if (halfOpenMaxCalls < 1) return "halfOpenMaxCalls must be at least 1";
        if (failurePredicate == null) return "failurePredicate cannot be null";
        return null;
    }
}

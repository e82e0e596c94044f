package com.jay.chatmc.common.ai;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Circuit breaker implementation for AI service resilience.
 *
 * <p>Implements the circuit breaker pattern with three states:
 * <ul>
 *   <li>CLOSED: Normal operation, requests flow through</li>
 *   <li>OPEN: Failure threshold exceeded, requests are rejected immediately</li>
 *   <li>HALF_OPEN: Testing if service has recovered, limited requests allowed</li>
 * </ul>
 *
 * <p>Thread-safe implementation using atomic operations.
 */
public class CircuitBreaker {

    /**
     * Circuit breaker states.
     */
    public enum State {
        /** Normal operation - requests flow through */
        CLOSED,
        /** Service unavailable - requests are rejected */
        OPEN,
        /** Testing recovery - limited requests allowed */
        HALF_OPEN
    }

    // Configuration
    private final String name;
    private final CircuitBreakerConfig config;
    private final Consumer<String> stateChangeListener;

    // State management (thread-safe)
    private final AtomicReference<State> state;
    private final AtomicInteger failureCount;
    private final AtomicInteger successCount;
    private final AtomicInteger halfOpenCallCount;
    private final AtomicLong openedAt;
    private final AtomicLong lastFailureTime;

    // Metrics (for monitoring)
    private final AtomicLong totalCalls;
    private final AtomicLong totalFailures;
    private final AtomicLong totalRejections;

    /**
     * Creates a new circuit breaker with the given configuration.
     *
     * @param name Name for logging/identification
     * @param config Circuit breaker configuration
     * @param stateChangeListener Optional listener for state changes
     */
    public CircuitBreaker(String name, CircuitBreakerConfig config, Consumer<String> stateChangeListener) {
        this.name = name;
        this.config = config;
        this.stateChangeListener = stateChangeListener;

        this.state = new AtomicReference<>(State.CLOSED);
        this.failureCount = new AtomicInteger(0);
        this.successCount = new AtomicInteger(0);
        this.halfOpenCallCount = new AtomicInteger(0);
        this.openedAt = new AtomicLong(0);
        this.lastFailureTime = new AtomicLong(0);

        this.totalCalls = new AtomicLong(0);
        this.totalFailures = new AtomicLong(0);
        this.totalRejections = new AtomicLong(0);
    }

    /**
     * Creates a new circuit breaker with default configuration.
     *
     * @param name Name for logging/identification
     */
    public CircuitBreaker(String name) {
        this(name, CircuitBreakerConfig.defaultConfig(), null);
    }

    /**
     * Executes an operation through the circuit breaker.
     *
     * @param operation The operation to execute
     * @param <T> Return type of the operation
     * @return Result of the operation
     * @throws CircuitBreakerOpenException if circuit is open
     * @throws Exception Any exception from the operation
     */
    public <T> T execute(Callable<T> operation) throws Exception {
        totalCalls.incrementAndGet();

        // The OPEN to HALF_OPEN move happens lazily here, on the first call after the timeout, so
        // no timer thread is needed; callers during OPEN never reach the operation.
        State currentState = checkAndUpdateState();

        switch (currentState) {
            case OPEN:
                totalRejections.incrementAndGet();
                throw new CircuitBreakerOpenException(
                        name,
                        getRemainingOpenTimeMs(),
                        "Circuit breaker '" + name + "' is OPEN. Service temporarily unavailable."
                );

            case HALF_OPEN:
                // Allow limited calls to test recovery
                int currentHalfOpenCalls = halfOpenCallCount.incrementAndGet();
                // Counter is incremented before the check so two racing callers cannot both take
                // the last slot; the rejected caller gives its slot back so the count stays equal
                // to admitted test calls.
                if (currentHalfOpenCalls > config.halfOpenMaxCalls()) {
                    halfOpenCallCount.decrementAndGet();
                    totalRejections.incrementAndGet();
                    throw new CircuitBreakerOpenException(
                            name,
                            getRemainingOpenTimeMs(),
                            "Circuit breaker '" + name + "' is HALF_OPEN with max test calls reached."
                    );
                }
                // The flag is fixed at admission, so a call admitted in HALF_OPEN is still tracked
                // as a test call even if the state changes while it runs.
                return executeWithTracking(operation, true);

            case CLOSED:
            default:
                return executeWithTracking(operation, false);
        }
    }

    /**
     * Executes the operation and tracks success/failure.
     */
    private <T> T executeWithTracking(Callable<T> operation, boolean isHalfOpen) throws Exception {
        try {
            T result = operation.call();
            onSuccess(isHalfOpen);
            return result;
        } catch (Exception e) {
            onFailure(e, isHalfOpen);
            // The original exception is rethrown unchanged after tracking, so callers see the
            // operation's own error, not a wrapper.
            throw e;
        }
    }

    /**
     * Checks and updates the state based on current conditions.
     *
     * @return Current state after potential transition
     */
    private State checkAndUpdateState() {
        State current = state.get();

        if (current == State.OPEN) {
            // Check if timeout has elapsed to transition to HALF_OPEN
            long elapsed = System.currentTimeMillis() - openedAt.get();
            if (elapsed >= config.openDurationMs()) {
                // Only the thread that wins the CAS resets the half-open counters and notifies, so
                // the transition and its listener message happen once even when many callers see
                // the timeout together.
                if (state.compareAndSet(State.OPEN, State.HALF_OPEN)) {
                    halfOpenCallCount.set(0);
                    successCount.set(0);
                    notifyStateChange(State.OPEN, State.HALF_OPEN,
                            "Timeout elapsed (" + config.openDurationMs() + "ms). Testing recovery...");
                    return State.HALF_OPEN;
                }
            }
        }

        // Re-reads rather than returning current, since another thread may have moved the state
        // between the two reads, e.g. won the CAS above.
        return state.get();
    }

    /**
     * Called on successful operation.
     */
    private void onSuccess(boolean isHalfOpen) {
        if (isHalfOpen) {
            int successes = successCount.incrementAndGet();
            // Uses >= so late successes past the threshold still try the CAS; only the first one
            // closes the circuit, the rest fail the CAS harmlessly.
            if (successes >= config.successThreshold()) {
                if (state.compareAndSet(State.HALF_OPEN, State.CLOSED)) {
                    reset();
                    notifyStateChange(State.HALF_OPEN, State.CLOSED,
                            "Success threshold reached (" + config.successThreshold() + " successes). Service recovered.");
                }
            }
        } else {
            // Reset failure count on success in CLOSED state
            failureCount.set(0);
        }
    }

    /**
     * Called on failed operation.
     */
    private void onFailure(Exception e, boolean isHalfOpen) {
        // Only count failures accepted by the configured predicate
        if (!config.failurePredicate().test(e)) {
            if (isHalfOpen) {
                // An excluded exception neither succeeds nor fails the test, so its slot is returned
                halfOpenCallCount.updateAndGet(c -> c > 0 ? c - 1 : 0);
            }
            return;
        }

        totalFailures.incrementAndGet();
        lastFailureTime.set(System.currentTimeMillis());

        if (isHalfOpen) {
            // Any failure in HALF_OPEN immediately opens the circuit
            if (state.compareAndSet(State.HALF_OPEN, State.OPEN)) {
                // openedAt is set after the CAS, so a reader in between can briefly compute
                // elapsed against the previous opening time.
                openedAt.set(System.currentTimeMillis());
                halfOpenCallCount.set(0);
                notifyStateChange(State.HALF_OPEN, State.OPEN,
                        "Failure during recovery test. Re-opening circuit.");
            }
        } else {
            int failures = failureCount.incrementAndGet();
            if (failures >= config.failureThreshold()) {
                // A failure arriving after the circuit already opened still bumps failureCount,
                // but the CAS fails so openedAt and the listener are not touched again.
                if (state.compareAndSet(State.CLOSED, State.OPEN)) {
                    openedAt.set(System.currentTimeMillis());
                    notifyStateChange(State.CLOSED, State.OPEN,
                            "Failure threshold exceeded (" + config.failureThreshold() + " failures). Opening circuit.");
                }
            }
        }
    }

    /**
     * Resets the circuit breaker to initial state.
     */
    private void reset() {
        failureCount.set(0);
        successCount.set(0);
        halfOpenCallCount.set(0);
    }

    /**
     * Notifies listeners of state change.
     */
    private void notifyStateChange(State from, State to, String reason) {
        if (stateChangeListener != null) {
            String message = String.format("CircuitBreaker[%s]: %s -> %s. %s", name, from, to, reason);
            try {
                // Listener exceptions are swallowed so a faulty listener cannot break the call
                // that triggered the transition.
                stateChangeListener.accept(message);
            } catch (Exception e) {
                // Ignore listener errors
            }
        }
    }

    // ==================== QUERY METHODS ====================

    /**
     * Gets the current state of the circuit breaker.
     */
    public State getState() {
        // Reading the state can itself move OPEN to HALF_OPEN, so this getter is not side-effect
        // free.
        checkAndUpdateState();
        return state.get();
    }

    /**
     * Gets the name of this circuit breaker.
     */
    public String getName() {
        return name;
    }

    /**
     * Checks if requests are currently allowed.
     */
    public boolean isCallPermitted() {
        State current = checkAndUpdateState();
        if (current == State.CLOSED) {
            return true;
        }
        if (current == State.HALF_OPEN) {
            // Advisory only: another thread can take the last slot before execute runs, so true
            // here does not guarantee admission.
            return halfOpenCallCount.get() < config.halfOpenMaxCalls();
        }
        return false; // OPEN
    }

    /**
     * Gets the time remaining until the circuit breaker transitions from OPEN to HALF_OPEN.
     *
     * @return Remaining time in milliseconds, or 0 if not in OPEN state
     */
    public long getRemainingOpenTimeMs() {
        if (state.get() != State.OPEN) {
            return 0;
        }
        long elapsed = System.currentTimeMillis() - openedAt.get();
        return Math.max(0, config.openDurationMs() - elapsed);
    }

    /**
     * Gets metrics for monitoring.
     */
    public Metrics getMetrics() {
        return new Metrics(
                totalCalls.get(),
                totalFailures.get(),
                totalRejections.get(),
                failureCount.get(),
                state.get(),
                lastFailureTime.get()
        );
    }

    /**
     * Manually resets the circuit breaker (use with caution).
     */
    public void manualReset() {
        // getAndSet makes the reset unconditional from any state; openedAt is left as is since it
        // is only read while OPEN.
        State previousState = state.getAndSet(State.CLOSED);
        reset();
        if (previousState != State.CLOSED) {
            notifyStateChange(previousState, State.CLOSED, "Manual reset triggered.");
        }
    }

    /**
     * Metrics snapshot for monitoring.
     */
    public record Metrics(
            long totalCalls,
            long totalFailures,
            long totalRejections,
            int currentFailureCount,
            State currentState,
            long lastFailureTimeMs
    ) {
        /**
         * Calculate failure rate.
         */
        public double failureRate() {
            // Rates are fractions of totalCalls, which includes rejected calls; e.g. 10 calls with
            // 2 failures and 3 rejections give 0.2 and 0.3.
            return totalCalls == 0 ? 0.0 : (double) totalFailures / totalCalls;
        }

        /**
         * Calculate rejection rate.
         */
        public double rejectionRate() {
            return totalCalls == 0 ? 0.0 : (double) totalRejections / totalCalls;
        }

        @Override
        public String toString() {
            return String.format(
                    "Metrics{state=%s, calls=%d, failures=%d (%.1f%%), rejections=%d (%.1f%%)}",
                    currentState, totalCalls, totalFailures, failureRate() * 100,
                    totalRejections, rejectionRate() * 100
            );
        }
    }
}

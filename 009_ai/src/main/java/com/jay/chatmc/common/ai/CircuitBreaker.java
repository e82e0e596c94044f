/*
 * Guards calls with a three-state breaker. execute asks checkAndUpdateState for the current state
 * and rejects with CircuitBreakerOpenException when the breaker is OPEN or when the HALF_OPEN test
 * slots are used up; otherwise it runs the callable through executeWithTracking, whose onSuccess
 * and onFailure drive the transitions. Counted failures in CLOSED trip the breaker to OPEN. Once
 * the open duration elapses, the next state check moves it to HALF_OPEN, where successThreshold
 * successes close it and any counted failure reopens it for longer. All state is held in atomics,
 * and transitions use compareAndSet so exactly one thread performs each transition and notifies
 * the listener.
 */
package com.jay.chatmc.common.ai;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * 断路器实现
 * <p>
 * 状态机：
 * <ul>
 *   <li>CLOSED: 正常状态，请求正常通过</li>
 *   <li>OPEN: 熔断状态，快速失败</li>
 *   <li>HALF_OPEN: 半开状态，允许有限请求测试服务是否恢复</li>
 * </ul>
 * </p>
 */
public class CircuitBreaker {

    public enum State {
        CLOSED,    // 正常状态
        OPEN,      // 熔断状态
        HALF_OPEN  // 半开状态（恢复测试）
    }

    private final String name;
    private final CircuitBreakerConfig config;
    /**
     * May be null; notifyStateChange skips notification in that case.
     */
    private final Consumer<String> stateChangeListener; // 状态变化通知

    // 当前状态
    private final AtomicReference<State> state;
    
    // 失败计数器
    private final AtomicInteger failureCount;
    /**
     * Counts successes only within the current half-open window; it is zeroed when the breaker
     * enters HALF_OPEN.
     */
    private final AtomicInteger successCount;
    /**
     * Number of test slots claimed in the current half-open window, compared against
     * halfOpenMaxCalls.
     */
    private final AtomicInteger halfOpenCallCount;
    
    // 时间记录
    private final AtomicLong openedAt;
    /**
     * Only read for the metrics snapshot; no transition depends on it.
     */
    private final AtomicLong lastFailureTime;
    
    // 动态调整：实际熔断时长
    private final AtomicLong currentOpenDurationMs;
    /**
     * Openings since the breaker last closed; this picks the backoff multiplier, and reset()
     * returns it to zero.
     */
    private final AtomicInteger consecutiveTrips;

    // 统计信息
    private final AtomicLong totalCalls;
    /**
     * Lifetime totals that reset() and manualReset leave untouched.
     */
    private final AtomicLong totalFailures;
    private final AtomicLong totalRejections;

    /**
     * 创建断路器实例
     *
     * @param name 断路器名称
     * @param config 断路器配置
     * @param stateChangeListener 状态变化通知回调（可选）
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
        // Starts at the configured base, is replaced by the backed-off value on every trip, and is
        // restored to the base when the breaker closes.
        this.currentOpenDurationMs = new AtomicLong(config.openDurationMs());
        this.consecutiveTrips = new AtomicInteger(0);
        
        this.totalCalls = new AtomicLong(0);
        this.totalFailures = new AtomicLong(0);
        this.totalRejections = new AtomicLong(0);
    }

    /**
     * 创建断路器实例（默认配置，无状态变化监听器）
     */
    public CircuitBreaker(String name) {
        this(name, CircuitBreakerConfig.defaultConfig(), null);
    }

    /**
     * 执行受保护的操作
     *
     * @param callable 要执行的操作
     * @param <T> 返回类型
     * @return 操作结果
     * @throws Exception 如果断路器熔断或操作失败
     */
    public <T> T execute(Callable<T> callable) throws Exception {
        // Counted before the state check, so rejected attempts are included and rejectionRate is
        // relative to all attempts.
        totalCalls.incrementAndGet();
        
        State currentState = checkAndUpdateState();
        
        switch (currentState) {
            case OPEN:
                totalRejections.incrementAndGet();
                throw new CircuitBreakerOpenException(name, getRemainingOpenTimeMs(), 
                    "Circuit breaker '" + name + "' is OPEN. Service temporarily unavailable.");
                
            case HALF_OPEN:
                // Incrementing first and then comparing lets concurrent callers each claim a
                // distinct slot; a caller over the limit undoes its claim before being rejected.
                int currentHalfOpenCalls = halfOpenCallCount.incrementAndGet();
                if (currentHalfOpenCalls > config.halfOpenMaxCalls()) {
                    halfOpenCallCount.decrementAndGet();
                    totalRejections.incrementAndGet();
                    throw new CircuitBreakerOpenException(name, getRemainingOpenTimeMs(),
                        "Circuit breaker '" + name + "' is HALF_OPEN with max test calls reached.");
                }
                // This slot is released only when the call fails with an exception the failure
                // predicate does not count; otherwise the counter resets only on the next
                // transition, so halfOpenMaxCalls caps the total test calls per half-open window.
                return executeWithTracking(callable, true);
                
            case CLOSED:
            default:
                return executeWithTracking(callable, false);
        }
    }

    /**
     * Any Exception is recorded and then rethrown unchanged; an Error is not caught, so neither
     * callback runs for it.
     */
    private <T> T executeWithTracking(Callable<T> callable, boolean isHalfOpen) throws Exception {
        try {
            T result = callable.call();
            onSuccess(isHalfOpen);
            return result;
        } catch (Exception e) {
            onFailure(e, isHalfOpen);
            throw e;
        }
    }

    private State checkAndUpdateState() {
        State current = state.get();
        
        if (current == State.OPEN) {
            long elapsed = System.currentTimeMillis() - openedAt.get();
            long openDuration = currentOpenDurationMs.get();
            if (elapsed >= openDuration) {
                // 尝试转换到半开状态
                if (state.compareAndSet(State.OPEN, State.HALF_OPEN)) {
                    // Only the thread that won the compareAndSet clears the window counters; other
                    // threads fall through and re-read the state.
                    halfOpenCallCount.set(0);
                    successCount.set(0);
                    notifyStateChange(State.OPEN, State.HALF_OPEN, 
                        "Timeout elapsed (" + openDuration + "ms). Testing recovery...");
                    return State.HALF_OPEN;
                }
            }
        }
        
        // Re-read rather than returning current, because another thread may have changed the state
        // since the first read.
        return state.get();
    }

    private void onSuccess(boolean isHalfOpen) {
        if (isHalfOpen) {
            int successes = successCount.incrementAndGet();
            if (successes >= config.successThreshold()) {
                // Several test calls can reach the threshold at the same moment; the compareAndSet
                // lets only one of them reset and notify.
                if (state.compareAndSet(State.HALF_OPEN, State.CLOSED)) {
                    reset();
                    notifyStateChange(State.HALF_OPEN, State.CLOSED,
                        "Success threshold reached (" + config.successThreshold() + " successes). Service recovered.");
                }
            }
        } else {
            // CLOSED状态下成功，重置失败计数
            failureCount.set(0);
        }
    }

    private void onFailure(Exception e, boolean isHalfOpen) {
        // 检查是否应该计入失败阈值
        if (!config.failurePredicate().test(e)) {
            // 该异常不计入失败计数
            if (isHalfOpen) {
                // Releases this call's test slot, floored at zero because a concurrent transition
                // may already have set the counter to 0.
                halfOpenCallCount.updateAndGet(c -> c > 0 ? c - 1 : 0);
            }
            return;
        }

        totalFailures.incrementAndGet();
        lastFailureTime.set(System.currentTimeMillis());

        if (isHalfOpen) {
            // 半开状态下失败，立即重新打开
            if (state.compareAndSet(State.HALF_OPEN, State.OPEN)) {
                int trips = consecutiveTrips.incrementAndGet();
                long base = config.openDurationMs();
                // Shift is capped at 3, so trips 1, 2, 3 and 4 or more give multipliers 1, 2, 4
                // and 8. With a 30000 ms base that is 30 s, 60 s, 120 s, then 240 s; the result is
                // clamped to 1000–300000 ms, so with a 50000 ms base the fourth trip gives 300000,
                // not 400000.
                long multiplier = Math.min(8L, (1L << Math.min(trips - 1, 3))); // 1,2,4,8
                long duration = Math.min(300_000, Math.max(1000, base * multiplier));
                currentOpenDurationMs.set(duration);
                openedAt.set(System.currentTimeMillis());
                halfOpenCallCount.set(0);
                notifyStateChange(State.HALF_OPEN, State.OPEN,
                    "Failure during recovery test. Re-opening circuit for " + duration + "ms.");
            }
        } else {
            // Counts counted failures since the last CLOSED success, which sets it back to 0.
            int failures = failureCount.incrementAndGet();
            if (failures >= config.failureThreshold()) {
                // failureCount is not cleared on this trip; it is zeroed only when reset() runs on
                // closing.
                if (state.compareAndSet(State.CLOSED, State.OPEN)) {
                    int trips = consecutiveTrips.incrementAndGet();
                    long base = config.openDurationMs();
                    long multiplier = Math.min(8L, (1L << Math.min(trips - 1, 3)));
                    long duration = Math.min(300_000, Math.max(1000, base * multiplier));
                    currentOpenDurationMs.set(duration);
                    openedAt.set(System.currentTimeMillis());
                    notifyStateChange(State.CLOSED, State.OPEN,
                        "Failure threshold exceeded (" + config.failureThreshold() + " failures). Opening circuit for " + duration + "ms.");
                }
            }
        }
    }

    /**
     * Trips the breaker for an exact duration (at least 1000 ms) instead of
     * the default openDurationMs. Forces state to OPEN; subsequent execute()
     * calls fail fast with CircuitBreakerOpenException until the duration elapses.
     */
    public void trip(long openDurationMs) {
        // Only a 1000 ms floor applies here, with no 300000 ms cap; for example, 500 becomes 1000.
        long duration = Math.max(1_000, openDurationMs);
        currentOpenDurationMs.set(duration);
        // Counts as a trip, so a later automatic reopen from HALF_OPEN uses a larger multiplier.
        consecutiveTrips.incrementAndGet();
        this.openedAt.set(System.currentTimeMillis());
        // An unconditional getAndSet, so it overrides any state, and the listener is told even
        // when the breaker was already OPEN.
        State previous = state.getAndSet(State.OPEN);
        halfOpenCallCount.set(0);
        notifyStateChange(previous, State.OPEN,
                "Dynamic trip requested with duration " + duration + "ms.");
    }

    /**
     * Leaves the lifetime totals and openedAt as they are.
     */
    private void reset() {
        failureCount.set(0);
        successCount.set(0);
        halfOpenCallCount.set(0);
        consecutiveTrips.set(0);
        currentOpenDurationMs.set(config.openDurationMs());
    }

    private void notifyStateChange(State from, State to, String reason) {
        if (stateChangeListener != null) {
            String message = String.format("CircuitBreaker[%s]: %s -> %s. %s", 
                name, from, to, reason);
            // Listener exceptions are swallowed so that a faulty callback cannot abort a
            // transition that has already happened.
            try {
                stateChangeListener.accept(message);
            } catch (Exception e) {
                // 忽略监听器异常，不影响主流程
            }
        }
    }

    /**
     * 获取当前状态
     */
    public State getState() {
        // Reading the state can itself move OPEN to HALF_OPEN once the open duration has elapsed.
        checkAndUpdateState();
        return state.get();
    }

    /**
     * 获取断路器名称
     */
    public String getName() {
        return name;
    }

    /**
     * 检查是否允许执行调用（不实际执行，只检查）
     */
    public boolean isCallPermitted() {
        // Also may transition to HALF_OPEN; the answer can be stale by the time execute actually
        // runs.
        State current = checkAndUpdateState();
        if (current == State.CLOSED) {
            return true;
        }
        if (current == State.HALF_OPEN) {
            // Only compares against the limit and claims no slot; execute does the real claiming.
            return halfOpenCallCount.get() < config.halfOpenMaxCalls();
        }
        return false;
    }

    /**
     * 获取剩余熔断时间（毫秒）
     * 只有在OPEN状态下有效
     */
    public long getRemainingOpenTimeMs() {
        // Reads the state without triggering a transition, so it returns 0 in HALF_OPEN, and also
        // when OPEN has simply outlived its duration.
        if (state.get() != State.OPEN) {
            return 0;
        }
        long elapsed = System.currentTimeMillis() - openedAt.get();
        return Math.max(0, currentOpenDurationMs.get() - elapsed);
    }

    /**
     * 获取完整的统计信息
     */
    public Metrics getMetrics() {
        // Each field is read separately, so under concurrent calls the values need not describe
        // one single instant.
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
     * 手动重置断路器
     */
    public void manualReset() {
        // getAndSet lets the listener be notified only when the state actually changed.
        State previousState = state.getAndSet(State.CLOSED);
        reset();
        if (previousState != State.CLOSED) {
            notifyStateChange(previousState, State.CLOSED, "Manual reset triggered.");
        }
    }

    /**
     * 断路器统计信息
     */
    public record Metrics(
        long totalCalls,
        long totalFailures,
        long totalRejections,
        int currentFailureCount,
        State currentState,
        long lastFailureTimeMs
    ) {
        public double failureRate() {
            // Returns 0 rather than dividing by zero before any call has been made.
            return totalCalls == 0 ? 0 : (double) totalFailures / totalCalls;
        }

        public double rejectionRate() {
            return totalCalls == 0 ? 0 : (double) totalRejections / totalCalls;
        }

        @Override
        public String toString() {
            // Rates are printed as percentages with one decimal, so 1 failure in 8 calls prints
            // 12.5%.
            return String.format(
                "Metrics{state=%s, calls=%d, failures=%d (%.1f%%), rejections=%d (%.1f%%)}",
                currentState, totalCalls, totalFailures, failureRate() * 100,
                totalRejections, rejectionRate() * 100
            );
        }
    }
}

package com.jay.chatmc.client.state;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Centralized, thread-safe container for all Nexa AI client-side runtime state.
 * All mutable data shared between networking threads and render threads is
 * stored here using concurrent-safe wrappers.
 *
 * <p>This class holds:</p>
 * <ul>
 *   <li>Chat message history</li>
 *   <li>AI thinking indicator</li>
 *   <li>Feedback suppression flag</li>
 *   <li>Config sync sender callback</li>
 *   <li>The pending action awaiting confirmation</li>
 * </ul>
 */
public final class NexaClientState {

    private NexaClientState() {
    }

    // ──────────────────── Data Record ────────────────────

    /**
     * Represents a single chat message in the Nexa AI conversation.
     * For type 0, a message of the form {@code "<name> text"} is split into
     * sender {@code name} and message {@code text}.
     *
     * @param message    The message text content.
     * @param sender     The display name of the message sender.
     * @param type       The message type identifier.
     */
    public record ChatMessage(String message, String sender, int type) {
        public ChatMessage {
            // A null message throws here for every type, since startsWith runs before any other
            // check.
            if (type == 0 && message.startsWith("<") && message.contains("> ")) {
                // The first "> " wins, so "<a> b> c" yields sender "a" and message "b> c"; a name
                // containing "> " cannot round-trip.
                int idx = message.indexOf("> ");
                sender = message.substring(1, idx);
                message = message.substring(idx + 2);
            }
        }
    }

    // ──────────────────── Shared State ────────────────────

    /** Thread-safe list of all chat messages for rendering. */
    public static final List<ChatMessage> MESSAGES = new CopyOnWriteArrayList<>();

    /** Whether the AI is currently processing a request. */
    public static final AtomicBoolean IS_THINKING = new AtomicBoolean(false);

    /** Whether chat feedback messages should be suppressed. */
    public static boolean suppressFeedback = false;

    /**
     * Callback to send client config changes to the server.
     * Defaults to a no-op until replaced.
     */
    public static Consumer<String> configSender = (command) -> {};

    // ──────────────────── Pending Action State ────────────────────

    /**
     * Represents an action that requires player confirmation before execution.
     *
     * @param title          Short title of the pending action.
     * @param summary        Summary of what the action will do.
     * @param riskLevel      Risk level of the action.
     * @param timeoutSeconds Seconds after {@link #PENDING_ACTION_TIMESTAMP} until this action expires.
     */
    public record PendingAction(String title, String summary, String riskLevel, int timeoutSeconds) {
        /** Gets the remaining seconds before this action expires. */
        public int getRemainingSeconds() {
            // Every record reads the one shared timestamp, so an older PendingAction still held
            // elsewhere counts down from the newest setPendingAction call, or from epoch 0 after a
            // clear.
            long elapsed = System.currentTimeMillis() - PENDING_ACTION_TIMESTAMP.get();
            // Integer division floors partial seconds: 2999 ms elapsed on a 10 s timeout gives 10
            // - 2 = 8.
            int remaining = timeoutSeconds - (int) (elapsed / 1000L);
            return Math.max(0, remaining);
        }
        
        /** Returns true if the action has expired. */
        public boolean isExpired() {
            // A timeoutSeconds of zero or less is expired at once.
            return getRemainingSeconds() <= 0;
        }
    }

    /** Timestamp when the last pending action was set (for countdown calculation). */
    public static final AtomicLong PENDING_ACTION_TIMESTAMP = new AtomicLong(0L);

    /** The currently pending action awaiting player confirmation, or null if none. */
    public static final AtomicReference<PendingAction> PENDING_ACTION = new AtomicReference<>(null);

    /** Sets a new pending action, overwriting any previous one. Records the timestamp for countdown. */
    public static void setPendingAction(String title, String summary, String riskLevel, int timeoutSeconds) {
        // The timestamp is written before the action, so a reader that sees the new action never
        // pairs it with the previous timestamp; the two sets are not one atomic step.
        PENDING_ACTION_TIMESTAMP.set(System.currentTimeMillis());
        PENDING_ACTION.set(new PendingAction(title, summary, riskLevel, timeoutSeconds));
    }

    /** Clears the pending action and resets its timestamp. */
    public static void clearPendingAction() {
        // Clearing the action first means a reader still holding the old record sees it as expired
        // once the timestamp drops to 0.
        PENDING_ACTION.set(null);
        PENDING_ACTION_TIMESTAMP.set(0L);
    }
}

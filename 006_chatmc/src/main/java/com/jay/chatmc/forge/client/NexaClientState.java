package com.jay.chatmc.forge.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared client-side state read by NexaChatScreen.
 */
public class NexaClientState {
  /**
   * Copy-on-write so the render loop can iterate while another thread appends messages without a
   * concurrent modification failure.
   */
  public static final List<ChatMessage> MESSAGES = new CopyOnWriteArrayList<>();
  public static final AtomicBoolean IS_THINKING = new AtomicBoolean(false);

  /** Pending action information for approval UI */
  public static final AtomicReference<PendingAction> PENDING_ACTION = new AtomicReference<>(null);

  /** Timestamp when pending action was received (for countdown) */
  public static final AtomicLong PENDING_ACTION_TIMESTAMP = new AtomicLong(0);

  public record ChatMessage(String message, String sender, int type) {
  }

  /** Represents a pending action awaiting user approval */
  public record PendingAction(String title, String summary, String riskLevel, int timeoutSeconds) {
    public int getRemainingSeconds() {
      // Elapsed time is measured from the shared timestamp, not a per-record one, so it is only
      // correct for the action most recently set.
      long elapsed = System.currentTimeMillis() - PENDING_ACTION_TIMESTAMP.get();
      int remaining = timeoutSeconds - (int) (elapsed / 1000);
      // Clamped so a late read shows 0 rather than a negative count.
      return Math.max(0, remaining);
    }

    public boolean isExpired() {
      return getRemainingSeconds() <= 0;
    }
  }

  /** Set a new pending action and start its countdown */
  public static void setPendingAction(String title, String summary, String riskLevel, int timeoutSeconds) {
    // Timestamp is written before the action so a reader that sees the new action never pairs it
    // with the previous start time.
    PENDING_ACTION_TIMESTAMP.set(System.currentTimeMillis());
    PENDING_ACTION.set(new PendingAction(title, summary, riskLevel, timeoutSeconds));
  }

  /** Clear pending action after approval/reject or timeout */
  public static void clearPendingAction() {
    PENDING_ACTION.set(null);
    PENDING_ACTION_TIMESTAMP.set(0);
  }
}

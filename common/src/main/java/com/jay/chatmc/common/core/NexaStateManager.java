/*
 * Keeps per-player state in concurrent maps keyed by player UUID: chat history and session ids,
 * actions and approval prompts awaiting a decision, the last executed action, one queued chat, and
 * the timing for inactivity auto-messages. Most methods are thin wrappers over one map operation,
 * and some accessors hand out the live maps themselves. The auto-message methods share three maps:
 * noteUserChatActivity records chats and reschedules, consumeInactivityAutoMessageDue decides when
 * a message is due, and the active-session map lets the next chat cancel an auto-message in
 * flight. clearPlayer and removeSession together drop everything held for a player.
 */
package com.jay.chatmc.common.core;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.logging.NexaLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe state store for Nexa session data, pending actions, approval
 * prompts, queued chats and inactivity auto-message scheduling.
 */
public final class NexaStateManager {
    /**
     * Bounds for every scheduled delay, 15 to 30 minutes inclusive; the minimum is also the quiet
     * period required since the last chat before an auto-message may fire.
     */
    private static final long AUTO_MESSAGE_MIN_IDLE_MS = TimeUnit.MINUTES.toMillis(15);
    private static final long AUTO_MESSAGE_MAX_IDLE_MS = TimeUnit.MINUTES.toMillis(30);

    private final NexaLogger logger;
    private final AiClient aiClient;

    private final ConcurrentHashMap<UUID, List<JsonObject>> conversationMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> sessionMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, List<PendingAction>> pendingActions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, List<PendingApprovalPrompt>> pendingApprovalPrompts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, LastActionRecord> recentExecutedActions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, QueuedChat> queuedChats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, AtomicLong> lastUserChatMillis = new ConcurrentHashMap<>();
    /**
     * Epoch millis at which the next inactivity auto-message becomes due, created lazily per
     * player.
     */
    private final ConcurrentHashMap<UUID, AtomicLong> nextAutoMessageDueMillis = new ConcurrentHashMap<>();
    /**
     * Session id of the auto-message currently in flight per player; removed when the player
     * chats.
     */
    private final ConcurrentHashMap<UUID, String> activeAutoMessageSessions = new ConcurrentHashMap<>();

    public NexaStateManager(NexaLogger logger, AiClient aiClient) {
        this.logger = logger;
        this.aiClient = aiClient;
    }

    public ConcurrentHashMap<UUID, List<JsonObject>> conversationMap() {
        return conversationMap;
    }

    public ConcurrentHashMap<UUID, String> sessionMap() {
        return sessionMap;
    }

    /**
     * Creates a random UUID string once per player; later calls return the same id until
     * removeSession drops it.
     */
    public String getOrCreateSessionId(UUID playerId) {
        return sessionMap.computeIfAbsent(playerId, k -> UUID.randomUUID().toString());
    }

    public List<JsonObject> getOrCreateConversation(UUID playerId) {
        // Lists are wrapped with Collections.synchronizedList, so single calls are atomic but
        // callers must synchronize on the list while iterating it.
        return conversationMap.computeIfAbsent(playerId, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public void removeSession(UUID playerId) {
        conversationMap.remove(playerId);
        sessionMap.remove(playerId);
    }

    public ConcurrentHashMap<UUID, List<PendingAction>> pendingActions() {
        return pendingActions;
    }

    public ConcurrentHashMap<UUID, List<PendingApprovalPrompt>> pendingApprovalPrompts() {
        return pendingApprovalPrompts;
    }

    /**
     * Returns null, not an empty list, when the player has none.
     */
    public List<PendingAction> getPendingActions(UUID playerId) {
        return pendingActions.get(playerId);
    }

    public List<PendingAction> getOrCreatePendingActions(UUID playerId) {
        return pendingActions.computeIfAbsent(playerId, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public List<PendingApprovalPrompt> getOrCreatePendingApprovalPrompts(UUID playerId) {
        return pendingApprovalPrompts.computeIfAbsent(playerId, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public List<PendingAction> removePendingActions(UUID playerId) {
        return pendingActions.remove(playerId);
    }

    public void removePendingApprovalPromptsOnly(UUID playerId) {
        pendingApprovalPrompts.remove(playerId);
    }

    public List<PendingApprovalPrompt> removePendingApprovalPrompts(UUID playerId) {
        return pendingApprovalPrompts.remove(playerId);
    }

    /**
     * Checks key presence only, so a player whose list exists but is empty still counts as having
     * prompts.
     */
    public boolean hasPendingApprovalPrompts(UUID playerId) {
        return pendingApprovalPrompts.containsKey(playerId);
    }

    public LastActionRecord getRecentExecutedAction(UUID playerId) {
        return recentExecutedActions.get(playerId);
    }

    public void putRecentExecutedAction(UUID playerId, LastActionRecord record) {
        recentExecutedActions.put(playerId, record);
    }

    public QueuedChat removeQueuedChat(UUID playerId) {
        return queuedChats.remove(playerId);
    }

    /**
     * Keeps the first queued chat; a later one is dropped while an earlier one is still stored.
     */
    public void putIfAbsentQueuedChat(UUID playerId, QueuedChat chat) {
        queuedChats.putIfAbsent(playerId, chat);
    }

    /**
     * Replaces any queued chat and returns the one it displaced, or null.
     */
    public QueuedChat putQueuedChat(UUID playerId, QueuedChat chat) {
        return queuedChats.put(playerId, chat);
    }

    public void initializeAutoMessageSchedule(UUID playerId) {
        if (playerId == null) {
            return;
        }
        long now = Instant.now().toEpochMilli();
        // computeIfAbsent keeps an existing due time, so calling this again does not push the
        // schedule back.
        nextAutoMessageDueMillis.computeIfAbsent(playerId, id -> new AtomicLong(now + randomAutoDelayMillis()));
    }

    public boolean consumeInactivityAutoMessageDue(UUID playerId) {
        if (playerId == null) {
            return false;
        }

        long now = Instant.now().toEpochMilli();
        // Seeds a schedule on first use, so a player never initialized gets a due time 15 to 30
        // minutes out and this call returns false.
        AtomicLong dueRef = nextAutoMessageDueMillis.computeIfAbsent(
                playerId,
                id -> new AtomicLong(now + randomAutoDelayMillis()));
        long due = dueRef.get();
        if (now < due) {
            return false;
        }

        // The default is not stored; a player who never chatted reads 0 and skips the idle check
        // below.
        long lastChat = lastUserChatMillis.getOrDefault(playerId, new AtomicLong(0L)).get();
        // Due, but the player chatted recently: with the last chat 10 minutes ago, 600,000 <
        // 900,000, so the due time moves to lastChat plus 15 to 30 minutes, that is 5 to 20
        // minutes from now.
        if (lastChat > 0L && now - lastChat < AUTO_MESSAGE_MIN_IDLE_MS) {
            dueRef.set(lastChat + randomAutoDelayMillis());
            return false;
        }

        long next = now + randomAutoDelayMillis();
        // compareAndSet lets only one concurrent caller win for this due time and advances the
        // schedule; a caller that lost, or raced with a reschedule, gets false.
        return dueRef.compareAndSet(due, next);
    }

    public void noteUserChatActivity(UUID playerId) {
        if (playerId == null) {
            return;
        }
        long now = Instant.now().toEpochMilli();
        lastUserChatMillis.computeIfAbsent(playerId, id -> new AtomicLong()).set(now);
        // Restarts the schedule from this chat, overwriting any due time already set.
        nextAutoMessageDueMillis.computeIfAbsent(playerId, id -> new AtomicLong()).set(now + randomAutoDelayMillis());
        // Cancel any active auto-message session for this player
        cancelActiveAutoMessage(playerId);
    }

    public long getLastUserChatMillis(UUID playerId) {
        if (playerId == null) {
            return 0L;
        }
        AtomicLong lastChat = lastUserChatMillis.get(playerId);
        return lastChat != null ? lastChat.get() : 0L;
    }

    public void setActiveAutoMessageSession(UUID playerId, String sessionId) {
        if (playerId == null || sessionId == null) return;
        activeAutoMessageSessions.put(playerId, sessionId);
    }

    public boolean isActiveAutoMessage(UUID playerId, String sessionId) {
        if (playerId == null || sessionId == null) return false;
        String activeSession = activeAutoMessageSessions.get(playerId);
        // sessionId is non-null here, so a missing entry compares against null and yields false,
        // as does an older session id once replaced.
        return sessionId.equals(activeSession);
    }

    public void cancelActiveAutoMessage(UUID playerId) {
        if (playerId == null) return;
        activeAutoMessageSessions.remove(playerId);
    }

    private long randomAutoDelayMillis() {
        long min = AUTO_MESSAGE_MIN_IDLE_MS;
        long max = AUTO_MESSAGE_MAX_IDLE_MS;
        if (max <= min) {
            return min;
        }
        // The +1 makes max reachable: span is 900,001, nextLong returns 0 to 900,000, giving
        // 900,000 to 1,800,000 ms.
        long span = (max - min) + 1L;
        return min + ThreadLocalRandom.current().nextLong(span);
    }

    /**
     * Drops action, approval, queue and auto-message state; conversation history and session id
     * stay until removeSession is called.
     */
    public void clearPlayer(UUID playerId) {
        pendingActions.remove(playerId);
        pendingApprovalPrompts.remove(playerId);
        recentExecutedActions.remove(playerId);
        queuedChats.remove(playerId);
        lastUserChatMillis.remove(playerId);
        nextAutoMessageDueMillis.remove(playerId);
        activeAutoMessageSessions.remove(playerId);
    }
}

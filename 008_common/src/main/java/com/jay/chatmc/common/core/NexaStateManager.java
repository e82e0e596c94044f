/*
 * Holds the in-memory runtime state for Nexa, with each kind of data kept in its own
 * ConcurrentHashMap keyed by player UUID. That state covers conversation lists, session ids,
 * pending actions, the last executed action, a queue of waiting chats (at most MAX_QUEUED_MESSAGES
 * per player), and the timing for inactivity auto-messages. The queue methods lock on the queue
 * object itself and remove a queue once it is empty. The auto-message methods keep a due time and
 * the time of the last user chat side by side, so a message is due only after the player has been
 * idle. clearPlayer drops everything except the conversation and session, which removeSession
 * handles, and clearAll empties every map.
 */
package com.jay.chatmc.common.core;

import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.logging.NexaLogger;
import com.jay.chatmc.common.model.ConversationMessage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class NexaStateManager {

    private final NexaLogger logger;
    private final AiClient aiClient;
    /**
     * An auto-message needs at least this much idle time, and it also serves as the lower bound of
     * the random delay.
     */
    private static final long AUTO_MESSAGE_MIN_IDLE_MS = TimeUnit.MINUTES.toMillis(15);
    /**
     * Upper bound of the random delay, so each auto-message is scheduled 15 to 30 minutes out.
     */
    private static final long AUTO_MESSAGE_MAX_IDLE_MS = TimeUnit.MINUTES.toMillis(30);
    public static final int MAX_QUEUED_MESSAGES = 3;

    /**
     * QUEUE_FULL is also returned for a null player or a null chat.
     */
    public enum EnqueueResult {
        ENQUEUED,
        QUEUE_FULL
    }

    /**
     * After a successful add, position equals totalQueued, which is the new chat's 1-based place
     * in the queue.
     */
    public record QueueStatus(EnqueueResult result, int position, int totalQueued) {}

    /**
     * The accessors hand out this live map itself, so changes made by callers affect the shared
     * state directly.
     */
    private final ConcurrentHashMap<UUID, List<ConversationMessage>> conversationMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> sessionMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, List<PendingAction>> pendingActions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, LastActionRecord> recentExecutedActions = new ConcurrentHashMap<>();
    /**
     * A queue is removed from this map once it is empty, so an entry exists only while chats are
     * waiting.
     */
    private final ConcurrentHashMap<UUID, ConcurrentLinkedQueue<QueuedChat>> queuedChats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, AtomicLong> lastUserChatMillis = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, AtomicLong> nextAutoMessageDueMillis = new ConcurrentHashMap<>();
    /**
     * Holds the session id of the auto-message round in progress; removing it is how a round is
     * cancelled.
     */
    private final ConcurrentHashMap<UUID, String> activeAutoMessageSessions = new ConcurrentHashMap<>();

    public NexaStateManager(NexaLogger logger, AiClient aiClient) {
        this.logger = logger;
        this.aiClient = aiClient;
    }

    // ---- Conversation & Session ----

    public ConcurrentHashMap<UUID, List<ConversationMessage>> conversationMap() { return conversationMap; }

    public ConcurrentHashMap<UUID, String> sessionMap() { return sessionMap; }

    /**
     * computeIfAbsent makes sure concurrent callers get the same id, and the id stays stable until
     * removeSession or clearAll.
     */
    public String getOrCreateSessionId(UUID playerId) {
        return sessionMap.computeIfAbsent(playerId, k -> UUID.randomUUID().toString());
    }

    /**
     * The list is synchronized for single calls, but a caller that iterates over it must hold the
     * list's lock.
     */
    public List<ConversationMessage> getOrCreateConversation(UUID playerId) {
        return conversationMap.computeIfAbsent(playerId, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public void appendMessage(UUID playerId, ConversationMessage message) {
        // A null player or message is ignored without any error.
        if (playerId == null || message == null) return;
        getOrCreateConversation(playerId).add(message);
    }

    public void removeSession(UUID playerId) {
        conversationMap.remove(playerId);
        sessionMap.remove(playerId);
    }

    // ---- Pending Actions ----

    public ConcurrentHashMap<UUID, List<PendingAction>> pendingActions() { return pendingActions; }

    /**
     * Returns null when nothing is stored, unlike getOrCreatePendingActions.
     */
    public List<PendingAction> getPendingActions(UUID playerId) {
        return pendingActions.get(playerId);
    }

    public List<PendingAction> getOrCreatePendingActions(UUID playerId) {
        return pendingActions.computeIfAbsent(playerId, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public List<PendingAction> removePendingActions(UUID playerId) {
        return pendingActions.remove(playerId);
    }

    // ---- Recent Executed Actions ----

    public LastActionRecord getRecentExecutedAction(UUID playerId) {
        return recentExecutedActions.get(playerId);
    }

    public void putRecentExecutedAction(UUID playerId, LastActionRecord record) {
        recentExecutedActions.put(playerId, record);
    }

    // ---- Queued Chats ----

    public QueueStatus enqueueChat(UUID playerId, QueuedChat chat) {
        if (playerId == null || chat == null) {
            return new QueueStatus(EnqueueResult.QUEUE_FULL, 0, 0);
        }
        // Retries when pollQueuedChat removed the queue between computeIfAbsent and taking the
        // lock. Without the identity check, the chat could be added to a queue that is no longer
        // in the map and be lost.
        while (true) {
            ConcurrentLinkedQueue<QueuedChat> queue = queuedChats.computeIfAbsent(playerId,
                    k -> new ConcurrentLinkedQueue<>());
            synchronized (queue) {
                if (queuedChats.get(playerId) != queue) {
                    continue;
                }
                // With 2 chats waiting, the add gives ENQUEUED at position 3 of 3. With 3 waiting,
                // it gives QUEUE_FULL with 3 and 3, and nothing is added.
                if (queue.size() >= MAX_QUEUED_MESSAGES) {
                    return new QueueStatus(EnqueueResult.QUEUE_FULL, queue.size(), queue.size());
                }
                queue.add(chat);
                return new QueueStatus(EnqueueResult.ENQUEUED, queue.size(), queue.size());
            }
        }
    }

    public QueuedChat pollQueuedChat(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        ConcurrentLinkedQueue<QueuedChat> queue = queuedChats.get(playerId);
        if (queue == null) {
            return null;
        }
        // Polling and removing the empty queue happen under the same lock, so an enqueuer that
        // locks afterwards sees that the map no longer holds this queue and retries.
        synchronized (queue) {
            QueuedChat item = queue.poll();
            if (queue.isEmpty()) {
                queuedChats.remove(playerId);
            }
            return item;
        }
    }

    public int getQueuedChatCount(UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        // Reads the size without the lock, so the count is a snapshot that may already be out of
        // date.
        ConcurrentLinkedQueue<QueuedChat> queue = queuedChats.get(playerId);
        return queue != null ? queue.size() : 0;
    }

    public void clearQueuedChats(UUID playerId) {
        if (playerId != null) {
            queuedChats.remove(playerId);
        }
    }

    // ---- Auto Messages ----

    public void initializeAutoMessageSchedule(UUID playerId) {
        // computeIfAbsent leaves a due time that already exists unchanged, so calling this again
        // does not push back a pending message.
        if (playerId == null) {
            return;
        }
        long now = Instant.now().toEpochMilli();
        nextAutoMessageDueMillis.computeIfAbsent(playerId,
                id -> new AtomicLong(now + randomAutoDelayMillis()));
    }

    public boolean consumeInactivityAutoMessageDue(UUID playerId) {
        // Returns true at most once per due time. If the due time has not come, the result is
        // false. If the player chatted less than 15 minutes ago, the due time moves to the last
        // chat plus 15 to 30 minutes: a chat 10 minutes ago reschedules to 5 to 20 minutes from
        // now. Otherwise the next due time is set by compareAndSet, so among concurrent callers
        // that saw the same due time, only one gets true.
        if (playerId == null) {
            return false;
        }
        long now = Instant.now().toEpochMilli();
        final AtomicLong dueRef = nextAutoMessageDueMillis.computeIfAbsent(playerId,
                id -> new AtomicLong(now + randomAutoDelayMillis()));
        long due = dueRef.get();
        if (now < due) {
            return false;
        }
        // Require at least 15 minutes since last user chat before sending auto-message
        long lastChat = lastUserChatMillis.getOrDefault(playerId, new AtomicLong(0L)).get();
        if (lastChat > 0L && (now - lastChat) < AUTO_MESSAGE_MIN_IDLE_MS) {
            // Reschedule 15+ min after last user message
            dueRef.set(lastChat + randomAutoDelayMillis());
            return false;
        }
        long next = now + randomAutoDelayMillis();
        return dueRef.compareAndSet(due, next);
    }

    public void noteUserChatActivity(UUID playerId) {
        // A chat resets the due time to 15 to 30 minutes from now and ends any auto-message round
        // in progress.
        if (playerId == null) {
            return;
        }
        long now = Instant.now().toEpochMilli();
        lastUserChatMillis.computeIfAbsent(playerId, id -> new AtomicLong()).set(now);
        nextAutoMessageDueMillis.computeIfAbsent(playerId, id -> new AtomicLong()).set(now + randomAutoDelayMillis());
        // Cancel any pending auto-message when user sends a chat message
        cancelActiveAutoMessage(playerId);
    }

    /**
     * Returns the timestamp (epoch millis) of the player's last chat activity,
     * or 0 if no activity tracked.
     */
    public long getLastUserChatMillis(UUID playerId) {
        if (playerId == null) {
            return 0L;
        }
        AtomicLong l = lastUserChatMillis.get(playerId);
        return l != null ? l.get() : 0L;
    }

    /**
     * Marks that an auto-message round is currently active for the player.
     */
    public void setActiveAutoMessageSession(UUID playerId, String sessionId) {
        if (playerId != null && sessionId != null) {
            activeAutoMessageSessions.put(playerId, sessionId);
        }
    }

    /**
     * Checks if the given session is the currently active auto-message round for the player.
     */
    public boolean isActiveAutoMessage(UUID playerId, String sessionId) {
        if (playerId == null || sessionId == null) {
            return false;
        }
        String activeSession = activeAutoMessageSessions.get(playerId);
        return sessionId.equals(activeSession);
    }

    /**
     * Cancels any pending auto-message retry/round for the player.
     */
    public void cancelActiveAutoMessage(UUID playerId) {
        if (playerId != null) {
            activeAutoMessageSessions.remove(playerId);
        }
    }

    /**
     * The span includes both ends: 1,800,000 − 900,000 + 1 = 900,001, so the result lies between
     * 900,000 and 1,800,000 ms.
     */
    private long randomAutoDelayMillis() {
        long min = AUTO_MESSAGE_MIN_IDLE_MS;
        long max = AUTO_MESSAGE_MAX_IDLE_MS;
        // nextLong needs a positive bound, so equal or inverted limits fall back to the minimum.
        if (max <= min) {
            return min;
        }
        long span = max - min + 1L;
        return min + ThreadLocalRandom.current().nextLong(span);
    }

    // ---- Clear ----

    public void clearPlayer(UUID playerId) {
        // Leaves the conversation and session id in place, unlike clearAll.
        pendingActions.remove(playerId);
        recentExecutedActions.remove(playerId);
        queuedChats.remove(playerId);
        lastUserChatMillis.remove(playerId);
        nextAutoMessageDueMillis.remove(playerId);
        activeAutoMessageSessions.remove(playerId);
    }

    public void clearAll() {
        conversationMap.clear();
        sessionMap.clear();
        pendingActions.clear();
        recentExecutedActions.clear();
        queuedChats.clear();
        lastUserChatMillis.clear();
        nextAutoMessageDueMillis.clear();
        activeAutoMessageSessions.clear();
    }
}

/*
 * Runs a per-player conversational agent for a game server, independent of the mod loader.
 * submitChat checks and echoes a message, lets only one request per player run at a time through
 * the pendingResponses flags, and hands any overflow to the state manager's chat queue. handleChat
 * adds the message to the player's conversation, saves it, and runs the agent loop on the AI
 * client's executor, with handleFunctionCall as the callback for each tool call. Tool calls either
 * run at once through performAction or, for privileged tools in ASK_BEFORE_ACT mode, wait in a
 * per-player approval queue until the player confirms or cancels. completeRequest releases the
 * flag and starts the next queued chat, so every path that started a request must reach it.
 */
package com.jay.chatmc.common.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.ai.byok.ByokBridge;
import com.jay.chatmc.common.ai.byok.ByokConfig;
import com.jay.chatmc.common.data.AgentLimitConfig;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.logging.NexaLogger;
import com.jay.chatmc.common.model.ActionPreview;
import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.common.model.ConversationMessage;
import com.jay.chatmc.common.model.MessageType;
import com.jay.chatmc.common.model.NexaPlayerContext;
import com.jay.chatmc.common.tool.ToolDefinition;
import com.jay.chatmc.common.tool.ToolExecutionEnvironment;
import com.jay.chatmc.common.tool.ToolExecutionResult;
import com.jay.chatmc.common.tool.ToolRegistry;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loader-agnostic implementation of Nexa's conversational agent.
 */
public final class NexaService {
        // Last feedback time is stored per player UUID in the world data
        private static final long FEEDBACK_COOLDOWN_MS = 86_400_000L; // 24 hours

        /**
         * Handles player feedback by sending it to the Nexa proxy server.
         * Rate limits to once per 24 hours.
         */
        public void handleFeedback(PlatformCommandContext context, String feedbackMessage) {
            // The cooldown is kept per player UUID in the world data, so it applies to each player
            // separately. A UUID with no entry has never sent feedback and always passes.
            NexaPlayerContext player = context.playerContext();
            var data = context.worldData();
            long now = Instant.now().toEpochMilli();
            Long last = data.lastFeedbackTimes().get(player.playerUuid());
            if (last != null && (now - last) < FEEDBACK_COOLDOWN_MS) {
                // Example: feedback sent 20 h ago gives now - last = 72,000,000 ms, so remain =
                // (86,400,000 - 72,000,000) / 1000 = 14,400 s and hours = 14,400 / 3600 = 4.
                long remain = (FEEDBACK_COOLDOWN_MS - (now - last)) / 1000;
                long hours = remain / 3600;
                context.sendMessage(MessageType.ERROR,
                        "You can send feedback only once every 24h. Try again in " + hours + "h.");
                return;
            }
            // Prepare feedback payload
            JsonObject payload = new JsonObject();
            // The payload carries the player name, the UUID as text, the message exactly as given
            // and the epoch-millisecond time of this call.
            payload.addProperty("player", player.playerName());
            payload.addProperty("uuid", player.playerUuid().toString());
            payload.addProperty("message", feedbackMessage);
            payload.addProperty("timestamp", now);
            // Send to proxy server
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(AiClient.proxyBase() + "/feedback"))
                    .timeout(AiClient.FEEDBACK_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(aiClient.gson().toJson(payload)))
                    .build();
            // Fire and forget
            aiClient.httpClient().sendAsync(request, HttpResponse.BodyHandlers.discarding());
            // Record cooldown and persist it with the world data
            data.lastFeedbackTimes().put(player.playerUuid(), now);
            // The timestamp is recorded as soon as the send is started, not when a reply arrives,
            // so the cooldown begins whether or not the send later succeeds. persistWorldData then
            // writes the updated world data.
            context.persistWorldData();
            context.sendMessage(MessageType.SUCCESS, "Thank you for your feedback!");
        }

    private final NexaLogger logger;
    /**
     * Supplies the HTTP client, Gson, executor and proxy summarizer used here, and is passed on to
     * the state manager, the BYOK bridge and the orchestrator.
     */
    private final AiClient aiClient;
    public final ToolRegistry toolRegistry;
    /**
     * Runs the agent loop for handleChat, for the deny and approve paths and for sendAutoMessage,
     * and calls back into handleFunctionCall for each tool call.
     */
    private final AgentOrchestrator agentOrchestrator;

    /**
     * Shared per-player state: conversations, session ids, approval queues, queued chats,
     * auto-message sessions and the last executed privileged action. It is used both from the main
     * thread and from the AI executor.
     */
    public final NexaStateManager stateManager;
    public final NexaConfigManager configManager;

    /**
     * Loaded once in the constructor through ByokConfig.loadDefault and handed to byokBridge.
     * handleChat checks byokBridge.isActive to choose the summarizer.
     */
    public final ByokConfig byokConfig;
    public final ByokBridge byokBridge;

    /**
     * Key for the busy flag: the UUID plus the trimmed, lower-cased name, so " Steve " and "steve"
     * share one flag while a null name and "Steve" do not. A null UUID throws
     * IllegalArgumentException, so tryStartRequest throws for it too.
     */
    private record RequestKey(UUID uuid, String normalizedName) {
        RequestKey {
            if (uuid == null) {
                throw new IllegalArgumentException("uuid");
            }
            normalizedName = normalizedName == null ? "" : normalizedName;
        }

        static RequestKey of(UUID uuid, String playerName) {
            return new RequestKey(uuid, normalizePlayerName(playerName));
        }
    }

    /**
     * Null or blank names become "". Other names are trimmed and lower-cased with Locale.ROOT, so
     * the key does not depend on the server's default locale.
     */
    private static String normalizePlayerName(String playerName) {
        if (playerName == null) {
            return "";
        }
        String trimmed = playerName.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * Time of each player's last tool run that counted toward the global cooldown.
     * recordToolExecution writes it, checkToolCooldown reads it and clearChatHistory drops it.
     * There is one timestamp per player, so the cooldown is shared across all tools.
     */
    private final ConcurrentHashMap<UUID, Long> lastToolUseMillis = new ConcurrentHashMap<>();

    /**
     * One flag per RequestKey, true while that key's request is in flight. On completion the flag
     * is set back to false, not removed, so the entry stays until clearChatHistory or shutdown.
     */
    private final ConcurrentHashMap<RequestKey, AtomicBoolean> pendingResponses = new ConcurrentHashMap<>();

    /**
     * Used here only as 30 seconds, in approval prompts and in the timeoutSeconds field of tool
     * payloads. Whether a pending action has expired is decided by PendingAction.isExpired.
     */
    private static final long PENDING_ACTION_TIMEOUT_MS = 30_000L;
    /**
     * Longest time performAction waits for a tool result before reporting TIMEOUT.
     */
    private static final long TOOL_EXECUTION_TIMEOUT_MS = 30_000L;

    public NexaService(NexaLogger logger, AiClient aiClient) {
        // Uses a fresh ToolRegistry; the second constructor lets callers supply their own.
        this(logger, aiClient, new ToolRegistry());
    }

    public NexaService(NexaLogger logger, AiClient aiClient, ToolRegistry toolRegistry) {
        // byokConfig must be loaded before byokBridge is built, since the bridge takes it. The
        // orchestrator is created last and receives this service for its callbacks.
        this.logger = logger;
        this.aiClient = aiClient;
        this.toolRegistry = toolRegistry;
        this.stateManager = new NexaStateManager(logger, aiClient);
        this.configManager = new NexaConfigManager(logger, this);
        this.byokConfig = ByokConfig.loadDefault();
        this.byokBridge = new ByokBridge(logger, aiClient, byokConfig);
        this.agentOrchestrator = new AgentOrchestrator(aiClient, logger, this);
    }


    /**
     * Scans every key because only the UUID is known. It returns true if any name recorded for
     * this UUID has a request in flight, and false for null. The cost grows with the number of
     * keys in the map.
     */
    public boolean isResponsePending(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        for (var entry : pendingResponses.entrySet()) {
            RequestKey key = entry.getKey();
            if (key == null) {
                continue;
            }
            if (!playerId.equals(key.uuid())) {
                continue;
            }
            if (entry.getValue() != null && entry.getValue().get()) {
                return true;
            }
        }
        return false;
    }

    public boolean isResponsePending(UUID playerId, String playerName) {
        if (playerId == null) {
            return false;
        }
        // Exact lookup, so a request started under a name that normalizes differently is not seen
        // here.
        AtomicBoolean pending = pendingResponses.get(RequestKey.of(playerId, playerName));
        return pending != null && pending.get();
    }

    public boolean tryStartRequest(UUID playerId, String playerName) {
        RequestKey key = RequestKey.of(playerId, playerName);
        // computeIfAbsent creates the flag at most once per key. compareAndSet then lets exactly
        // one of several concurrent callers flip it from false to true; the others get false and
        // must queue.
        AtomicBoolean pending = pendingResponses.computeIfAbsent(key, k -> new AtomicBoolean(false));
        return pending.compareAndSet(false, true);
    }

    // Overload without a player name
    public boolean tryStartRequest(UUID playerId) {
        // A null name normalizes to "", so this key differs from the key made with the player's
        // real name.
        return tryStartRequest(playerId, null);
    }

    /**
     * The flag is cleared before the chat queue is polled, so the next chat can take it. The
     * queued chat starts on the main thread, and tryStartRequest is tried again there because
     * another request may have taken the flag in between; if so, the chat goes back through
     * enqueueChat. If handleChat throws, this method recurses to release the flag and start the
     * following entry.
     */
    private void completeRequest(UUID playerId, String playerName) {
        if (playerId == null) {
            return;
        }
        AtomicBoolean pending = pendingResponses.get(RequestKey.of(playerId, playerName));
        if (pending != null) {
            pending.set(false);
        }

        QueuedChat queued = stateManager.pollQueuedChat(playerId);
        if (queued != null) {
            queued.context().runOnMainThread(() -> {
                if (!tryStartRequest(playerId, queued.playerName())) {
                    stateManager.enqueueChat(playerId, queued);
                    return;
                }
                try {
                    handleChat(queued.context(), queued.message());
                } catch (Exception e) {
                    logger.warn("Failed to process queued chat for player=" + queued.playerName(), e);
                    completeRequest(playerId, queued.playerName());
                }
            });
        }
    }

    /**
     * Unified async API for submitting a chat message.
     * - Echoes the player's message immediately
     * - Applies per-player queueing/busy handling
     * - Dispatches work to the AI executor
     * Returns true if the request started or was queued; false if the message is empty,
     * permission is missing, the queue is full or the request failed to start.
     */
    public boolean submitChat(PlatformCommandContext context, String message) {
        // A null context throws. A null or blank message, or a missing "nexa.use" permission, is
        // reported to the player and returns false without touching the busy flag.
        if (context == null) throw new IllegalArgumentException("context");
        String trimmed = message == null ? "" : message.trim();
        if (trimmed.isEmpty()) {
            context.sendMessage(MessageType.ERROR, "Please provide a message for Nexa.");
            return false;
        }
        if (!context.hasPermission("nexa.use")) {
            context.sendMessage(MessageType.ERROR, "You do not have permission to use Nexa.");
            return false;
        }

        NexaPlayerContext player = context.playerContext();
        UUID playerId = player.playerUuid();
        String playerName = player.playerName();
        // Activity is noted and the message echoed before the busy check, so a message that ends
        // up queued or rejected still counts and is still shown.
        noteUserChatActivity(playerId);
        // Echo the player's message
        context.sendMessage(MessageType.PLAYER_ECHO, "<" + playerName + "> " + message);

        if (tryStartRequest(playerId, playerName)) {
            // With the flag held, handleChat runs only its synchronous part here. If that part
            // throws, the flag is released and the player sees the error. Once the work is on the
            // executor, the async task's finally block releases the flag instead.
            try {
                handleChat(context, message);
                return true;
            } catch (Exception e) {
                logger.error("Error while submitting Nexa chat", e);
                completeRequest(playerId, playerName);
                context.sendMessage(MessageType.ERROR, "Error processing request: " + e.getMessage());
                return false;
            }
        } else {
            // The queue position comes from enqueueChat, which also decides when the queue is
            // full. The "/3" in both replies is fixed text.
            var status = stateManager.enqueueChat(playerId, new QueuedChat(context, message, playerName, Instant.now().toEpochMilli()));
            if (status.result() == NexaStateManager.EnqueueResult.ENQUEUED) {
                context.sendMessage(
                        MessageType.SUCCESS,
                        "Nexa is still responding. I queued your message [" + status.position() + "/3] and will answer next."
                );
                return true;
            }
            context.sendMessage(
                    MessageType.ERROR,
                    "Nexa is busy and your message queue is full (3/3). Please wait for the current response to finish."
            );
            return false;
        }
    }


    public void initializeAutoMessageSchedule(UUID playerId) {
        stateManager.initializeAutoMessageSchedule(playerId);
    }

    public boolean isActiveAutoMessage(UUID playerId, String sessionId) {
        return stateManager.isActiveAutoMessage(playerId, sessionId);
    }

    public boolean consumeInactivityAutoMessageDue(UUID playerId) {
        return stateManager.consumeInactivityAutoMessageDue(playerId);
    }

    private void noteUserChatActivity(UUID playerId) {
        stateManager.noteUserChatActivity(playerId);
    }

    /**
     * The caller must already hold the request flag, as submitChat and completeRequest ensure, and
     * message must be non-null. The flag is released by the empty-message branch here, by
     * respondToPendingAction for an answered control word, and otherwise by the async task's
     * finally block.
     */
    public void handleChat(PlatformCommandContext context, String message) {
        NexaPlayerContext player = context.playerContext();
        UUID playerId = player.playerUuid();
        String playerName = player.playerName();

        String trimmed = message.trim();
            if (trimmed.isEmpty()) {
            context.sendMessage(MessageType.ERROR, "Please provide a message for Nexa.");
            completeRequest(playerId, playerName);
            return;
        }

        // Returns only when a pending action was actually answered. A bare "yes" with nothing
        // pending falls through and goes to the agent as ordinary chat.
        if (handleControlMessage(context,trimmed)) {
            return;
        }

        // Cancel any existing pending actions if user starts a new request
        List<PendingAction> existingPending = stateManager.removePendingActions(playerId);
        if (existingPending != null && !existingPending.isEmpty()) {
            context.sendMessage(MessageType.ERROR, "Cancelled " + existingPending.size() + " pending Nexa action" + (existingPending.size() > 1 ? "s" : "") + " because you started a new request.");
            logSystemMessage(playerId, "Pending actions auto-cancelled for new request: " + existingPending.size() + " item(s).");
        }

        // History must be loaded before getOrCreateConversation, because ensureHistoryLoaded does
        // nothing once a conversation list exists, even an empty one.
        ensureHistoryLoaded(context, playerId);
        String sessionId = stateManager.getOrCreateSessionId(playerId);
        List<ConversationMessage> conversation = stateManager.getOrCreateConversation(playerId);

        // Prompt, telemetry, system context, tool names and mode are gathered here on the calling
        // thread, so the async task below uses only these captured values.
        String customName = context.worldData().customAiName();
        String personalityPrompt = buildPersonalityPrompt(context.worldData().customPersonalityPrompt(), customName);
        var telemetry = buildTelemetry(player);
        String systemContext = buildSystemContext(context, player.playerUuid());
        var toolNames = toolRegistry.getAvailableToolNames(context);
        var effectiveMode = context.worldData().resolveAgentMode(playerId);
        // Unlike executePendingActions, this path forces function calling in every mode whenever
        // at least one tool is available.
        boolean hasTools = !toolNames.isEmpty();
        // Always force function calling if tools are available.
        boolean forceFunctionCall = hasTools;
        NexaLogger l = logger;
        l.info("NexaService.handleChat: player=" + player.playerName() + ", mode=" + effectiveMode + ", hasPrivs=" + context.hasCommandPrivileges() + ", toolsSent=" + toolNames.size() + ", forceFnCall=" + forceFunctionCall);

        CompletableFuture.runAsync(() -> {
            try {
                // Locked because other threads copy and append to this same list, and they all
                // synchronize on the list itself.
                synchronized(conversation) {
                    conversation.add(ConversationMessage.user(message));
                }

                // When BYOK is active, the summarizer passed in returns null for every prefix.
                // Otherwise summaries come from the proxy through aiClient.
                HistoryStore.maybeSummarize(conversation, byokBridge.isActive() ? (prefix -> null) : aiClient::summarizeViaProxy);
                // Saved before the agent loop starts, so the user's message is on disk even if the
                // loop later fails.
                persistHistory(context, playerId, conversation);

                // Execute the agent loop
                AgentOrchestrator.AgentLoopParameters parameters = new AgentOrchestrator.AgentLoopParameters(
                    context,
                    playerId,
                    conversation,
                    List.copyOf(toolNames),
                    personalityPrompt,
                    telemetry,
                    systemContext,
                    sessionId,
                    forceFunctionCall,
                    true,
                    context.worldData().agentLimits().maxRequestsPerPrompt(),
                    false
                );

                // handleFunctionCall is the callback for each tool call made during this run.
                agentOrchestrator.run(parameters, this::handleFunctionCall);

            } catch (Exception e) {
                logger.error("Error while handling Nexa command", e);
                // The error is shown through runOnMainThread because this code runs on the AI
                // executor.
                context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR, "Error processing request: " + e.getMessage()));
            } finally {
                // Runs however the loop ends, including when it stopped on a PENDING_APPROVAL
                // result. The flag is released then too, so a new chat can start and cancel the
                // waiting actions in the step above.
                persistHistory(context, playerId, conversation);
                completeRequest(playerId, playerName);
            }
        }, aiClient.executor());
    }

    /**
     * These settings commands pass their arguments straight to configManager; nothing in this
     * class changes.
     */
    public void showAgentMode(PlatformCommandContext context) {
        configManager.showAgentMode(context);
    }

    public void setPlayerAgentMode(PlatformCommandContext context, AgentMode mode) {
        configManager.setPlayerAgentMode(context, mode);
    }

    public void clearPlayerAgentMode(PlatformCommandContext context) {
        configManager.clearPlayerAgentMode(context);
    }

    public void setServerAgentMode(PlatformCommandContext context, AgentMode mode) {
        configManager.setServerAgentMode(context, mode);
    }

    public void showAgentLimits(PlatformCommandContext context) {
        configManager.showAgentLimits(context);
    }

    public void updateGlobalCooldown(PlatformCommandContext context, int seconds) {
        configManager.updateGlobalCooldown(context, seconds);
    }

    public void updateMaxRequests(PlatformCommandContext context, int value) {
        configManager.updateMaxRequests(context, value);
    }

    // --- BYOK admin/config commands ---
    public void showByokStatus(PlatformCommandContext context) {
        configManager.showByokStatus(context);
    }

    public void setByokProvider(PlatformCommandContext context, String providerId) {
        configManager.setByokProvider(context, providerId);
    }

    public void setByokKey(PlatformCommandContext context, String providerId, String key) {
        configManager.setByokKey(context, providerId, key);
    }

    public void clearByokKey(PlatformCommandContext context, String providerId) {
        configManager.clearByokKey(context, providerId);
    }

    public void setByokModel(PlatformCommandContext context, String providerId, String model) {
        configManager.setByokModel(context, providerId, model);
    }

    public void setByokThinking(PlatformCommandContext context, String providerId, String level) {
        configManager.setByokThinking(context, providerId, level);
    }

    public void setByokBaseUrl(PlatformCommandContext context, String baseUrl) {
        configManager.setByokBaseUrl(context, baseUrl);
    }

    public void setByokMode(PlatformCommandContext context, String mode) {
        configManager.setByokMode(context, mode);
    }

    // Clears a player's in-memory chat history and request state
    public void clearChatHistory(UUID playerId) {
        // Forgets the player's in-memory session and state, the cooldown timestamp, and every busy
        // flag for this UUID under any name. Files on disk are left as they are.
        stateManager.removeSession(playerId);
        stateManager.clearPlayer(playerId);
        lastToolUseMillis.remove(playerId);
        // removeIf goes over all keys because one UUID can have several keys, one per normalized
        // name.
        pendingResponses.keySet().removeIf(key -> key != null && playerId.equals(key.uuid()));
    }

    // Convenience overload when we have a context for the player (mod side), also wipes disk history
    public void clearChatHistory(PlatformCommandContext context) {
        // Memory is cleared first. Then the saved file is deleted and an empty list is pushed, so
        // the client's chat view clears too.
        UUID playerId = context.playerContext().playerUuid();
        clearChatHistory(playerId);
        HistoryStore.delete(worldDirOf(context), playerId);
        context.pushHistoryToClient(List.of());
        String aiName = context.worldData().customAiName();
        context.sendMessage(MessageType.SUCCESS,  aiName + ": Chat history cleared.");
    }

    // Clears ALL in-memory chat histories tracked by this service
    void clearAllChatHistories() {
        // Collects the union of UUIDs from every per-player map, since a player may appear in only
        // some of them. The set drops duplicates, so each player is cleared once.
        Set<UUID> allIds = new HashSet<>();
        allIds.addAll(stateManager.conversationMap().keySet());
        allIds.addAll(stateManager.sessionMap().keySet());
        allIds.addAll(stateManager.pendingActions().keySet());
        allIds.addAll(lastToolUseMillis.keySet());
        for (var key : pendingResponses.keySet()) if (key != null) allIds.add(key.uuid());
        for (UUID id : allIds) {
            clearChatHistory(id);
        }
    }

    // Overload to also wipe the entire save's history directory
    void clearAllChatHistories(PlatformCommandContext context) {
        // Deletes the whole history directory of the save before clearing memory.
        HistoryStore.deleteAll(worldDirOf(context));
        clearAllChatHistories();
    }

    /** Resolves the world save directory from the command context (null if it cannot be resolved). */
    private Path worldDirOf(PlatformCommandContext context) {
        // Any failure reading the world data yields null, which callers pass on to HistoryStore
        // unchanged.
        try {
            return context.worldData().directory();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lazily loads a player's persisted history into the in-memory maps the first time
     * they chat (or their client asks for it). No-op if already loaded.
     */
    public void ensureHistoryLoaded(PlatformCommandContext context, UUID playerId) {
        // Any conversation list for the player, even an empty one, counts as loaded, so the disk
        // is read only until a list exists.
        if (stateManager.conversationMap().containsKey(playerId)) {
            return;
        }
        HistoryStore.Loaded loaded = HistoryStore.load(worldDirOf(context), playerId);
        if (loaded == null) {
            return;
        }
        // A saved session id is used only if it is non-blank and no session has been set in memory
        // in the meantime.
        if (loaded.sessionId() != null && !loaded.sessionId().isBlank()
                && !stateManager.sessionMap().containsKey(playerId)) {
            stateManager.sessionMap().put(playerId, loaded.sessionId());
        }
        // With no saved messages no list is created, so the next call reads the disk again.
        if (!loaded.messages().isEmpty()) {
            List<ConversationMessage> conversation = stateManager.getOrCreateConversation(playerId);
            conversation.addAll(loaded.messages());
        }
    }

    /** Persists a snapshot of the given conversation to the player's world history file. */
    public void persistHistory(PlatformCommandContext context, UUID playerId, List<ConversationMessage> conversation) {
        // Copies the list under its lock and writes the copy after releasing it, so the file write
        // does not block threads appending to the conversation.
        List<ConversationMessage> snapshot;
        synchronized (conversation) {
            snapshot = new ArrayList<>(conversation);
        }
        String sessionId = stateManager.sessionMap().get(playerId);
        HistoryStore.save(worldDirOf(context), playerId, sessionId, snapshot);
    }

    /** Persists the player's current in-memory conversation (used from non-command contexts). */
    public void persistHistory(Path worldDir, UUID playerId) {
        // Returns without writing when the player has no in-memory conversation.
        List<ConversationMessage> conversation = stateManager.conversationMap().get(playerId);
        if (conversation == null) {
            return;
        }
        List<ConversationMessage> snapshot;
        synchronized (conversation) {
            snapshot = new ArrayList<>(conversation);
        }
        HistoryStore.save(worldDir, playerId, stateManager.sessionMap().get(playerId), snapshot);
    }

    /** Lifecycle hook: load a player's history from disk and seed their chat GUI. */
    public void onPlayerJoin(PlatformCommandContext context) {
        // The load must come first, because pushHistoryToClient sends nothing when no conversation
        // is in memory.
        UUID playerId = context.playerContext().playerUuid();
        ensureHistoryLoaded(context, playerId);
        pushHistoryToClient(context, playerId);
    }

    /** Pushes the stored (disk-persisted) conversation to the player's chat GUI. */
    public void pushHistoryToClient(PlatformCommandContext context, UUID playerId) {
        // Only in-memory history is sent, so a player whose history was never loaded gets no push.
        List<ConversationMessage> conversation = stateManager.conversationMap().get(playerId);
        if (conversation == null) {
            return;
        }
        String aiName = context.worldData().customAiName();
        String playerName = context.playerContext().playerName();
        context.pushHistoryToClient(HistoryStore.toDisplayLines(conversation, playerName, aiName));
    }

    // Shows a unified tool action prefix: green check "✓ toolName" when applied,
    // red cross "✗ toolName" when not applied. Read-only tools are not shown.
    private void sendToolLine(PlatformCommandContext context, String toolName, boolean success) {
        // Blank names and read-only tools produce no line. Otherwise a successful "teleport" shows
        // "✓ teleport" and a failed one "✗ teleport", both as SUCCESS messages sent on the main
        // thread.
        if (toolName == null || toolName.isBlank()) return;
        if (ToolRegistry.isReadOnly(toolName)) return;
        String line = (success ? "\u2713 " : "\u2717 ") + toolName;
        context.runOnMainThread(() -> context.sendMessage(MessageType.SUCCESS, line));
    }

    public void logSystemMessage(UUID playerUUID, String content) {
        // Writes only to the server log; these notes never enter the conversation. Null or blank
        // content is dropped.
        if (content == null || content.trim().isEmpty()) return;
        logger.info("[System Log] player=" + playerUUID + ": " + content);
    }

    private boolean handleControlMessage(PlatformCommandContext context, String trimmedMessage) {
        // Only an exact, case-insensitive match of the whole message counts: "Yes" is a control
        // word, "yes please" is not. Each case returns what respondToPendingAction reports, so a
        // control word with nothing pending gives false.
        String normalized = trimmedMessage.toLowerCase(Locale.ROOT);

        boolean control = switch (normalized) {
            case "confirm", "approve", "yes" -> respondToPendingAction(context, true, trimmedMessage);
            case "cancel", "deny", "no" -> respondToPendingAction(context, false, trimmedMessage);
            default -> false;
        };
        return control;
    }

    public boolean handleControlCommand(PlatformCommandContext context, boolean approved) {
        // Unlike the chat path, having nothing pending is an error here: the player is told so and
        // the request is completed.
        boolean handled = respondToPendingAction(context, approved, approved ? "confirm" : "cancel");
        if (!handled) {
            context.sendMessage(MessageType.ERROR, "There is no pending Nexa action to respond to.");
                completeRequest(context.playerContext().playerUuid(), context.playerContext().playerName());
        }
        return handled;
    }

    /**
     * Returns false when there is nothing to answer and true once it has dealt with the queue.
     * Expiry is judged by the first action only, and an expired head drops the whole queue. Denial
     * drains the queue, records a DENIED result for each action and reruns the agent loop.
     * Approval drains the queue and runs the actions on the main thread. Every true path ends in
     * completeRequest, some only after async work.
     */
    private boolean respondToPendingAction(PlatformCommandContext context, boolean approved, String originalMessage) {
        NexaPlayerContext player = context.playerContext();
        UUID playerId = player.playerUuid();
        String playerName = player.playerName();
        List<PendingAction> queue = stateManager.getPendingActions(playerId);
        if (queue == null) {
            context.clearActionPreview();
            return false;
        }
        PendingAction firstPending;
        // Only the head is read here, under the lock, because other threads may change the queue;
        // the drain below takes the lock again.
        synchronized (queue) {
            firstPending = queue.isEmpty() ? null : queue.get(0);
        }
        if (firstPending == null) {
            stateManager.removePendingActions(playerId);
            context.clearActionPreview();
            return false;
        }
        if (firstPending.isExpired()) {
            stateManager.removePendingActions(playerId);
            context.sendMessage(MessageType.ERROR, "The pending action request expired. Ask Nexa again if you still want it.");
            context.clearActionPreview();
            completeRequest(playerId, playerName);
            return true;
        }

        if (!approved) {
            // Copying and clearing happen in one locked step, so no action is both copied and left
            // in the queue.
            List<PendingAction> cancelled;
            synchronized (queue) {
                cancelled = new ArrayList<>(queue);
                queue.clear();
            }
            stateManager.removePendingActions(playerId);
            context.clearActionPreview();
            int cancelledCount = cancelled.size();
            context.sendMessage(MessageType.ERROR, "Denied " + cancelledCount + " pending action" + (cancelledCount == 1 ? "" : "s") + ".");
            logSystemMessage(playerId, "Player denied " + cancelledCount + " pending action(s).");
            if (!cancelled.isEmpty()) {
                // Each denied action becomes a tool response with status DENIED, plus its preview
                // when it has one, so the rerun loop below has the refusal in the conversation.
                List<ConversationMessage> conversation = stateManager.getOrCreateConversation(playerId);
                for (PendingAction cancelledAction : cancelled) {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("status", "DENIED");
                    payload.addProperty("message", "Player denied: " + cancelledAction.humanReadable());
                    if (cancelledAction.preview() != null && !cancelledAction.preview().isEmpty()) {
                        payload.add("preview", cancelledAction.preview().toJson());
                    }
                    synchronized (conversation) {
                        conversation.add(ConversationMessage.toolResponse(new ConversationMessage.ToolResult(cancelledAction.toolName(), payload, null, false)));
                        // Called while holding the list's lock. persistHistory locks the same
                        // monitor again, which Java allows for the thread that already holds it.
                        limitConversationHistory(context, playerId, conversation);
                    }
                    sendToolLine(context, cancelledAction.toolName(), false);
                }
                String customName = context.worldData().customAiName();
                String personalityPrompt = buildPersonalityPrompt(context.worldData().customPersonalityPrompt(), customName);
                var telemetry = buildTelemetry(player);
                String systemContext = buildSystemContext(context, playerId);
                var toolNames = toolRegistry.getAvailableToolNames(context);
                String sessionId = stateManager.getOrCreateSessionId(playerId);
                // The first boolean is false here, while handleChat passes true whenever tools
                // exist.
                AgentOrchestrator.AgentLoopParameters parameters = new AgentOrchestrator.AgentLoopParameters(
                        context,
                        playerId,
                        conversation,
                        List.copyOf(toolNames),
                        personalityPrompt,
                        telemetry,
                        systemContext,
                        sessionId,
                        false,
                        true,
                        context.worldData().agentLimits().maxRequestsPerPrompt(),
                        false
                );
                // The rerun releases the request in finally, only after the loop has finished.
                CompletableFuture.runAsync(() -> {
                    try {
                        agentOrchestrator.run(parameters, this::handleFunctionCall);
                    } finally {
                        completeRequest(playerId, playerName);
                    }
                }, aiClient.executor());
            } else {
                // Reached if the queue was emptied between the head check and the drain; the
                // request is then simply completed.
                completeRequest(playerId, playerName);
            }
            return true;
        }

        // Approved path: execute all pending actions in order
        List<PendingAction> actionsToRun;
        // Drained before execution, so a second confirm finds nothing. The actions run later on
        // the main thread, and that path releases the request after resuming the agent loop.
        synchronized (queue) {
            actionsToRun = new ArrayList<>(queue);
            queue.clear();
        }
        stateManager.removePendingActions(playerId);
        context.clearActionPreview();
        logSystemMessage(playerId, "Player approved " + actionsToRun.size() + " pending action(s).");
        context.runOnMainThread(() -> executePendingActions(context, actionsToRun));
        return true;
    }

    /**
     * Runs the approved actions in queue order and stops at the first missing tool or failed
     * result; actions after that point get no tool response in the conversation. Each result is
     * appended and saved before the next action runs.
     */
    private void executePendingActions(PlatformCommandContext context, List<PendingAction> actions) {
        UUID playerId = context.playerContext().playerUuid();
        String playerName = context.playerContext().playerName();
        List<ConversationMessage> conversation = stateManager.getOrCreateConversation(playerId);

        for (int i = 0; i < actions.size(); i++) {
            PendingAction pending = actions.get(i);
            ToolDefinition tool = toolRegistry.find(pending.toolName()).orElse(null);
            if (tool == null) {
                String err = "Pending action '" + pending.toolName() + "' is no longer available.";
                context.sendMessage(MessageType.ERROR, err);
                logSystemMessage(playerId, err);
                break;
            }
            // Args are deep-copied so the stored pending action stays unchanged. The cooldown
            // check applies only to the first action (i > 0 skips it), so a batch is not blocked
            // by its own earlier steps.
            ToolExecutionResult result = performAction(context, conversation, playerId, tool, pending.args().deepCopy(), i > 0);
            JsonObject payload = result == null ? new JsonObject() : result.functionResult();
            if (payload == null) {
                payload = new JsonObject();
            }
            // Fill status if missing
            if (!payload.has("status")) {
                // Fills in a status when the payload lacks one: "OK" on success, "ERROR" on
                // failure or when there is no result.
                payload.addProperty("status", result != null && result.success() ? "OK" : "ERROR");
            }
            synchronized (conversation) {
                conversation.add(ConversationMessage.toolResponse(new ConversationMessage.ToolResult(pending.toolName(), payload, null, result != null && result.success())));
                limitConversationHistory(context, playerId, conversation);
            }
            // Mirror into chat with success flag
            sendToolLine(context, pending.toolName(), result != null && result.success());
            if (result == null || !result.success()) {
                logSystemMessage(playerId, "Queued action aborted: " + pending.humanReadable());
                break;
            }
            logSystemMessage(playerId, "Executed queued action: " + pending.humanReadable());
        }

        logSystemMessage(playerId, "Approved batch executed (" + actions.size() + "). Resuming agent loop.");

        // Prompt inputs are rebuilt from the current world data instead of being reused from the
        // original request.
        String customName = context.worldData().customAiName();
        String personalityPrompt = buildPersonalityPrompt(context.worldData().customPersonalityPrompt(), customName);
        var telemetry = buildTelemetry(context.playerContext());
        String systemContext = buildSystemContext(context, playerId);
        var toolNames = toolRegistry.getAvailableToolNames(context);
        String sessionId = stateManager.getOrCreateSessionId(playerId);
        var effectiveMode = context.worldData().resolveAgentMode(playerId);
        // Function calling is forced only in AUTONOMOUS mode with tools available; in any other
        // mode it is not forced.
        boolean hasTools = !toolNames.isEmpty();
        // After approval, we want the agent to continue with more tool calls if needed
        boolean forceFunctionCall = effectiveMode == AgentMode.AUTONOMOUS && hasTools;
        AgentOrchestrator.AgentLoopParameters parameters = new AgentOrchestrator.AgentLoopParameters(
                context,
                playerId,
                conversation,
                List.copyOf(toolNames),
                personalityPrompt,
                telemetry,
                systemContext,
                sessionId,
                forceFunctionCall,
                true,
                context.worldData().agentLimits().maxRequestsPerPrompt(),
                false
        );
        // Runs on the executor, not the main thread, and releases the request when the loop ends.
        CompletableFuture.runAsync(() -> {
            try {
                agentOrchestrator.run(parameters, this::handleFunctionCall);
            } finally {
                completeRequest(playerId, playerName);
            }
        }, aiClient.executor());
    }

    /**
     * Runs one tool: an optional cooldown check, execution on the main thread or the current one,
     * a bounded wait, and conversion of every failure into a failed result whose payload carries a
     * status (COOLDOWN_ACTIVE, ERROR or TIMEOUT) and a message. On success it may start the
     * cooldown and, for privileged tools, records the action's signature.
     */
    private ToolExecutionResult performAction(PlatformCommandContext context,
                                              List<ConversationMessage> conversation,
                                              UUID playerId,
                                              ToolDefinition tool,
                                              JsonObject args,
                                              boolean skipCooldown) {
        WorldLocationData data = context.worldData();
        AgentLimitConfig limits = data.agentLimits();

        // Skipped for tools that do not apply a cooldown, and when the caller asks, as
        // executePendingActions does after the first action.
        if (!skipCooldown && tool.appliesCooldown()) {
            CooldownCheckResult cooldown = checkToolCooldown(playerId, tool.name(), limits, context);
            if (!cooldown.allowed()) {
                JsonObject payload = new JsonObject();
                payload.addProperty("status", "COOLDOWN_ACTIVE");
                if (cooldown.message() != null) {
                    payload.addProperty("message", cooldown.message());
                }
                return ToolExecutionResult.failed(payload);
            }
        }

        // Messages logged by the tool go to logSystemMessage, which writes only to the server log.
        ToolExecutionEnvironment environment = new ToolExecutionEnvironment(
            context,
            playerId,
            message -> logSystemMessage(playerId, message)
        );

        CompletableFuture<ToolExecutionResult> future = new CompletableFuture<>();
        // A main-thread tool completes the future when the scheduled task runs, so the wait below
        // can time out. Other tools run inline on this thread, and their future is already done
        // before get is called.
        if (tool.runOnMainThread()) {
            context.runOnMainThread(() -> {
                try {
                    ToolExecutionResult result = tool.executor().execute(environment, args);
                    future.complete(result);
                } catch (Exception ex) {
                    future.completeExceptionally(ex);
                }
            });
        } else {
            try {
                ToolExecutionResult result = tool.executor().execute(environment, args);
                future.complete(result);
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        }

        ToolExecutionResult result;
        try {
            result = future.get(TOOL_EXECUTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that get cleared, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            logger.error("Tool execution interrupted for '" + tool.name() + "'", ex);
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "ERROR");
            payload.addProperty("message", "Tool execution interrupted.");
            return ToolExecutionResult.failed(payload);
        } catch (TimeoutException ex) {
            logger.error("Tool execution timed out for '" + tool.name() + "'", ex);
            context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR, "Tool '" + tool.name() + "' took too long to run."));
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "TIMEOUT");
            payload.addProperty("message", "Tool execution timed out.");
            return ToolExecutionResult.failed(payload);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // A platform command error shows its own message to the player and is logged as a
            // warning. Any other cause is logged as an error and shown with an "Error running
            // tool" prefix.
            if (cause instanceof PlatformCommandException platformEx) {
                context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR, platformEx.getMessage()));
                logger.warn("Platform command failed: " + platformEx.getMessage(), platformEx);
                JsonObject payload = new JsonObject();
                payload.addProperty("status", "ERROR");
                payload.addProperty("message", platformEx.getMessage());
                return ToolExecutionResult.failed(payload);
            }
            logger.error("Error executing tool '" + tool.name() + "'", cause);
            context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR, "Error running tool '" + tool.name() + "': " + cause.getMessage()));
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "ERROR");
            payload.addProperty("message", cause == null ? "Unknown error" : cause.getMessage());
            return ToolExecutionResult.failed(payload);
        }

        // A tool that returns null counts as a failure, not as an empty success.
        if (result == null) {
            logger.warn("Tool '" + tool.name() + "' returned no result.");
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "ERROR");
            payload.addProperty("message", "Tool returned no result.");
            return ToolExecutionResult.failed(payload);
        }

        // The cooldown clock starts only when the run succeeded and both the tool definition and
        // the result ask for it.
        if (result.success() && tool.appliesCooldown() && result.applyCooldown()) {
            recordToolExecution(playerId, tool.name());
        }

        // Remember last executed privileged action signature for dedupe/guard
        if (result.success() && tool.isPrivileged()) {
            String sig = actionSignature(tool.name(), args);
            stateManager.putRecentExecutedAction(playerId, new LastActionRecord(sig, System.currentTimeMillis()));
        }

        // Returns a copy, so callers that add a status to the payload do not change the object the
        // tool returned.
        JsonObject payloadCopy = result.functionResult() == null ? null : result.functionResult().deepCopy();
        return new ToolExecutionResult(result.success(), result.applyCooldown(), payloadCopy, result.errorContext());
    }

    /**
     * Adds the action to the player's approval queue unless an entry with the same tool name and
     * the same args string is already there. The position is the queue length afterwards, so the
     * first action is #1.
     */
    private void queuePendingAction(PlatformCommandContext context, UUID playerId, ToolDefinition tool, JsonObject args) {
        List<PendingAction> queue = stateManager.getOrCreatePendingActions(playerId);
        String description = tool.describe(args);
        ActionPreview displayPreview = buildLocalPreview(context, tool, args, description);
        PendingAction pending = new PendingAction(
                tool.name(),
                args.deepCopy(),
                description,
                System.currentTimeMillis(),
            displayPreview
        );
        int position;
        boolean duplicate = false;
        synchronized (queue) {
            // Skip adding if an identical pending entry already exists
            for (PendingAction existing : queue) {
                // Compares args.toString(), which depends on key order, whereas actionSignature
                // sorts the keys.
                if (existing.toolName().equals(pending.toolName()) && existing.args().toString().equals(pending.args().toString())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                queue.add(pending);
            }
            position = queue.size();
        }
        // Cooldown/dedupe: if the exact same action was recently executed, do not queue again
        String signature = actionSignature(pending.toolName(), pending.args());
        if (!duplicate && wasRecentlyExecuted(playerId, signature, 15000)) {
            logSystemMessage(playerId, "Skipped re-queuing recently executed action: " + description);
            return;
        }
        if (duplicate) {
            logSystemMessage(playerId, "Skipped duplicate pending action: " + description);
            return;
        }
        logSystemMessage(playerId, "Queued pending action (#" + position + "): " + description);
    }

    private String buildNaturalPreviewLine(String description) {
        if (description == null || description.isBlank()) {
            return "";
        }
        return "I'll " + description + ". Should I go ahead?";
    }

    /**
     * Builds the approval preview from ToolRegistry helpers. Null args are treated as an empty
     * object, and any failure reading the player leaves the name "" and the position null, so a
     * preview is still built. The third ActionPreview field is always "" here.
     */
    private ActionPreview buildLocalPreview(PlatformCommandContext context, ToolDefinition tool, JsonObject args, String description) {
        JsonObject safe = args == null ? new JsonObject() : args;
        String playerName = "";
        BlockPosition playerPos = null;
        try {
            NexaPlayerContext player = context.playerContext();
            if (player != null) {
                playerName = player.playerName();
                playerPos = player.position();
            }
        } catch (Exception ignored) {
            // Player context unavailable – leave defaults
        }
        String summary = buildNaturalPreviewLine(description);
        String title = ToolRegistry.buildPreviewTitle(tool.name(), safe);
        List<String> notes = ToolRegistry.buildPreviewNotes(tool.name(), safe, playerPos);
        String commandHint = ToolRegistry.buildCommandHint(tool.name(), safe, playerName);
        return new ActionPreview(title, summary, "", notes, commandHint);
    }

    /**
     * Blocks only in ASK_BEFORE_ACT mode, with a positive globalCooldownSeconds and a recorded
     * last use. Example: a 10 s cooldown with the last use 2,300 ms ago gives required = 10,000
     * and remaining = (7,700 + 999) / 1000 = 8 s, rounded up; Math.max keeps it at least 1. When
     * it blocks, it also messages the player and writes logs.
     */
    private CooldownCheckResult checkToolCooldown(UUID playerId, String action, AgentLimitConfig limits, PlatformCommandContext context) {
        // Only enforce cooldown when mode is ASK_BEFORE_ACT
        AgentMode mode = context.worldData().resolveAgentMode(playerId);
        if (mode != AgentMode.ASK_BEFORE_ACT) {
            return CooldownCheckResult.allowedResult();
        }
        int cooldownSeconds = limits.globalCooldownSeconds();
        if (cooldownSeconds <= 0) {
            return CooldownCheckResult.allowedResult();
        }
        Long lastUsed = lastToolUseMillis.get(playerId);
        if (lastUsed == null) {
            return CooldownCheckResult.allowedResult();
        }
        long elapsed = System.currentTimeMillis() - lastUsed;
        long required = cooldownSeconds * 1000L;
        if (elapsed < required) {
            long remainingSeconds = Math.max(1, ((required - elapsed) + 999) / 1000);
            String message = "Nexa must wait " + remainingSeconds + "s before running another tool.";
            context.sendMessage(MessageType.ERROR, message);
            logSystemMessage(playerId, "Global cooldown active: " + remainingSeconds + "s remaining.");
            logger.info("Cooldown active: action=" + action + ", elapsedMs=" + elapsed + ", requiredMs=" + required);
            return CooldownCheckResult.blocked(message);
        }
        logger.info("Cooldown OK: action=" + action + ", elapsedMs=" + elapsed + ", requiredMs=" + required);
        return CooldownCheckResult.allowedResult();
    }

    private void recordToolExecution(UUID playerId, String action) {
        // Called from performAction after a successful run that counts toward the cooldown. The
        // stored time is per player, not per tool.
        lastToolUseMillis.put(playerId, System.currentTimeMillis());
        logger.info("Recorded tool execution: player=" + playerId + ", action=" + action);
    }

    /**
     * Result of checkToolCooldown; message is null when the call is allowed.
     */
    private record CooldownCheckResult(boolean allowed, String message) {
        static CooldownCheckResult allowedResult() { return new CooldownCheckResult(true, null); }
        static CooldownCheckResult blocked(String message) { return new CooldownCheckResult(false, message); }
    }

    // --- Action signature dedupe/cooldown helpers ---
    private String actionSignature(String toolName, JsonObject args) {
        // Example: teleport with {"y":64,"x":10} gives teleport::{"x":10,"y":64}, the same
        // signature as {"x":10,"y":64}, because keys are sorted.
        return toolName + "::" + canonicalJson(args);
    }

    /**
     * Writes keys in String.compareTo order and values through canonicalElement, recursing into
     * nested objects. A null object becomes "{}".
     */
    private String canonicalJson(JsonObject obj) {
        if (obj == null) return "{}";
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        ArrayList<String> keys = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            keys.add(entry.getKey());
        }
        keys.sort(String::compareTo);
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            JsonElement v = obj.get(k);
            sb.append('"').append(k).append('"').append(':').append(canonicalElement(v));
            if (i < keys.size() - 1) sb.append(',');
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Numbers become their Number text, booleans true or false, and other primitives their quoted
     * string. Arrays keep element order. JSON null and anything unrecognized become null.
     */
    private String canonicalElement(JsonElement el) {
        if (el == null || el.isJsonNull()) return "null";
        if (el.isJsonPrimitive()) {
            JsonPrimitive prim = el.getAsJsonPrimitive();
            if (prim.isNumber()) return prim.getAsNumber().toString();
            if (prim.isBoolean()) return prim.getAsBoolean() ? "true" : "false";
            return "\"" + prim.getAsString() + "\"";
        }
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < arr.size(); i++) {
                sb.append(canonicalElement(arr.get(i)));
                if (i < arr.size() - 1) sb.append(',');
            }
            sb.append(']');
            return sb.toString();
        }
        if (el.isJsonObject()) {
            return canonicalJson(el.getAsJsonObject());
        }
        return "null";
    }

    /**
     * Compares only the single latest record for the player. It returns true if the signature
     * matches and the record is at most windowMillis old, for example 14,000 ms old within a
     * 15,000 ms window.
     */
    private boolean wasRecentlyExecuted(UUID playerId, String signature, long windowMillis) {
        LastActionRecord rec = stateManager.getRecentExecutedAction(playerId);
        if (rec == null) return false;
        if (!rec.signature().equals(signature)) return false;
        return (System.currentTimeMillis() - rec.atMillis()) <= windowMillis;
    }

    /**
     * Marks each unprompted action as flushed inside the lock, so every action is prompted once
     * even if flushes overlap. Several new actions share one combined preview. A single action
     * gets its own preview, or a plain chat line when it has none.
     */
    private void flushApprovalPromptsOnMainThread(PlatformCommandContext context, UUID playerId) {
        List<PendingAction> queue = stateManager.getPendingActions(playerId);
        if (queue == null) {
            return;
        }
        List<PendingAction> unshown = new ArrayList<>();
        synchronized (queue) {
            for (PendingAction action : queue) {
                if (!action.promptFlushed()) {
                    action.markPromptFlushed();
                    unshown.add(action);
                }
            }
        }
        if (unshown.isEmpty()) {
            return;
        }
        // 30,000 ms becomes 30, which is passed to sendActionPreview.
        int timeoutSeconds = (int) (PENDING_ACTION_TIMEOUT_MS / 1000L);
        if (unshown.size() > 1) {
            List<String> actionPhrases = new ArrayList<>();
            List<String> commandLines = new ArrayList<>();
            for (PendingAction pa : unshown) {
                actionPhrases.add(pa.humanReadable());
                if (pa.preview() != null && pa.preview().commandHint() != null && !pa.preview().commandHint().isBlank()) {
                    commandLines.add(pa.preview().commandHint());
                }
            }
            String summary;
            if (actionPhrases.isEmpty()) {
                summary = "I'll perform multiple actions. Should I go ahead?";
            } else {
                summary = "I'll " + String.join(" and ", actionPhrases) + ". Should I go ahead?";
            }
            String hint = commandLines.isEmpty() ? "" : String.join("\n", commandLines);
            String title = actionPhrases.size() > 1 ? "Multiple actions (" + actionPhrases.size() + ")" : "Multiple actions";
            context.sendActionPreview(new ActionPreview(title, summary, "", actionPhrases, hint), 1, timeoutSeconds);
            return;
        }

        PendingAction single = unshown.get(0);
        if (single.preview() != null && !single.preview().isEmpty()) {
            context.sendActionPreview(single.preview(), 1, timeoutSeconds);
        } else {
            context.sendMessage(MessageType.ASSISTANT_REPLY, "Nexa wants to " + single.humanReadable() + ". Type '/nexa confirm' to allow or '/nexa cancel' to deny.");
        }
    }

    void flushApprovalPrompts(PlatformCommandContext context, UUID playerId) {
        // Checks whether a queue exists before scheduling; the main-thread task reads the queue
        // again.
        if (stateManager.getPendingActions(playerId) == null) {
            return;
        }
        context.runOnMainThread(() -> flushApprovalPromptsOnMainThread(context, playerId));
    }

    void handlePlainTextResponse(PlatformCommandContext context,
                                 List<ConversationMessage> conversation,
                                 UUID playerId,
                                 String text,
                                 boolean isAutoMessage,
                                 String sessionId) {
        // An auto-message reply is dropped once its session is no longer active. The check repeats
        // on the main thread because the player can chat between these two points.
        if (isAutoMessage && !isActiveAutoMessage(playerId, sessionId)) {
            logger.info("Discarding auto message text response for player " + playerId + " because they chatted in the meantime.");
            return;
        }
        // text must be non-null; blank replies add nothing to the conversation.
        String trimmedText = text.trim();
        if (trimmedText.isEmpty()) {
            return;
        }
        synchronized (conversation) {
            conversation.add(ConversationMessage.assistant(trimmedText));
            limitConversationHistory(context, playerId, conversation);
        }
        context.runOnMainThread(() -> {
            if (isAutoMessage && !isActiveAutoMessage(playerId, sessionId)) {
                return;
            }
            String aiName = context.worldData().customAiName();
            context.sendMessage(MessageType.ASSISTANT_REPLY, aiName + ": " + trimmedText);
            // Approval prompts are flushed after the reply text, so the player sees the text
            // first.
            flushApprovalPromptsOnMainThread(context, playerId);
        });
    }

    /**
     * Decides what happens to one tool call from the model. A missing name, an unknown tool or
     * missing privileges returns continueWith an error status. Non-privileged tools, and any tool
     * outside ASK_BEFORE_ACT, run at once. In ASK_BEFORE_ACT a privileged "locate" also runs at
     * once. A repeat of a recently executed action returns stop with DUPLICATE_IGNORED. Other
     * privileged calls are queued and return stop with PENDING_APPROVAL.
     */
    private AgentOrchestrator.ToolCallHandlingResult handleFunctionCall(PlatformCommandContext context,
                                                                        List<ConversationMessage> conversation,
                                                                        UUID playerId,
                                                                        JsonObject functionCall) {
        String action = functionCall.has("name") ? functionCall.get("name").getAsString() : null;
        // Missing args, or args that are not an object, become an empty object, so tools always
        // get a JsonObject.
        JsonObject args = functionCall.has("args") && functionCall.get("args").isJsonObject()
                ? functionCall.getAsJsonObject("args")
                : new JsonObject();

        if (action == null || action.isBlank()) {
            String err = "Gemini attempted to call an unnamed tool.";
            context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR, err));
            logSystemMessage(playerId, err);
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "ERROR");
            payload.addProperty("message", err);
            return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
        }

        ToolDefinition tool = toolRegistry.find(action).orElse(null);
        if (tool == null) {
            String err = "Unknown Nexa tool: '" + action + "'.";
            context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR, err));
            logSystemMessage(playerId, err);
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "UNKNOWN_TOOL");
            payload.addProperty("message", err);
            return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
        }

        // Privileges are checked before the mode, so a player without command privileges is
        // refused even in AUTONOMOUS mode.
        if (tool.isPrivileged() && !context.hasCommandPrivileges()) {
            String err = "You do not have permission to use '" + action + "'.";
            context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR, err));
            logSystemMessage(playerId, err);
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "PERMISSION_DENIED");
            payload.addProperty("message", err);
            return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
        }

        WorldLocationData data = context.worldData();
        AgentMode mode = data.resolveAgentMode(playerId);
        // The model's args are copied once here, and every later step reads the copy.
        JsonObject argsCopy = args.deepCopy();

        // Only privileged tools in ASK_BEFORE_ACT mode go through the approval queue
        if (!tool.isPrivileged() || mode != AgentMode.ASK_BEFORE_ACT) {
            ToolExecutionResult executionResult = performAction(context, conversation, playerId, tool, argsCopy, false);
            JsonObject payload = executionResult == null ? new JsonObject() : executionResult.functionResult();
            if (payload == null) payload = new JsonObject();
            if (executionResult != null && executionResult.success()) {
                if (!payload.has("status")) payload.addProperty("status", "OK");
                sendToolLine(context, tool.name(), true);
                return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
            }
            if (!payload.has("status")) payload.addProperty("status", "ERROR");
            sendToolLine(context, tool.name(), false);
            return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
        }

        if ("locate".equals(tool.name())) {
            ToolExecutionResult executionResult = performAction(context, conversation, playerId, tool, argsCopy, false);
            JsonObject payload = executionResult == null ? new JsonObject() : executionResult.functionResult();
            if (payload == null) payload = new JsonObject();
            if (executionResult != null && executionResult.success()) {
                if (!payload.has("status")) payload.addProperty("status", "OK");
                sendToolLine(context, tool.name(), true);
                return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
            }
            if (!payload.has("status")) payload.addProperty("status", "ERROR");
            sendToolLine(context, tool.name(), false);
            return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
        }

        String prospectiveSig = actionSignature(tool.name(), argsCopy);
        // The same signature within 15,000 ms of the last executed privileged action is not queued
        // again. The payload still reports the 30 s approval timeout.
        if (wasRecentlyExecuted(playerId, prospectiveSig, 15000)) {
            logger.info("Ignoring duplicate privileged action due to recent execution: " + action);
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "DUPLICATE_IGNORED");
            payload.addProperty("description", tool.describe(argsCopy));
            payload.addProperty("timeoutSeconds", (int) (PENDING_ACTION_TIMEOUT_MS / 1000L));
            return AgentOrchestrator.ToolCallHandlingResult.stop(payload.deepCopy());
        }

        // Any teleport, whatever its arguments, is refused if the last recorded privileged action
        // was a teleport less than 15,000 ms ago; stop is returned with no payload.
        if (tool.name().equals("teleport")) {
            LastActionRecord last = stateManager.getRecentExecutedAction(playerId);
            if (last != null && last.signature().startsWith("teleport::")) {
                if (System.currentTimeMillis() - last.atMillis() < 15000) {
                    logger.warn("Blocking immediate follow-up teleport to prevent loop.");
                    return AgentOrchestrator.ToolCallHandlingResult.stop(null);
                }
            }
        }

        // The queued action and the payload below each get their own preview, built from the same
        // copied args.
        queuePendingAction(context, playerId, tool, argsCopy);
        ActionPreview preview = buildLocalPreview(context, tool, argsCopy, tool.describe(argsCopy));
        JsonObject payload = new JsonObject();
        payload.addProperty("status", "PENDING_APPROVAL");
        payload.addProperty("description", tool.describe(argsCopy));
        payload.addProperty("queued", true);
        payload.addProperty("timeoutSeconds", (int) (PENDING_ACTION_TIMEOUT_MS / 1000L));
        if (preview != null && !preview.isEmpty()) {
            payload.add("preview", preview.toJson());
        }
        return AgentOrchestrator.ToolCallHandlingResult.stop(payload.deepCopy());
    }

    void limitConversationHistory(PlatformCommandContext context, UUID playerId, List<ConversationMessage> conversation) {
        // Example: an estimate of 120,000 tokens triggers trimToTarget, while exactly 100,000 does
        // not. Only the list stored in the state manager is saved, so the separate list built by
        // sendAutoMessage never reaches disk.
        if (HistoryStore.estimateTokens(conversation) > 100000) {
            HistoryStore.trimToTarget(conversation);
        }
        if (stateManager.conversationMap().get(playerId) == conversation) {
            persistHistory(context, playerId, conversation);
        }
    }

    /**
     * Snapshot of the player's state for the prompt. Health uses %.0f, so 17.5 of 20.0 shows as
     * "18/20", since Formatter rounds half up.
     */
    private JsonObject buildTelemetry(NexaPlayerContext player) {
        JsonObject telemetry = new JsonObject();
        telemetry.addProperty("player", player.playerName());
        telemetry.addProperty("position", player.position().toString());
        telemetry.addProperty("dimension", player.dimensionKey());
        telemetry.addProperty("biome", player.biome());
        telemetry.addProperty("time", player.timeOfDay());
        telemetry.addProperty("weather", player.weather().describe());
        telemetry.addProperty("health", String.format("%.0f/%.0f", player.health(), player.maxHealth()));
        return telemetry;
    }

    private String buildSystemContext(PlatformCommandContext context, UUID playerId) {
        // Only AUTONOMOUS gets the first text; every other mode gets the ASK_BEFORE_ACT text.
        var mode = context.worldData().resolveAgentMode(playerId);
        if (mode == AgentMode.AUTONOMOUS) {
            return "AUTONOMOUS MODE: Execute multi-step tasks fully. If the user asks to locate and teleport, call locate then immediately call teleport with the returned coordinates. Do NOT ask for confirmation between steps—complete the entire task. If a locate attempt returns an error or not-found (e.g., invalid biome key), immediately retry up to 2 times by simplifying the key: strip 'minecraft:' prefix, replace spaces with underscores, and try shorter tokens (e.g., 'spruce' from 'spruce_forest'). Only stop and ask the user if all retries fail.";
        }
        // ASK_BEFORE_ACT
        return "ASK_BEFORE_ACT MODE: You MUST ALWAYS invoke the actual tool/function call "
            + "(e.g., teleport, setTime, runCommand) when requested! "
            + "DO NOT write text asking the user for confirmation in chat instead of calling the tool—"
            + "the mod system automatically intercepts your tool call and queues it for player approval. "
            + "Writing chat text asking for confirmation without calling the tool is INCORRECT. "
            + "For multi-step requests (e.g., 'locate and teleport'), call all required tools in sequence. "
            + "Each privileged tool will be queued for approval automatically. "
            + "If locate fails or the biome key looks invalid, retry up to 3 times using simplified keys.";
    }

    // Personalization commands
    public void setCustomAiName(PlatformCommandContext context, String name) {
        // The personalization commands forward to configManager, and the personality setter
        // returns its boolean unchanged.
        configManager.setCustomAiName(context, name);
    }

    public boolean setCustomPersonalityPrompt(PlatformCommandContext context, String prompt) {
        return configManager.setCustomPersonalityPrompt(context, prompt);
    }

    public void resetCustomSettings(PlatformCommandContext context) {
        configManager.resetCustomSettings(context);
    }

    public void showCustomSettings(PlatformCommandContext context) {
        configManager.showCustomSettings(context);
    }

    // Auto-message support methods
    public void setAutoMessagesEnabled(PlatformCommandContext context, boolean enabled) {
        // The world data is saved right away, so the new setting is written with it.
        var data = context.worldData();
        data.setAutoMessagesEnabled(enabled);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Auto messages " + (enabled ? "enabled" : "disabled") + ".");
    }

    public void showAutoMessagesStatus(PlatformCommandContext context) {
        boolean enabled = context.worldData().isAutoMessagesEnabled();
        context.sendMessage(MessageType.SUCCESS, "Auto messages: " + (enabled ? "ON" : "OFF"));
    }

    public void sendAutoMessage(PlatformCommandContext context, String internalPrompt) {
        // Sends one system prompt to the agent and lets the reply through only while its session
        // stays active. It returns at once if the player has ever chatted (last chat time above
        // 0).
        NexaPlayerContext player = context.playerContext();
        UUID playerId = player.playerUuid();

        // Skip if the user has already sent a chat message
        if (stateManager.getLastUserChatMillis(playerId) > 0) {
            logger.info("Skipping auto message for " + player.playerName() + " as they have already manually chatted.");
            return;
        }

        // A fresh random session id marks this auto message as active. handlePlainTextResponse
        // drops the reply once that session is no longer active.
        String sessionId = UUID.randomUUID().toString();
        stateManager.setActiveAutoMessageSession(playerId, sessionId);

        // A new list is used instead of the player's stored conversation, so the prompt and reply
        // stay out of history and limitConversationHistory never saves them.
        List<ConversationMessage> conversation = Collections.synchronizedList(new ArrayList<>());

        String customName = context.worldData().customAiName();
        String personalityPrompt = buildPersonalityPrompt(context.worldData().customPersonalityPrompt(), customName);
        var telemetry = buildTelemetry(player);
        String systemContext = buildSystemContext(context, playerId);

        CompletableFuture.runAsync(() -> {
            try {
                synchronized(conversation) {
                    conversation.add(ConversationMessage.user(internalPrompt));
                    limitConversationHistory(context, playerId, conversation);
                }

                // No tools and a request cap of 1. The busy flag is neither taken nor released
                // here, and errors are only logged.
                AgentOrchestrator.AgentLoopParameters parameters = new AgentOrchestrator.AgentLoopParameters(
                    context,
                    playerId,
                    conversation,
                    List.of(),
                    personalityPrompt,
                    telemetry,
                    systemContext,
                    sessionId,
                    false,
                    true,
                    1,
                    true
                );

                agentOrchestrator.run(parameters, this::handleFunctionCall);
            } catch (Exception e) {
                logger.error("Error sending auto message", e);
            }
        }, aiClient.executor());
    }

    public String generateGreetingPrompt(String playerName) {
        // Example: "Alex" gives a prompt that begins "[SYSTEM] Welcome the player Alex who just
        // joined!".
        return "[SYSTEM] Welcome the player " + playerName + " who just joined! "
            + "Give a warm, brief greeting (1-2 sentences). Be friendly and mention their name.";
    }

    public String generatePeriodicPrompt(String playerName) {
        String[] variants = {
            "[SYSTEM] Send a friendly random message to " + playerName + ". "
                + "Could be a fun Minecraft fact, tip, joke, or simple check-in. Keep it brief (1-2 sentences).",
            "[SYSTEM] Say something encouraging to " + playerName + ". "
                + "Maybe comment on their adventure or offer a helpful tip. Be brief.",
            "[SYSTEM] Check in with " + playerName + " in a friendly way. "
                + "Keep it short and natural."
        };
        // Picks one of the three variants with equal chance, using the calling thread's
        // ThreadLocalRandom.
        return variants[ThreadLocalRandom.current().nextInt(variants.length)];
    }

    private String buildPersonalityPrompt(String customPrompt, String customName) {
        StringBuilder sb = new StringBuilder();
        // Example: a null name and a blank prompt give "Your name is Nexa. You are the player's
        // witty Minecraft co-op partner. Keep replies short, playful, and collaborative." A custom
        // prompt replaces the default text, but the name sentence always comes first.
        String aiName = (customName != null && !customName.isBlank()) ? customName : "Nexa";
        sb.append("Your name is ").append(aiName).append(". ");

        if (customPrompt != null && !customPrompt.isBlank()) {
            sb.append(customPrompt);
        } else {
            sb.append("You are the player's witty Minecraft co-op partner. "
                    + "Keep replies short, playful, and collaborative.");
        }
        return sb.toString();
    }

    public void shutdown() {
        // Clears the busy flags and per-player state, then shuts down the AI client. In-memory
        // histories are not written to disk here.
        pendingResponses.clear();
        stateManager.clearAll();
        aiClient.shutdown();
    }
}

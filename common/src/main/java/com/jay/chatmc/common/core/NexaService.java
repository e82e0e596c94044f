/*
 * Coordinates a chat assistant's request lifecycle for players: it admits one in-flight request
 * per player, queues a single follow-up message, and runs the agent orchestrator on the AI
 * client's executor with the player's shared conversation list. Each tool call the model makes
 * comes back through handleFunctionCall. The call then either runs at once through performAction,
 * which counts steps, applies an optional cooldown and waits up to 30 seconds, or, for privileged
 * tools in ask-before-act mode, is queued as a pending action with an approval prompt. A later
 * confirm or cancel drains that queue, appends function responses to the conversation and resumes
 * the agent loop. Request paths finish in completeRequest, which releases the player's in-flight
 * flag and starts any queued chat, while configuration commands are forwarded to the config
 * manager.
 */
package com.jay.chatmc.common.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.data.AgentLimitConfig;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.logging.NexaLogger;
import com.jay.chatmc.common.model.ActionPreview;
import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.common.model.MessageType;
import com.jay.chatmc.common.model.NexaPlayerContext;
import com.jay.chatmc.common.tool.ToolDefinition;
import com.jay.chatmc.common.tool.ToolExecutionEnvironment;
import com.jay.chatmc.common.tool.ToolExecutionResult;
import com.jay.chatmc.common.tool.ToolRegistry;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Platform-neutral orchestrator for the Nexa assistant.
 */
public final class NexaService {

    /**
     * Once a conversation grows past 25 entries, limitConversationHistory trims it in one step
     * down to RAW_MESSAGE_LIMIT entries, not back to 25.
     */
    private static final int MAX_HISTORY_SIZE = 25;
    /**
     * Number of newest conversation entries kept after a trim; for example, 26 entries become 10
     * because the oldest 16 are removed.
     */
    private static final int RAW_MESSAGE_LIMIT = 10;
    /**
     * 24 hours expressed in milliseconds (86,400,000), compared against the per-player feedback
     * timestamps stored in world data.
     */
    private static final long FEEDBACK_COOLDOWN_MS = TimeUnit.HOURS.toMillis(24);
    /**
     * Wall-clock time of each player's last tool run that applied a cooldown. recordToolExecution
     * writes it, checkToolCooldown reads it, and clearChatHistory removes it.
     */
    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> lastToolUseMillis = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Thirty seconds; divided by 1000 it becomes the timeoutSeconds value shown in approval
     * prompts and returned in PENDING_APPROVAL and DUPLICATE_IGNORED payloads.
     */
    private static final long PENDING_ACTION_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);
    /**
     * Upper bound performAction waits on a tool's future before reporting TIMEOUT to the model and
     * the player.
     */
    private static final long TOOL_EXECUTION_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);

    /**
     * Key for the in-flight flags: the same UUID under differently spelled names maps to separate
     * keys unless normalization makes the names equal, which is why isResponsePending(UUID) scans
     * every key.
     */
    private record RequestKey(UUID uuid, String normalizedName) {
        /**
         * A null UUID is rejected, and a null name is stored as the empty string, so a key built
         * from a null name equals one built from a blank name.
         */
        RequestKey {
            if (uuid == null) {
                throw new IllegalArgumentException("uuid");
            }
            normalizedName = normalizedName == null ? "" : normalizedName;
        }

        /**
         * Always build keys through this factory so the name is normalized and lookups made by
         * different callers match.
         */
        static RequestKey of(UUID uuid, String playerName) {
            return new RequestKey(uuid, normalizePlayerName(playerName));
        }
    }

    /**
     * Trims the name and lowercases it with the root locale, so " Steve " and "steve" produce the
     * same key whatever the server's default locale; a null or blank name becomes "".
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

    private final NexaLogger logger;
    private final AiClient aiClient;
    public final ToolRegistry toolRegistry;

    /** Manages agent loop execution and action orchestration. */
    private final AgentOrchestrator agentOrchestrator;

    /** Centralized state management for chat data and pending actions. */
    public final NexaStateManager stateManager;

    /** Centralized configuration management for Nexa settings. */
    public final NexaConfigManager configManager;

    /**
     * Step counter for each player's current agent run. It is created when a run starts, removed
     * in that run's finally block, and recreated lazily by performAction if missing;
     * handleControlCommand treats its presence as "a run is active".
     */
    private final ConcurrentHashMap<UUID, AgentRunState> activeRunStates = new ConcurrentHashMap<>();

    /**
     * One flag per player/name key, true while a request is in flight. Entries are kept after
     * completion with the flag set to false, so computeIfAbsent reuses them, and they are dropped
     * only by clearChatHistory.
     */
    private final ConcurrentHashMap<RequestKey, java.util.concurrent.atomic.AtomicBoolean> pendingResponses = new ConcurrentHashMap<>();

    /**
     * Creates a new NexaService with the built-in tool registry.
     * 
     * @param logger The logger for diagnostic output
     * @param aiClient The AI client manager for LLM requests
     */
    public NexaService(NexaLogger logger, AiClient aiClient) {
        // Delegates to the full constructor with a freshly built registry.
        this(logger, aiClient, new ToolRegistry());
    }

    /**
     * Creates a new NexaService with a custom tool registry.
     * 
     * @param logger The logger for diagnostic output
     * @param aiClient The AI client manager for LLM requests
     * @param toolRegistry The tool registry containing available functions
     */
    public NexaService(NexaLogger logger, AiClient aiClient, ToolRegistry toolRegistry) {
        // The config manager and orchestrator receive this before the constructor returns; the
        // fields they might reach are assigned before them.
        this.logger = logger;
        this.aiClient = aiClient;
        this.toolRegistry = toolRegistry;
        this.stateManager = new NexaStateManager(logger, aiClient);
        this.configManager = new NexaConfigManager(logger, aiClient, this);
        this.agentOrchestrator = new AgentOrchestrator(aiClient, logger, this);
    }

    /**
     * Checks if a response is pending for the player under any name.
     * @param playerId The player UUID to check
     * @return true if a response is pending
     */
    public boolean isResponsePending(UUID playerId) {
        // A null UUID can never have a pending request, so it returns false instead of scanning.
        if (playerId == null) {
            return false;
        }
        // Linear scan because the map is keyed by UUID plus name. It returns on the first matching
        // key whose flag is set, so any name the player used counts.
        for (Map.Entry<RequestKey, java.util.concurrent.atomic.AtomicBoolean> entry : pendingResponses.entrySet()) {
            RequestKey key = entry.getKey();
            if (key != null && playerId.equals(key.uuid()) && entry.getValue() != null && entry.getValue().get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a response is pending for a specific player by UUID and name.
     * @param playerId The player UUID
     * @param playerName The player name
     * @return true if a response is pending
     */
    public boolean isResponsePending(UUID playerId, String playerName) {
        // Unlike the UUID-only overload, this checks the exact normalized key only, so a pending
        // request stored under a different name is not seen.
        if (playerId == null) {
            return false;
        }
        // The name passes through the same normalization as tryStartRequest, so a case difference
        // alone still finds the flag.
        java.util.concurrent.atomic.AtomicBoolean pending = pendingResponses.get(RequestKey.of(playerId, playerName));
        return pending != null && pending.get();
    }

    /**
     * Attempts to start a new request for the given player.
     * @param playerId The player UUID
     * @param playerName The player name
     * @return true if request was started, false if already pending
     */
    public boolean tryStartRequest(UUID playerId, String playerName) {
        // A null UUID makes RequestKey throw IllegalArgumentException here rather than returning
        // false.
        RequestKey key = RequestKey.of(playerId, playerName);
        // computeIfAbsent creates at most one flag per key, and the compare-and-set from false to
        // true is atomic, so when two threads race only one sees true and owns the request.
        java.util.concurrent.atomic.AtomicBoolean pending =
            pendingResponses.computeIfAbsent(key, k -> new java.util.concurrent.atomic.AtomicBoolean(false));
        return pending.compareAndSet(false, true);
    }

    /**
     * Attempts to start a new request for the given player by UUID only.
     * @param playerId The player UUID
     * @return true if request was started, false if already pending
     */
    public boolean tryStartRequest(UUID playerId) {
        // A null name normalizes to "", so this key differs from one carrying the player's real
        // name for the same UUID.
        return tryStartRequest(playerId, null);
    }

    /**
     * Marks a request as complete and processes any queued messages for that player.
     * @param playerId The player UUID
     * @param playerName The player name
     */
    private void completeRequest(UUID playerId, String playerName) {
        // Releases the flag and then drains the player's single queued chat. Every path that won
        // tryStartRequest must reach this method, or later messages stay queued indefinitely.
        if (playerId == null) {
            return;
        }
        java.util.concurrent.atomic.AtomicBoolean pending =
            pendingResponses.get(RequestKey.of(playerId, playerName));
        if (pending != null) {
            pending.set(false);
        }
        // The queued-chat slot is keyed by UUID alone, so it is drained no matter which name
        // started the finished request.
        QueuedChat queued = stateManager.removeQueuedChat(playerId);
        if (queued != null) {
            // The queued message is retried on the main thread. If another request won the flag in
            // the meantime, the message is put back only when the slot is still empty, so a newer
            // queued message is not overwritten.
            queued.context().runOnMainThread(() -> {
                if (!tryStartRequest(playerId, queued.playerName())) {
                    stateManager.putIfAbsentQueuedChat(playerId, queued);
                    return;
                }
                // handleChat throws only from its synchronous part; in that case this recursive
                // call releases the flag again and drains any message queued since.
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
     * Primary entry point: validates, echoes, deduplicates, and executes a player chat request.
     * Returns true when the message was accepted/queued, false when immediately rejected.
     */
    public boolean submitChat(PlatformCommandContext context, String message) {
        // A null context is a programming error and throws, whereas an empty message is a user
        // error that returns false with a chat reply.
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        // A null message is handled like an empty one; the untrimmed original is what gets echoed
        // and later stored.
        String trimmed = message == null ? "" : message.trim();
        if (trimmed.isEmpty()) {
            context.sendMessage(MessageType.ERROR, "Please provide a message for Nexa.");
            return false;
        }

        // Every player, including operators, needs the "nexa.use" permission; the check runs
        // before any activity is recorded or the message is echoed.
        if (!context.hasPermission("nexa.use")) {
            context.sendMessage(MessageType.ERROR, "You do not have permission to use Nexa.");
            return false;
        }

        NexaPlayerContext player = context.playerContext();
        UUID playerId = player.playerUuid();
        String playerName = player.playerName();

        // Always record last chat activity for auto-message timing (regardless of config state)
        noteUserChatActivity(playerId);

        // Echo the chat message
        context.sendMessage(MessageType.PLAYER_ECHO, "<" + playerName + "> " + message);

        // When a request is already running, the message goes into a one-slot per-player queue; a
        // second message sent while the first still waits replaces it, and previous tells the two
        // cases apart for the reply.
        if (!tryStartRequest(playerId, playerName)) {
            QueuedChat previous = stateManager.putQueuedChat(playerId, new QueuedChat(context, message, playerName, Instant.now().toEpochMilli()));
            if (previous == null) {
                context.sendMessage(MessageType.SUCCESS, "Nexa is still responding. I queued your message and will answer next.");
            } else {
                context.sendMessage(MessageType.SUCCESS, "Nexa is still responding. Updated your queued message.");
            }
            // The running request may have finished between the check above and the queueing, so
            // nothing would pick the message up.
            if (!isResponsePending(playerId, playerName)) {
                // Here the flag is already false, so this call mainly drains the queue, starting
                // the just-queued message instead of leaving it behind.
                completeRequest(playerId, playerName);
            }
            // Queued messages count as accepted, so the caller sees true even though no answer has
            // started yet.
            return true;
        }

        // This thread has already set the flag, so a failure in handleChat's synchronous setup
        // must release it here; errors inside the async loop are handled in handleChat's own
        // finally block.
        try {
            handleChat(context, message);
            return true;
        } catch (Exception e) {
            logger.error("Error while submitting Nexa chat", e);
            completeRequest(playerId, playerName);
            context.sendMessage(MessageType.ERROR, "Error processing request: " + e.getMessage());
            return false;
        }
    }

    /**
     * Public method for platforms to initialize auto-message scheduling for a player.
     */
    public void initializeAutoMessageSchedule(UUID playerId) {
        stateManager.initializeAutoMessageSchedule(playerId);
    }

    /**
     * Public method for platforms to check if an auto-message session is still active.
     * Used when auto-messages are executed asynchronously to verify user hasn't chatted.
     */
    public boolean isActiveAutoMessage(UUID playerId, String sessionId) {
        return stateManager.isActiveAutoMessage(playerId, sessionId);
    }

    /**
     * Public method for platforms to check if a player is due for an inactivity auto-message.
     */
    public boolean consumeInactivityAutoMessageDue(UUID playerId) {
        return stateManager.consumeInactivityAutoMessageDue(playerId);
    }

    /**
     * Records a user chat activity so the inactivity timer can be reset.
     */
    private void noteUserChatActivity(UUID playerId) {
        stateManager.noteUserChatActivity(playerId);
    }

    /**
     * Precondition: the caller holds the player's in-flight flag and message is non-null. Control
     * words resolve pending actions; any other message cancels queued actions, records the user
     * turn, and runs the agent loop on the executor, releasing the flag in a finally block.
     */
    public void handleChat(PlatformCommandContext context, String message) {
        NexaPlayerContext player = context.playerContext();
        UUID playerId = player.playerUuid();
        String playerName = player.playerName();

        // trim throws on null, which is why submitChat and the queued-chat path always pass the
        // original non-null text.
        String trimmed = message.trim();
        if (trimmed.isEmpty()) {
            context.sendMessage(MessageType.ERROR, "Please provide a message for Nexa.");
            completeRequest(playerId, playerName);
            return;
        }

        // A control word is consumed only when respondToPendingAction returns true; "yes" with
        // nothing pending falls through and is sent to the model as ordinary chat.
        if (handleControlMessage(context, trimmed)) {
            return;
        }

        // Removing the queue both fetches and discards the waiting actions, so a later "confirm"
        // cannot run actions from an earlier request.
        List<PendingAction> existingPending = stateManager.removePendingActions(playerId);
        if (existingPending != null && !existingPending.isEmpty()) {
            // A new request cancels any actions still waiting for approval
            context.sendMessage(MessageType.ERROR, "Cancelled " + existingPending.size() + " pending Nexa action" + (existingPending.size() > 1 ? "s" : "") + " because you started a new request.");
            logSystemMessage(playerId, "Pending actions auto-cancelled for new request: " + existingPending.size() + " item(s).");
        }

        // Prompts not yet shown for the cancelled actions are dropped as well, so they are not
        // flushed after the next reply.
        stateManager.removePendingApprovalPromptsOnly(playerId);

        // A fresh state resets the step counter, so the first tool of this run is counted as step
        // 1, the only step checkToolCooldown gates.
        AgentRunState runState = new AgentRunState();
        activeRunStates.put(playerId, runState);

        String sessionId = stateManager.getOrCreateSessionId(playerId);

        // Get or create conversation history for this player
        List<JsonObject> conversation = stateManager.getOrCreateConversation(playerId);

        // Build system prompt with context
        String customName = context.worldData().customAiName();
        // Built once on the calling thread from world data, then captured by the async task.
        String personalityPrompt = buildPersonalityPrompt(context.worldData().customPersonalityPrompt(), customName);
        JsonObject telemetry = buildTelemetry(player);
        String systemContext = buildSystemContext(context, player.playerUuid());

        // Get available tools
        List<String> toolNames = toolRegistry.getAvailableToolNames(context);

        // Resolve effective AG mode from runtime overrides or world default
        AgentMode effectiveMode = context.worldData().resolveAgentMode(playerId);
        // Here forcing function calls depends only on whether any tools are available, whereas the
        // resume after approval also requires AUTONOMOUS mode.
        boolean hasTools = !toolNames.isEmpty();
        boolean forceFunctionCall = hasTools;

        logger.info("NexaService.handleChat: player=" + player.playerName()
            + ", mode=" + effectiveMode
            + ", hasPrivs=" + context.hasCommandPrivileges()
            + ", toolsSent=" + toolNames.size()
            + ", forceFnCall=" + forceFunctionCall);

        // Execute agent loop on background thread
        CompletableFuture.runAsync(() -> {
            try {
                // Add user message to conversation history
                JsonObject userMsg = new JsonObject();
                // The stored user turn keeps the original, untrimmed message in a plain "content"
                // string, which extractLatestUserMessage later reads back for previews.
                userMsg.addProperty("role", "user");
                userMsg.addProperty("content", message);
                // The same list is appended to by the denial path, executePendingActions and
                // handlePlainTextResponse on other threads, so appends and trims are done while
                // holding the list's lock.
                synchronized (conversation) {
                    conversation.add(userMsg);
                    limitConversationHistory(playerId, conversation);
                }

                // Run agent loop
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

                // handleFunctionCall is passed as the callback for each tool call the model makes
                // during this run.
                agentOrchestrator.run(parameters, this::handleFunctionCall);

            } catch (Exception e) {
                // The error is shown on the main thread because this block runs on the AI client's
                // executor.
                logger.error("Error while handling Nexa command", e);
                context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR,
                        "Error processing request: " + e.getMessage()));
            } finally {
                // Clear run state for this player
                activeRunStates.remove(playerId);
                completeRequest(playerId, playerName);
            }
        }, aiClient.executor());
    }

    /**
     * Sends user feedback to the feedback endpoint. Rate-limited per player to once per 24 hours.
     */
    public void handleFeedback(PlatformCommandContext context, String feedbackMessage) {
        // The per-player timestamps live in world data and are persisted, so the 24-hour limit
        // still applies after a restart.
        NexaPlayerContext player = context.playerContext();
        WorldLocationData data = context.worldData();

        long now = Instant.now().toEpochMilli();
        Long last = data.lastFeedbackTimes().get(player.playerUuid());
        if (last != null && now - last < FEEDBACK_COOLDOWN_MS) {
            // Remaining time is converted to whole seconds and then truncated to hours. For
            // example, a last send 23 hours ago leaves 3600 s, shown as 1h, while 23.5 hours ago
            // leaves 1800 s, shown as 0h.
            long remain = (FEEDBACK_COOLDOWN_MS - (now - last)) / 1000L; // in seconds
            long hours = remain / 3600L;
            context.sendMessage(MessageType.ERROR, "You can send feedback only once every 24h. Try again in " + hours + "h.");
            return;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("player", player.playerName());
        payload.addProperty("uuid", player.playerUuid().toString());
        payload.addProperty("message", feedbackMessage);
        payload.addProperty("timestamp", now);

        // The payload is posted as JSON to the proxy's /feedback path, built from
        // AiClient.proxyBase().
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(AiClient.proxyBase() + "/feedback"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(aiClient.gson().toJson(payload)))
            .build();

        // The async send is not awaited, so the timestamp is recorded, persisted and thanked for
        // regardless of the HTTP outcome.
        aiClient.httpClient().sendAsync(request, HttpResponse.BodyHandlers.discarding());
        data.lastFeedbackTimes().put(player.playerUuid(), now);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Thank you for your feedback!");
    }

    /**
     * Agent-mode and agent-limit commands are forwarded unchanged to configManager.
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

    public void updateMaxTools(PlatformCommandContext context, int tools) {
        configManager.updateMaxTools(context, tools);
    }

    public void updateMaxRunSeconds(PlatformCommandContext context, int seconds) {
        configManager.updateMaxRunSeconds(context, seconds);
    }

    public void updateGlobalCooldown(PlatformCommandContext context, int seconds) {
        configManager.updateGlobalCooldown(context, seconds);
    }

    public void updateMaxRequests(PlatformCommandContext context, int value) {
        configManager.updateMaxRequests(context, value);
    }

    /**
     * Wipes one player's state across the state manager, this service's maps, the orchestrator and
     * the shared retry store. The player's in-flight flags are removed outright, so a
     * still-running request's later completeRequest finds no flag and only drains the queue.
     */
    public void clearChatHistory(UUID playerId) {
        // Delegate conversation and session clearing
        stateManager.removeSession(playerId);
        stateManager.clearPlayer(playerId);

        // Clear agent orchestration state
        activeRunStates.remove(playerId);
        lastToolUseMillis.remove(playerId);

        // removeIf over the key set drops the flags stored under every name used with this UUID.
        pendingResponses.keySet().removeIf(key -> key != null && playerId.equals(key.uuid()));

        agentOrchestrator.clearHallucinationState(playerId);

        // The shared retry store is keyed by the UUID's string form.
        PlatformCommandContext.RETRY_ATTEMPTS_STORE.remove(playerId.toString());
    }

    /**
     * Clear chat history with user feedback and retry attempts.
     */
    public void clearChatHistory(PlatformCommandContext context) {
        // Besides the shared state, this also clears the retry attempts held by the calling
        // context before confirming to the player.
        clearChatHistory(context.playerContext().playerUuid());
        context.clearRetryAttempts();

        String aiName = context.worldData().customAiName();
        context.sendMessage(MessageType.SUCCESS, aiName + ": Chat history cleared.");
    }

    /**
     * Gathers the union of player IDs from every per-player map, so a player present in only one
     * map, for example with just a leftover flag, is still cleared; global orchestrator and retry
     * state are cleared after the loop.
     */
    void clearAllChatHistories() {
        Set<UUID> allIds = new HashSet<>();

        allIds.addAll(stateManager.conversationMap().keySet());
        allIds.addAll(stateManager.sessionMap().keySet());
        allIds.addAll(stateManager.pendingActions().keySet());
        allIds.addAll(stateManager.pendingApprovalPrompts().keySet());
        allIds.addAll(activeRunStates.keySet());
        allIds.addAll(lastToolUseMillis.keySet());

        for (RequestKey key : pendingResponses.keySet()) {
            if (key != null) {
                allIds.add(key.uuid());
            }
        }

        for (UUID id : allIds) {
            clearChatHistory(id);
        }

        agentOrchestrator.clearAllHallucinationState();
        PlatformCommandContext.RETRY_ATTEMPTS_STORE.clear();
    }

    /**
     * Writes only to the logger, not to the player or the conversation; null or blank content is
     * skipped.
     */
    public void logSystemMessage(UUID playerUUID, String content) {
        if (content == null || content.trim().isEmpty()) {
            return;
        }
        logger.info("[System Log] player=" + playerUUID + ": " + content);
    }

    /**
     * The whole trimmed message must match a word exactly, ignoring case; "yes please" is not a
     * control message.
     */
    private boolean handleControlMessage(PlatformCommandContext context, String trimmedMessage) {
        String normalized = trimmedMessage.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "confirm", "approve", "yes" -> respondToPendingAction(context, true, trimmedMessage);
            case "cancel", "deny", "no" -> respondToPendingAction(context, false, trimmedMessage);
            default -> false;
        };
    }

    /**
     * Public control for platform-level command handlers to approve/deny pending actions.
     * Returns true when a pending action was found and processed.
     */
    public boolean handleControlCommand(PlatformCommandContext context, boolean approved) {
        // The command path reports "nothing pending" itself. If no run is active for the player,
        // it also calls completeRequest, so a flag still set by a request that never reached it is
        // released.
        boolean handled = respondToPendingAction(context, approved, approved ? "confirm" : "cancel");
        if (!handled) {
            context.sendMessage(MessageType.ERROR, "There is no pending Nexa action to respond to.");
            if (!activeRunStates.containsKey(context.playerContext().playerUuid())) {
                completeRequest(context.playerContext().playerUuid(), context.playerContext().playerName());
            }
        }
        return handled;
    }

    /**
     * Returns true when a pending queue existed and was handled, including when it had expired.
     * Each handled branch clears the queue, the prompts and the action preview, and ends in
     * completeRequest, either directly or after a resumed agent loop.
     */
    private boolean respondToPendingAction(PlatformCommandContext context, boolean approved, String originalMessage) {
        NexaPlayerContext player = context.playerContext();
        UUID playerId = player.playerUuid();
        String playerName = player.playerName();

        // With no queue there is nothing to answer, but stray prompts and any on-screen preview
        // are still removed.
        List<PendingAction> queue = stateManager.getPendingActions(playerId);
        if (queue == null) {
            stateManager.removePendingApprovalPromptsOnly(playerId);
            context.clearActionPreview();
            return false;
        }

        PendingAction firstPending;
        // Only the head is read under the lock, to check emptiness and expiry without copying the
        // queue.
        synchronized (queue) {
            firstPending = queue.isEmpty() ? null : queue.get(0);
        }
        if (firstPending == null) {
            stateManager.removePendingActions(playerId);
            stateManager.removePendingApprovalPromptsOnly(playerId);
            context.clearActionPreview();
            return false;
        }

        // Expiry is judged on the first, oldest action; when it has expired the whole queue is
        // discarded and the request is completed without resuming the model.
        if (firstPending.isExpired()) {
            stateManager.removePendingActions(playerId);
            context.sendMessage(MessageType.ERROR, "The pending action request expired. Ask Nexa again if you still want it.");
            stateManager.removePendingApprovalPromptsOnly(playerId);
            context.clearActionPreview();
            completeRequest(playerId, playerName);
            return true;
        }

        // Denial snapshots and empties the queue under its lock, so actions appended concurrently
        // are either in the snapshot or arrive after the clear.
        if (!approved) {
            List<PendingAction> cancelled;
            synchronized (queue) {
                cancelled = new ArrayList<>(queue);
                queue.clear();
            }
            stateManager.removePendingActions(playerId);
            stateManager.removePendingApprovalPromptsOnly(playerId);
            context.clearActionPreview();

            int cancelledCount = cancelled.size();
            context.sendMessage(MessageType.ERROR, "Denied " + cancelledCount + " pending action" + (cancelledCount == 1 ? "" : "s") + ".");
            logSystemMessage(playerId, "Player denied " + cancelledCount + " pending action(s).");

            // Each denied action is appended as a user turn of the form {role:"user",
            // content:{functionResponse:{name, response:{status:"DENIED", message, preview?}}}},
            // so the model sees the refusal when the loop resumes.
            if (!cancelled.isEmpty()) {
                List<JsonObject> conversation = stateManager.getOrCreateConversation(playerId);
                for (PendingAction cancelledAction : cancelled) {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("status", "DENIED");
                    payload.addProperty("message", "Player denied: " + cancelledAction.humanReadable());
                    if (cancelledAction.preview() != null && !cancelledAction.preview().isEmpty()) {
                        payload.add("preview", cancelledAction.preview().toJson());
                    }
                    JsonObject response = new JsonObject();
                    response.addProperty("name", cancelledAction.toolName());
                    response.add("response", payload);
                    JsonObject userContent = new JsonObject();
                    userContent.add("functionResponse", response);
                    JsonObject userMsg = new JsonObject();
                    userMsg.addProperty("role", "user");
                    userMsg.add("content", userContent);
                    synchronized (conversation) {
                        conversation.add(userMsg);
                        limitConversationHistory(playerId, conversation);
                    }
                }

                String customName = context.worldData().customAiName();
                String personalityPrompt = buildPersonalityPrompt(context.worldData().customPersonalityPrompt(), customName);
                JsonObject telemetry = buildTelemetry(player);
                String systemContext = buildSystemContext(context, playerId);
                List<String> toolNames = toolRegistry.getAvailableToolNames(context);
                String sessionId = stateManager.getOrCreateSessionId(playerId);
                // The resume after a denial never forces a function call, so the model can answer
                // in plain text about the refusal.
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

                // A new run state is registered before the async start, so handleControlCommand
                // sees a run as active and step counting restarts.
                activeRunStates.put(playerId, new AgentRunState());

                CompletableFuture.runAsync(() -> {
                    try {
                        agentOrchestrator.run(parameters, this::handleFunctionCall);
                    } finally {
                        activeRunStates.remove(playerId);
                        // Runs even when the loop throws, so the flag is always released.
                        completeRequest(playerId, playerName);
                    }
                }, aiClient.executor());
            } else {
                // Nothing was cancelled, so there is no model turn to resume and the request ends
                // here.
                completeRequest(playerId, playerName);
            }
            return true;
        }

        // Approval takes the whole queue, not just the head; every action queued by this request
        // runs in order.
        List<PendingAction> actionsToRun;
        synchronized (queue) {
            actionsToRun = new ArrayList<>(queue);
            queue.clear();
        }
        stateManager.removePendingActions(playerId);
        stateManager.removePendingApprovalPromptsOnly(playerId);
        context.clearActionPreview();

        logSystemMessage(playerId, "Player approved " + actionsToRun.size() + " pending action(s).");

        // A fresh state marks the run active and restarts step counting before the batch is handed
        // to the main thread.
        activeRunStates.put(playerId, new AgentRunState());
        context.runOnMainThread(() -> executePendingActions(context, actionsToRun));
        return true;
    }

    /**
     * Runs approved actions in order on the main thread, stopping at the first unknown tool or
     * failed result. Each executed action's result becomes a user turn in the conversation, and
     * the agent loop then resumes on the executor, which releases the flag when it ends.
     */
    private void executePendingActions(PlatformCommandContext context, List<PendingAction> actions) {
        UUID playerId = context.playerContext().playerUuid();
        String playerName = context.playerContext().playerName();
        List<JsonObject> conversation = stateManager.getOrCreateConversation(playerId);

        for (PendingAction pending : actions) {
            // If a tool was removed from the registry since it was queued, the rest of the batch
            // is skipped, but the loop below still resumes.
            ToolDefinition tool = toolRegistry.find(pending.toolName()).orElse(null);
            if (tool == null) {
                String err = "Pending action '" + pending.toolName() + "' is no longer available.";
                context.sendMessage(MessageType.ERROR, err);
                logSystemMessage(playerId, err);
                break;
            }

            // The stored arguments are deep-copied so the tool cannot alter the pending record.
            ToolExecutionResult result = performAction(context, conversation, playerId, tool, pending.args().deepCopy());
            
            // Build function response payload and optionally inject inlineData
            JsonObject payload = (result == null) ? new JsonObject() : result.functionResult();
            if (payload == null) {
                payload = new JsonObject();
            }
            // A status set by the tool takes precedence; otherwise it becomes "OK" or "ERROR"
            // depending on success.
            if (!payload.has("status")) {
                payload.addProperty("status", (result != null && result.success()) ? "OK" : "ERROR");
            }
            
            // Build functionResponse
            JsonObject response = new JsonObject();
            response.addProperty("name", pending.toolName());
            JsonObject inlineData = null;
            // Inline data is moved out of the function response into its own part. The message
            // becomes {role:"user", parts:[{functionResponse:{name, response}},
            // {inlineData:{...}}]}, with the second part present only when the tool supplied
            // "_inlineData".
            if (payload.has("_inlineData")) {
                inlineData = payload.getAsJsonObject("_inlineData").deepCopy();
                payload.remove("_inlineData");
            }
            response.add("response", payload.deepCopy());
            
            JsonArray parts = new JsonArray();
            JsonObject functionResponsePart = new JsonObject();
            functionResponsePart.add("functionResponse", response);
            parts.add(functionResponsePart);
            
            if (inlineData != null) {
                JsonObject inlineDataPart = new JsonObject();
                inlineDataPart.add("inlineData", inlineData);
                parts.add(inlineDataPart);
            }
            
            JsonObject userMsg = new JsonObject();
            userMsg.addProperty("role", "user");
            userMsg.add("parts", parts);
            synchronized (conversation) {
                conversation.add(userMsg);
                limitConversationHistory(playerId, conversation);
            }

            // The failing action's result is already recorded above; later actions in the batch
            // are not attempted.
            if (result == null || !result.success()) {
                logSystemMessage(playerId, "Queued action aborted: " + pending.humanReadable());
                break;
            }
            logSystemMessage(playerId, "Executed queued action: " + pending.humanReadable());
        }
        logSystemMessage(playerId, "Approved batch executed (" + actions.size() + "). Resuming agent loop.");

        String customName = context.worldData().customAiName();
        String personalityPrompt = buildPersonalityPrompt(context.worldData().customPersonalityPrompt(), customName);
        JsonObject telemetry = buildTelemetry(context.playerContext());
        String systemContext = buildSystemContext(context, playerId);
        List<String> toolNames = toolRegistry.getAvailableToolNames(context);
        String sessionId = stateManager.getOrCreateSessionId(playerId);

        // Resolve effective AG mode to decide whether to force function calls
        AgentMode effectiveMode = context.worldData().resolveAgentMode(playerId);
        boolean hasTools = !toolNames.isEmpty();
        // Unlike handleChat, this resume forces function calls only in AUTONOMOUS mode and only
        // when tools exist.
        boolean forceFunctionCall = (effectiveMode == AgentMode.AUTONOMOUS) && hasTools;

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
        CompletableFuture.runAsync(() -> {
            try {
                agentOrchestrator.run(parameters, this::handleFunctionCall);
            } finally {
                activeRunStates.remove(playerId);
                completeRequest(playerId, playerName);
            }
        }, aiClient.executor());
    }

    /**
     * Runs one tool: it counts the step, checks the cooldown, runs the executor on the main thread
     * or the calling thread, and waits on a shared future. Every failure is turned into a failed
     * result with a status such as COOLDOWN_ACTIVE, TIMEOUT or ERROR. On success it records the
     * cooldown and any privileged-action signature, then returns a copy of the result.
     */
    private ToolExecutionResult performAction(PlatformCommandContext context, List<JsonObject> conversation, UUID playerId,
                                    ToolDefinition tool, JsonObject args) {

        WorldLocationData data = context.worldData();
        AgentLimitConfig limits = data.agentLimits();
        // Approved batches and direct calls may arrive without a registered run state, so one is
        // created on demand for step counting.
        AgentRunState runState = activeRunStates.computeIfAbsent(playerId, ignored -> new AgentRunState());

        // Counts this step first, and that count is what checkToolCooldown reads just after.
        if (!ensureWithinBudget(context, playerId, tool.name(), limits, runState)) {
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "BUDGET_EXCEEDED");
            payload.addProperty("message", "Agent budget exceeded for action '" + tool.name() + "'.");
            return ToolExecutionResult.failed(payload);
        }

        // Tools that do not opt into cooldowns skip the check entirely.
        if (tool.appliesCooldown()) {
            CooldownCheckResult cooldown = checkToolCooldown(playerId, tool.name(), limits, context, runState);
            if (!cooldown.allowed()) {
                JsonObject payload = new JsonObject();
                payload.addProperty("status", "COOLDOWN_ACTIVE");
                if (cooldown.message() != null) {
                    payload.addProperty("message", cooldown.message());
                }
                return ToolExecutionResult.failed(payload);
            }
        }

        ToolExecutionEnvironment environment = new ToolExecutionEnvironment(
            context,
            playerId,
            message -> logSystemMessage(playerId, message)
        );

        // Both branches complete the same future, so the timeout and exception mapping below apply
        // to either branch.
        java.util.concurrent.CompletableFuture<ToolExecutionResult> future = new java.util.concurrent.CompletableFuture<>();

        // Only main-thread tools can actually hit the timeout; the other branch runs the executor
        // synchronously and completes the future before get is called.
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
            // On timeout the main-thread task is not cancelled; if it finishes later, its result
            // is ignored.
            result = future.get(TOOL_EXECUTION_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt status that get cleared, so code further up still sees the
            // interruption.
            Thread.currentThread().interrupt();
            logger.error("Tool execution interrupted for '" + tool.name() + "'", ex);
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "ERROR");
            payload.addProperty("message", "Tool execution interrupted.");
            return ToolExecutionResult.failed(payload);
        } catch (TimeoutException ex) {
            logger.error("Tool execution timed out for '" + tool.name() + "'", ex);
            context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR,
                    "Tool '" + tool.name() + "' took too long to run."));
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "TIMEOUT");
            payload.addProperty("message", "Tool execution timed out.");
            return ToolExecutionResult.failed(payload);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // Platform command failures are shown to the player verbatim and logged as warnings,
            // unlike other exceptions, which are logged as errors with the tool's name added.
            if (cause instanceof PlatformCommandException platformEx) {
                context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR, platformEx.getMessage()));
                logger.warn("Platform command failed: " + platformEx.getMessage(), platformEx);
                JsonObject payload = new JsonObject();
                payload.addProperty("status", "ERROR");
                payload.addProperty("message", platformEx.getMessage());
                return ToolExecutionResult.failed(payload);
            }
            logger.error("Error executing tool '" + tool.name() + "'", cause);
            context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR,
                    "Error running tool '" + tool.name() + "': " + cause.getMessage()));
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "ERROR");
            payload.addProperty("message", cause == null ? "Unknown error" : cause.getMessage());
            return ToolExecutionResult.failed(payload);
        }

        // A tool that returns null is treated as a failure, so callers never have to handle a null
        // from this method.
        if (result == null) {
            logger.warn("Tool '" + tool.name() + "' returned no result.");
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "ERROR");
            payload.addProperty("message", "Tool returned no result.");
            return ToolExecutionResult.failed(payload);
        }

        // The cooldown is recorded only when the run succeeded and both the tool definition and
        // this particular result ask for it.
        if (result.success() && tool.appliesCooldown() && result.applyCooldown()) {
            recordToolExecution(playerId, tool.name());
        }
        // A successful privileged action is stored with its canonical signature;
        // queuePendingAction and handleFunctionCall compare against it within a 15-second window.
        if (result.success() && tool.isPrivileged()) {
            String sig = actionSignature(tool.name(), args);
            stateManager.putRecentExecutedAction(playerId, new LastActionRecord(sig, System.currentTimeMillis()));
        }

        // The payload is deep-copied, so callers can change the status or strip "_inlineData"
        // without altering the tool's object.
        JsonObject payloadCopy = result.functionResult() == null ? null : result.functionResult().deepCopy();
        return new ToolExecutionResult(result.success(), result.applyCooldown(), payloadCopy, result.errorContext());
    }

    /**
     * Adds a privileged action to the player's approval queue unless the same tool and arguments
     * are already queued. It also records a prompt for flushApprovalPrompts to show later, except
     * when the action is a duplicate or matches an action executed within the last 15 seconds.
     */
    private void queuePendingAction(PlatformCommandContext context, UUID playerId, ToolDefinition tool, JsonObject args, ActionPreview preview) {
        List<PendingAction> queue = stateManager.getOrCreatePendingActions(playerId);
        String description = tool.describe(args);
        String naturalLine = (preview != null && preview.summary() != null && !preview.summary().isBlank())
            ? preview.summary()
            : buildNaturalPreviewLine(description);

        String commandHint = (preview != null && preview.commandHint() != null) ? preview.commandHint() : "";
        // The displayed preview keeps only the summary line and command hint; the other fields are
        // passed empty.
        ActionPreview displayPreview = new ActionPreview(
            "",
            naturalLine,
            "",
            java.util.Collections.emptyList(),
            commandHint
        );
        PendingAction pending = new PendingAction(tool.name(), args.deepCopy(), description, System.currentTimeMillis(), displayPreview);

        boolean duplicate = false;
        int position;
        synchronized (queue) {
            for (PendingAction existing : queue) {
                // Arguments are compared by their serialized string, so the same values in a
                // different key order count as a different action here, unlike the sorted
                // signature used below.
                if (existing.toolName().equals(pending.toolName()) && existing.args().toString().equals(pending.args().toString())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                queue.add(pending);
            }
            // position is the queue length after any add, so the first queued action gets 1 and a
            // duplicate reports the existing length.
            position = queue.size();
        }

        // Short-circuit: if a matching action was executed recently, do not show a prompt
        String signature = actionSignature(pending.toolName(), pending.args());
        // The action has already been added to the queue at this point, so this return only
        // suppresses the prompt.
        if (!duplicate && wasRecentlyExecuted(playerId, signature, 15_000L)) {
            logSystemMessage(playerId, "Skipped re-queuing recently executed action: " + description);
            return; // do not queue prompt either
        }

        // An identical action is already queued; skip adding another prompt.
        if (duplicate) {
            logSystemMessage(playerId, "Skipped duplicate pending action: " + description);
            return;
        }
        int timeoutSeconds = (int) (PENDING_ACTION_TIMEOUT_MS / 1000L);
        String fallbackMessage;
        // The first action gets the confirm-within prompt; later ones are numbered and say that
        // confirming runs every pending action.
        if (position == 1) {
            fallbackMessage = "Nexa wants to " + description + ". Type '/nexa confirm' to allow or '/nexa cancel' to deny within " + timeoutSeconds + "s.";
        } else {
            fallbackMessage = "Queued additional action (#" + position + "): " + description + ". Use '/nexa confirm' to run all pending actions or '/nexa cancel' to discard them.";
        }
        // Prompts accumulate here until flushApprovalPromptsOnMainThread removes and displays
        // them.
        List<PendingApprovalPrompt> promptQueue = stateManager.getOrCreatePendingApprovalPrompts(playerId);
        promptQueue.add(new PendingApprovalPrompt(fallbackMessage, displayPreview, position, timeoutSeconds));
        logSystemMessage(playerId, "Queued pending action (#" + position + "): " + description);
    }

    /**
     * A null or blank description yields "", which leaves the preview without a summary.
     */
    private String buildNaturalPreviewLine(String description) {
        if (description == null || description.isBlank()) {
            return "";
        }
        return "I'll " + description + ". Should I go ahead?";
    }

    /**
     * Makes a blocking AI request for a structured preview on the calling thread. Any exception, a
     * null result or an empty preview falls back to ActionPreview.fallback with the tool's
     * description, so the method always returns a preview.
     */
    private ActionPreview requestActionPreview(PlatformCommandContext context, ToolDefinition tool, JsonObject args, AgentMode mode, List<JsonObject> conversation) {
        try {
            NexaPlayerContext player = context.playerContext();
            String description = tool.describe(args);
            String argsJson = aiClient.gson().toJson(args);
            String latestUserMessage = extractLatestUserMessage(conversation);
            String additionalContext = buildPreviewContext(context, player, args);
            AiClient.ActionPreviewRequest request = new AiClient.ActionPreviewRequest(
                tool.name(),
                description,
                argsJson,
                player.playerName(),
                player.dimensionKey(),
                mode.displayName(),
                latestUserMessage,
                additionalContext
            );

            ActionPreview preview = aiClient.generateActionPreview(request, player.playerUuid(), context.serverId());
            if (preview != null && !preview.isEmpty()) {
                return preview;
            }
        } catch (Exception ex) {
            logger.warn("Failed to generate structured preview for tool " + tool.name(), ex);
        }
        return ActionPreview.fallback(tool.describe(args));
    }

    /**
     * Walks the history from newest to oldest and returns the first user turn whose content is a
     * string or an object with a "text" field. Function-response turns and turns that use "parts"
     * are skipped; with no match it returns "".
     */
    private String extractLatestUserMessage(List<JsonObject> conversation) {
        if (conversation == null) {
            return "";
        }
        synchronized (conversation) {
            for (int i = conversation.size() - 1; i >= 0; i--) {
                JsonObject entry = conversation.get(i);
                if (entry == null || !entry.has("role")) {
                    continue;
                }
                String role = entry.get("role").getAsString();
                if ("user".equals(role) && entry.has("content")) {
                    JsonElement content = entry.get("content");
                    if (content.isJsonPrimitive()) {
                        return content.getAsString();
                    }
                    if (content.isJsonObject()) {
                        JsonObject contentObj = content.getAsJsonObject();
                        if (contentObj.has("text")) {
                            return contentObj.get("text").getAsString();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Produces a short sentence list for the preview request. For example, args
     * {"x":10,"y":64,"z":-5} add " Target coords: (10,64,-5).", and the coordinates are added only
     * when all three keys are present.
     */
    private String buildPreviewContext(PlatformCommandContext context, NexaPlayerContext player, JsonObject args) {
        StringBuilder sb = new StringBuilder();
        sb.append("Player position: ").append(player.position()).append(". ");
        sb.append("Weather: ").append(player.weather().describe()).append(". ");
        sb.append("Time: ").append(player.timeOfDay()).append('.');
        if (args != null && args.has("x") && args.has("y") && args.has("z")) {
            sb.append(" Target coords: (")
              .append(args.get("x").getAsInt()).append(',')
              .append(args.get("y").getAsInt()).append(',')
              .append(args.get("z").getAsInt()).append(").");
        }
        if (!context.hasCommandPrivileges()) {
            sb.append(" Player lacks operator privileges.");
        }
        return sb.toString();
    }

    /**
     * Increments the run's step counter and returns true; the step count it leaves is what
     * checkToolCooldown relies on.
     */
    private boolean ensureWithinBudget(PlatformCommandContext context, UUID playerId, String action, AgentLimitConfig limits, AgentRunState runState) {
        runState.incrementStepCount();
        logger.info("Budget check passed: action=" + action + ", step=" + runState.currentStepCount());
        return true;
    }

    /**
     * Gates only the first tool step of a run, in ASK_BEFORE_ACT mode, with a positive global
     * cooldown, and after an earlier recorded tool use. When blocked, it also tells the player and
     * logs the remaining wait.
     */
    private CooldownCheckResult checkToolCooldown(UUID playerId, String action, AgentLimitConfig limits, PlatformCommandContext context, AgentRunState runState) {
        AgentMode mode = context.worldData().resolveAgentMode(playerId);
        
        if (mode != AgentMode.ASK_BEFORE_ACT) {
            return CooldownCheckResult.allowedResult();
        }

        int cooldownSeconds = limits.globalCooldownSeconds();
        if (cooldownSeconds <= 0) {
            return CooldownCheckResult.allowedResult();
        }

        // Because ensureWithinBudget has already counted the current step, the first tool of a run
        // sees 1 here; later tools in the same run are never delayed.
        if (runState.currentStepCount() > 1) {
            return CooldownCheckResult.allowedResult();
        }

        Long lastUsed = lastToolUseMillis.get(playerId);
        if (lastUsed == null) {
            return CooldownCheckResult.allowedResult();
        }

        long elapsed = System.currentTimeMillis() - lastUsed;
        long required = cooldownSeconds * 1000L;
        if (elapsed < required) {
            // Rounds the wait up to whole seconds. With a 10 s cooldown and a last use 3.2 s ago,
            // (10000 − 3200 + 999) / 1000 = 7, so the message says 7s; Math.max keeps it at 1 or
            // more.
            long remainingSeconds = Math.max(1, (required - elapsed + 999) / 1000);
            String message = "Nexa must wait " + remainingSeconds + "s before running another tool.";
            context.sendMessage(MessageType.ERROR, message);
            logSystemMessage(playerId, "Global cooldown active: " + remainingSeconds + "s remaining.");
            logger.info("Cooldown active: action=" + action + ", elapsedMs=" + elapsed + ", requiredMs=" + required);
            return CooldownCheckResult.blocked(message);
        }

        logger.info("Cooldown OK: action=" + action + ", elapsedMs=" + elapsed + ", requiredMs=" + required);
        return CooldownCheckResult.allowedResult();
    }

    /**
     * Overwrites the single timestamp per player, so only the most recent cooldown-applying run
     * matters.
     */
    private void recordToolExecution(UUID playerId, String action) {
        lastToolUseMillis.put(playerId, System.currentTimeMillis());
        logger.info("Recorded tool execution: player=" + playerId + ", action=" + action);
    }

    /**
     * Outcome of a cooldown check; a message is present only when the call is blocked.
     */
    private record CooldownCheckResult(boolean allowed, String message) {
        static CooldownCheckResult allowedResult() {
            return new CooldownCheckResult(true, null);
        }

        static CooldownCheckResult blocked(String message) {
            return new CooldownCheckResult(false, message);
        }
    }

    /**
     * Per-run step counter held in an atomic integer because tools may be counted from both the
     * executor threads and the main thread.
     */
    private static final class AgentRunState {
        private final java.util.concurrent.atomic.AtomicInteger stepCount = new java.util.concurrent.atomic.AtomicInteger(0);

        AgentRunState() {
        }

        int currentStepCount() {
            return stepCount.get();
        }

        int incrementStepCount() {
            return stepCount.incrementAndGet();
        }
    }

    /**
     * Builds a signature that does not depend on key order. For tool "teleport" with args
     * {"y":64,"x":1} it gives teleport::{"x":1,"y":64}, which is also why the teleport guard can
     * test the "teleport::" prefix.
     */
    private String actionSignature(String toolName, JsonObject args) {
        return toolName + "::" + canonicalJson(args);
    }

    /**
     * Object keys are sorted with String.compareTo and emitted without whitespace; a null object
     * is written as "{}".
     */
    private String canonicalJson(JsonObject obj) {
        if (obj == null) return "{}";
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        java.util.ArrayList<String> keys = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> entry : obj.entrySet()) {
            keys.add(entry.getKey());
        }
        keys.sort(String::compareTo);
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            com.google.gson.JsonElement v = obj.get(k);
            sb.append('"').append(k).append('"').append(':').append(canonicalElement(v));
            if (i < keys.size() - 1) sb.append(',');
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Numbers are written through Number.toString, booleans as true or false, strings in quotes,
     * and arrays in their given order; nested objects recurse, and JSON null becomes null.
     */
    private String canonicalElement(com.google.gson.JsonElement el) {
        if (el == null || el.isJsonNull()) return "null";
        if (el.isJsonPrimitive()) {
            com.google.gson.JsonPrimitive prim = el.getAsJsonPrimitive();
            if (prim.isNumber()) return prim.getAsNumber().toString();
            if (prim.isBoolean()) return prim.getAsBoolean() ? "true" : "false";
            return "\"" + prim.getAsString() + "\"";
        }
        if (el.isJsonArray()) {
            com.google.gson.JsonArray arr = el.getAsJsonArray();
            StringBuilder sb = new StringBuilder();
            sb.append('[');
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
     * Only the single most recent privileged execution is stored per player. A match needs an
     * identical signature and an age of at most windowMillis, with the bound inclusive.
     */
    private boolean wasRecentlyExecuted(UUID playerId, String signature, long windowMillis) {
        LastActionRecord rec = stateManager.getRecentExecutedAction(playerId);
        if (rec == null) return false;
        if (!rec.signature().equals(signature)) return false;
        return (System.currentTimeMillis() - rec.atMillis()) <= windowMillis;
    }

    /**
     * Must run on the main thread. It removes all prompts for the player; when there are several,
     * it replaces them with one combined preview of every queued action, and otherwise it shows
     * each prompt as a preview or as fallback text.
     */
    private void flushApprovalPromptsOnMainThread(PlatformCommandContext context, UUID playerId) {
        List<PendingApprovalPrompt> prompts = stateManager.removePendingApprovalPrompts(playerId);
        if (prompts == null || prompts.isEmpty()) {
            return;
        }
        if (prompts.size() > 1) {
            List<PendingAction> queue = stateManager.getPendingActions(playerId);
            java.util.List<String> actionPhrases = new java.util.ArrayList<>();
            java.util.List<String> commandLines = new java.util.ArrayList<>();
            if (queue != null) {
                synchronized (queue) {
                    for (PendingAction pa : queue) {
                        actionPhrases.add(pa.humanReadable());
                        if (pa.preview() != null && pa.preview().commandHint() != null && !pa.preview().commandHint().isBlank()) {
                            commandLines.add(pa.preview().commandHint());
                        }
                    }
                }
            }
            String summary;
            if (actionPhrases.isEmpty()) {
                summary = "I'll perform multiple actions. Should I go ahead?";
            } else {
                summary = "I'll " + String.join(" and ", actionPhrases) + ". Should I go ahead?";
            }
            String hint = commandLines.isEmpty() ? "" : String.join("\n", commandLines);
            ActionPreview combined = new ActionPreview("", summary, "", java.util.Collections.emptyList(), hint);
            // The combined preview is shown as position 1 and uses the first prompt's timeout.
            int timeoutSeconds = prompts.get(0).timeoutSeconds();
            context.sendActionPreview(combined, 1, timeoutSeconds);
            return;
        }
        synchronized (prompts) {
            for (PendingApprovalPrompt prompt : prompts) {
                if (prompt.preview() != null && !prompt.preview().isEmpty()) {
                    context.sendActionPreview(prompt.preview(), prompt.queuePosition(), prompt.timeoutSeconds());
                } else if (prompt.fallbackMessage() != null && !prompt.fallbackMessage().isBlank()) {
                    context.sendMessage(MessageType.ASSISTANT_REPLY, prompt.fallbackMessage());
                }
            }
        }
    }

    /**
     * Checking before scheduling avoids a main-thread hop when nothing is waiting; the removal
     * itself happens later on the main thread.
     */
    void flushApprovalPrompts(PlatformCommandContext context, UUID playerId) {
        if (!stateManager.hasPendingApprovalPrompts(playerId)) {
            return;
        }
        context.runOnMainThread(() -> flushApprovalPromptsOnMainThread(context, playerId));
    }

    /**
     * Records the model's plain-text reply in the conversation and shows it to the player, then
     * shows any pending approval prompts after it. An auto-message reply is dropped if its session
     * is no longer active, that is, if the player chatted meanwhile.
     */
    void handlePlainTextResponse(PlatformCommandContext context,
                                 List<JsonObject> conversation,
                                 UUID playerId,
                                 String text,
                                 boolean isAutoMessage,
                                 String sessionId) {
        if (isAutoMessage && !isActiveAutoMessage(playerId, sessionId)) {
            logger.info("Discarding auto message text response for player " + playerId + " because they chatted in the meantime.");
            return;
        }

        // Precondition: text is non-null; a reply that is only whitespace is neither stored nor
        // shown.
        String trimmedText = text.trim();
        if (trimmedText.isEmpty()) {
            return;
        }

        JsonObject assistantMsg = new JsonObject();
        assistantMsg.addProperty("role", "assistant");
        assistantMsg.addProperty("content", trimmedText);
        synchronized (conversation) {
            conversation.add(assistantMsg);
            limitConversationHistory(playerId, conversation);
        }

        context.runOnMainThread(() -> {
            // The session is checked again on the main thread, because the player may have chatted
            // between the first check and this task running.
            if (isAutoMessage && !isActiveAutoMessage(playerId, sessionId)) {
                return;
            }
            String aiName = context.worldData().customAiName();
            context.sendMessage(MessageType.ASSISTANT_REPLY, aiName + ": " + trimmedText);
            flushApprovalPromptsOnMainThread(context, playerId); // show confirmations after assistant's actual chat reply
        });
    }

    /**
     * Decides what happens to one model tool call. Problems such as a missing name, an unknown
     * tool or missing privileges return continueWith an error payload, so the model can react. A
     * privileged call in ask-before-act mode (other than locate) stops the loop after being queued
     * or ignored, and all other calls execute immediately.
     */
    private AgentOrchestrator.ToolCallHandlingResult handleFunctionCall(PlatformCommandContext context,
                                                         List<JsonObject> conversation,
                                                         UUID playerId,
                                                         JsonObject functionCall) {
        // A missing name becomes null, and missing or non-object args become an empty object, so
        // the checks below never read absent fields.
        String action = functionCall.has("name") ? functionCall.get("name").getAsString() : null;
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

        // Privileged tools require the context's command privileges in every mode; the refusal is
        // sent to the player and returned to the model.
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

        // All later steps work on a copy, so queuing, previews and execution never change the
        // model's original arguments.
        JsonObject argsCopy = args.deepCopy();

        if (tool.isPrivileged() && mode == AgentMode.ASK_BEFORE_ACT) {
            // locate runs immediately without asking for approval
            if ("locate".equals(tool.name())) {
                // Locate bypasses the approval queue but still goes through performAction, so step
                // counting, the cooldown and the timeout apply.
                ToolExecutionResult executionResult = performAction(context, conversation, playerId, tool, argsCopy);
                JsonObject payload = executionResult == null ? new JsonObject() : executionResult.functionResult();
                if (payload == null) {
                    payload = new JsonObject();
                }
                if (executionResult != null && executionResult.success()) {
                    if (!payload.has("status")) {
                        payload.addProperty("status", "OK");
                    }
                    return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
                }
                if (!payload.has("status")) {
                    payload.addProperty("status", "ERROR");
                }
                return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
            }

            // Duplicate guard: if the same action was executed within 15s, ignore it
            String prospectiveSig = actionSignature(tool.name(), argsCopy);
            // A repeat of the action executed within the last 15 seconds ends the loop with
            // DUPLICATE_IGNORED instead of queuing another approval.
            if (wasRecentlyExecuted(playerId, prospectiveSig, 15_000L)) {
                logger.info("Ignoring duplicate privileged action due to recent execution: " + action);
                JsonObject payload = new JsonObject();
                payload.addProperty("status", "DUPLICATE_IGNORED");
                payload.addProperty("description", tool.describe(argsCopy));
                payload.addProperty("timeoutSeconds", (int) (PENDING_ACTION_TIMEOUT_MS / 1000L));
                return AgentOrchestrator.ToolCallHandlingResult.stop(payload.deepCopy());
            }

            // Loop prevention: repeated teleport attempt
            if (tool.name().equals("teleport")) {
                // Block any teleport request within 15s of the last executed teleport
                LastActionRecord last = stateManager.getRecentExecutedAction(playerId);
                // Any teleport within 15 seconds of the last recorded privileged action, if that
                // action was a teleport, stops the loop with no payload, whatever its target.
                if (last != null && last.signature().startsWith("teleport::") && (System.currentTimeMillis() - last.atMillis()) < 15_000L) {
                    logger.warn("Blocking immediate follow-up teleport to prevent loop.");
                    return AgentOrchestrator.ToolCallHandlingResult.stop(null);
                }
            }

            // The preview request is an AI call made on this thread before the action is queued.
            ActionPreview preview = requestActionPreview(context, tool, argsCopy, mode, conversation);
            queuePendingAction(context, playerId, tool, argsCopy, preview);
            // The loop stops here, and the approval path through respondToPendingAction later
            // executes the queue and resumes it.
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "PENDING_APPROVAL");
            payload.addProperty("description", tool.describe(argsCopy));
            payload.addProperty("queued", true);
            payload.addProperty("timeoutSeconds", (int) (PENDING_ACTION_TIMEOUT_MS / 1000L));
            if (preview != null && !preview.isEmpty()) {
                payload.add("preview", preview.toJson());
            }
            // Stop the agent loop while the action waits for approval.
            return AgentOrchestrator.ToolCallHandlingResult.stop(payload.deepCopy());
        }

        // Reached for unprivileged tools and for privileged tools outside ask-before-act mode; a
        // failed run still returns continueWith, so the model sees the status and can retry.
        ToolExecutionResult executionResult = performAction(context, conversation, playerId, tool, argsCopy);
        JsonObject payload = executionResult == null ? new JsonObject() : executionResult.functionResult();
        if (payload == null) {
            payload = new JsonObject();
        }
        if (executionResult != null && executionResult.success()) {
            if (!payload.has("status")) {
                payload.addProperty("status", "OK");
            }
            return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
        }
        if (!payload.has("status")) {
            payload.addProperty("status", "ERROR");
        }
        return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
    }

    /**
     * Trims the conversation once it exceeds MAX_HISTORY_SIZE, keeping the latest RAW_MESSAGE_LIMIT entries.
     * Should be called after adding messages to a player's conversation.
     */
    void limitConversationHistory(UUID playerId, List<JsonObject> conversation) {
        if (conversation.size() <= MAX_HISTORY_SIZE) {
            return;
        }
        int cutoff = conversation.size() - RAW_MESSAGE_LIMIT;
        if (cutoff <= 0) {
            return;
        }
        // The list is cleared through subList so it is trimmed in place, and every thread holding
        // the same list sees the shorter history.
        conversation.subList(0, cutoff).clear();
    }

    /**
     * Health is formatted with no decimals, so 17.5 of 20 becomes "18/20" because Formatter rounds
     * half up.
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

    /**
     * Only AUTONOMOUS gets the autonomous instructions; every other mode receives the
     * ask-before-act text.
     */
    private String buildSystemContext(PlatformCommandContext context, UUID playerId) {
        AgentMode mode = context.worldData().resolveAgentMode(playerId);

        if (mode == AgentMode.AUTONOMOUS) {
            return "AUTONOMOUS MODE: Execute multi-step tasks fully. If the user asks to locate and teleport, call locate then immediately call teleport with the returned coordinates. Do NOT ask for confirmation between steps—complete the entire task. If a locate attempt returns an error or not-found (e.g., invalid biome key), immediately retry up to 2 times by simplifying the key: strip 'minecraft:' prefix, replace spaces with underscores, and try shorter tokens (e.g., 'spruce' from 'spruce_forest'). Only stop and ask the user if all retries fail.";
        } else {
            return "ASK_BEFORE_ACT MODE: You MUST ALWAYS invoke the actual tool/function call (e.g., teleport, setTime, runCommand) when requested! DO NOT write text asking the user for confirmation in chat instead of calling the tool—the mod system automatically intercepts your tool call and queues it for player approval. Writing chat text asking for confirmation without calling the tool is INCORRECT. For multi-step requests (e.g., 'locate and teleport'), call all required tools in sequence. Each privileged tool will be queued for approval automatically. If locate fails or the biome key looks invalid, retry up to 3 times using simplified keys.";
        }
    }

    private String buildSystemContent(PlatformCommandContext context, NexaPlayerContext player) {
        StringBuilder sb = new StringBuilder();
        sb.append("Player: ").append(player.playerName());
        sb.append(" | Pos: ").append(player.position());
        sb.append(" | Dim: ").append(player.dimensionKey());
        sb.append(" | Biome: ").append(player.biome());
        sb.append(" | Time: ").append(player.timeOfDay());
        sb.append(" | Weather: ").append(player.weather().describe());
        sb.append(" | Health: ").append(String.format("%.0f/%.0f", player.health(), player.maxHealth()));
        sb.append(" | Hunger: N/A");

        AgentMode mode = context.worldData().resolveAgentMode(player.playerUuid());
        if (mode == AgentMode.AUTONOMOUS) {
            sb.append(". AUTONOMOUS MODE: Execute multi-step tasks fully. If the user asks to locate and teleport, call locate then immediately call teleport with the returned coordinates. Do NOT ask for confirmation between steps—complete the entire task. If a locate attempt returns an error or not-found (e.g., invalid biome key), immediately retry up to 2 times by simplifying the key: strip 'minecraft:' prefix, replace spaces with underscores, and try shorter tokens (e.g., 'spruce' from 'spruce_forest'). Only stop and ask the user if all retries fail.");
        } else {
            sb.append(". ASK_BEFORE_ACT MODE: You MUST ALWAYS invoke the actual tool/function call (e.g., teleport, setTime, runCommand) when requested! DO NOT write text asking the user for confirmation in chat instead of calling the tool—the mod system automatically intercepts your tool call and queues it for player approval. Writing chat text asking for confirmation without calling the tool is INCORRECT. For multi-step requests, call all required tools in sequence.");
        }
        return sb.toString();
    }

    /**
     * Returns null when the name is blank, the tool is unknown, or its description is blank; null
     * args are described as an empty object.
     */
    String describeFunctionForNarration(String name, JsonObject args) {
        if (name == null || name.isBlank()) {
            return null;
        }

        Optional<ToolDefinition> defOpt = toolRegistry.find(name);
        if (defOpt.isEmpty()) {
            return null;
        }

        ToolDefinition def = defOpt.get();
        String desc = def.describe(args == null ? new JsonObject() : args);
        if (desc == null || desc.isBlank()) {
            return null;
        }

        return "I'm about to " + desc + ". I'll need your go-ahead first.";
    }

    /**
     * Bring-your-own-key commands are forwarded unchanged to configManager.
     */
    public void showByokStatus(PlatformCommandContext context) {
        configManager.showByokStatus(context);
    }

    public void toggleByok(PlatformCommandContext context, boolean enable) {
        configManager.toggleByok(context, enable);
    }

    public void setByokProvider(PlatformCommandContext context, String providerId) {
        configManager.setByokProvider(context, providerId);
    }

    public void setByokApiKey(PlatformCommandContext context, String apiKey) {
        configManager.setByokApiKey(context, apiKey);
    }

    public void setByokEndpoint(PlatformCommandContext context, String endpoint) {
        configManager.setByokEndpoint(context, endpoint);
    }

    public void setByokModel(PlatformCommandContext context, String model) {
        configManager.setByokModel(context, model);
    }

    public void setByokToolsEnabled(PlatformCommandContext context, boolean enabled) {
        configManager.setByokToolsEnabled(context, enabled);
    }

    public void testByokConnection(PlatformCommandContext context) {
        configManager.testByokConnection(context);
    }

    public void resetByokConfig(PlatformCommandContext context) {
        configManager.resetByokConfig(context);
    }

    public void listByokProviders(PlatformCommandContext context) {
        configManager.listByokProviders(context);
    }

    public void listByokModels(PlatformCommandContext context) {
        configManager.listByokModels(context);
    }

    /**
     * Custom name and personality commands are forwarded as well; the personality setter returns
     * configManager's result unchanged.
     */
    public void setCustomAiName(PlatformCommandContext context, String name) {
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

    /**
     * The flag is stored in world data and persisted right away, then confirmed to the player.
     */
    public void setAutoMessagesEnabled(PlatformCommandContext context, boolean enabled) {
        WorldLocationData data = context.worldData();
        data.setAutoMessagesEnabled(enabled);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Auto messages " + (enabled ? "enabled" : "disabled") + ".");
    }

    public void showAutoMessagesStatus(PlatformCommandContext context) {
        boolean enabled = context.worldData().isAutoMessagesEnabled();
        context.sendMessage(MessageType.SUCCESS, "Auto messages: " + (enabled ? "ON" : "OFF"));
    }

    /**
     * Sends an assistant-initiated message without touching the player's in-flight flag or
     * history. It is skipped once the player has ever chatted, and it registers a random session
     * id that handlePlainTextResponse later checks to discard the reply if the player speaks
     * first.
     */
    public void sendAutoMessage(PlatformCommandContext context, String internalPrompt) {
        NexaPlayerContext player = context.playerContext();
        UUID playerId = player.playerUuid();

        // Skip auto messages once the player has chatted manually
        if (stateManager.getLastUserChatMillis(playerId) > 0L) {
            logger.info("Skipping auto message for " + player.playerName() + " as they have already manually chatted.");
            return;
        }

        String sessionId = UUID.randomUUID().toString();
        stateManager.setActiveAutoMessageSession(playerId, sessionId);

        // A fresh throwaway list is used, so the internal prompt and the reply never enter the
        // player's stored conversation.
        List<JsonObject> conversation = Collections.synchronizedList(new ArrayList<>());

        String customName = context.worldData().customAiName();
        String personalityPrompt = buildPersonalityPrompt(context.worldData().customPersonalityPrompt(), customName);
        JsonObject telemetry = buildTelemetry(player);
        String systemContext = buildSystemContext(context, playerId);

        CompletableFuture.runAsync(() -> {
            try {
                JsonObject userMsg = new JsonObject();
                userMsg.addProperty("role", "user");
                userMsg.addProperty("content", internalPrompt);
                synchronized (conversation) {
                    conversation.add(userMsg);
                    limitConversationHistory(playerId, conversation);
                }

                // No tools are offered, and the request cap is 1, limiting the loop to a single
                // model reply.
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
                // Failures are only logged; nothing is shown to the player.
                logger.error("Error sending auto message", e);
            }
        }, aiClient.executor());
    }

    /**
     * The player's name is inserted directly into the prompt text sent to the model.
     */
    public String generateGreetingPrompt(String playerName) {
        return "[SYSTEM] Welcome the player " + playerName + " who just joined! Give a warm, brief greeting (1-2 sentences). Be friendly and mention their name.";
    }

    public String generatePeriodicPrompt(String playerName) {
        String[] variants = {
            "[SYSTEM] Send a friendly random message to " + playerName + ". Could be a fun Minecraft fact, tip, joke, or simple check-in. Keep it brief (1-2 sentences).",
            "[SYSTEM] Say something encouraging to " + playerName + ". Maybe comment on their adventure or offer a helpful tip. Be brief.",
            "[SYSTEM] Check in with " + playerName + " in a friendly way. Keep it short and natural."
        };
        // One of the three variants is chosen uniformly at random on each call.
        return variants[java.util.concurrent.ThreadLocalRandom.current().nextInt(variants.length)];
    }

    /**
     * Falls back to the name "Nexa" when no custom name is set, and a non-blank custom prompt
     * replaces the default personality text entirely; for example, name "Max" with no prompt gives
     * "Your name is Max. You are the player's witty …".
     */
    private String buildPersonalityPrompt(String customPrompt, String customName) {
        StringBuilder sb = new StringBuilder();
        String aiName = (customName != null && !customName.isBlank()) ? customName : "Nexa";
        sb.append("Your name is ").append(aiName).append(". ");

        // A custom personality prompt replaces the default personality
        if (customPrompt != null && !customPrompt.isBlank()) {
            sb.append(customPrompt);
        } else {
            sb.append("You are the player's witty Minecraft co-op partner. Keep replies short, playful, and collaborative.");
        }
        return sb.toString();
    }

    /**
     * Per-player state is cleared first, and then the AI client and its resources are shut down.
     */
    public void shutdown() {
        clearAllChatHistories();
        aiClient.shutdown();
    }
}

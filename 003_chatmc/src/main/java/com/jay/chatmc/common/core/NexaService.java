/*
 * Runs a per-player chat agent. handleChat records the player's message and starts
 * AgentOrchestrator on the AI client's executor, and the orchestrator calls handleFunctionCall for
 * each tool call the model makes. A tool call runs at once through performAction, which moves the
 * work to the main thread and waits up to 30 seconds for it. The exception is a privileged tool in
 * Ask-before-act mode, which is queued as a pending action; its prompt is shown after the model's
 * reply and settled by a confirm or cancel message. Per-player state is kept in concurrent maps
 * keyed by UUID, and histories longer than 25 entries are folded into an AI-written summary.
 * Operator commands change the modes and limits stored in the world data and persist them.
 */
package com.jay.chatmc.common.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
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
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Coordinates player chat sessions, Gemini conversation state, confirmations, and tool execution.
 * Tool-specific behavior is provided by {@link ToolDefinition} implementations so the service stays generic.
 */
public final class NexaService {

    /**
     * Once a conversation grows beyond this many entries, limitConversationHistory summarizes the
     * older part of it.
     */
    private static final int MAX_HISTORY_SIZE = 25;
    /**
     * Number of newest entries kept word for word when history is summarized; with 26 entries, the
     * first 16 are folded into one summary, which leaves 11.
     */
    private static final int RAW_MESSAGE_LIMIT = 10;

    private final NexaLogger logger;
    private final AiClient aiClient;
    /**
     * handleFunctionCall, queued-action execution, prompt flushing and narration all look up tools
     * by name through this registry, so a queued call to a tool that is no longer registered fails
     * when it is approved.
     */
    public final ToolRegistry toolRegistry;

    /**
     * Per-player conversation entries, stored as JSON objects with role and content. Each list is
     * a synchronized wrapper, and code that iterates it or adds and then trims locks on the list
     * itself.
     */
    private final ConcurrentHashMap<UUID, List<JsonObject>> conversationMap = new ConcurrentHashMap<>();
    /**
     * Per-player session id, created on first use and reused for every agent run until the
     * player's history is cleared.
     */
    private final ConcurrentHashMap<UUID, String> sessionMap = new ConcurrentHashMap<>();
    /**
     * Per-player queue of privileged calls awaiting approval, in call order. Confirm runs all of
     * them, cancel drops all of them, and a new chat request discards them.
     */
    private final ConcurrentHashMap<UUID, List<PendingAction>> pendingActions = new ConcurrentHashMap<>();
    /**
     * Prompts for queued actions. They are gathered while a run is in progress and shown together
     * by the flush methods after the model's reply.
     */
    private final ConcurrentHashMap<UUID, List<PendingApprovalPrompt>> pendingApprovalPrompts = new ConcurrentHashMap<>();
    /**
     * Holds only the latest successful privileged action per player, for the 15-second duplicate
     * and repeated-teleport guards; clearing chat history does not remove it.
     */
    private final ConcurrentHashMap<UUID, LastActionRecord> recentExecutedActions = new ConcurrentHashMap<>();
    /**
     * Step counter of the player's current run. A fresh state is stored when a run starts and
     * removed when its async task ends; performAction creates one if none is present.
     */
    private final ConcurrentHashMap<UUID, AgentRunState> activeRunStates = new ConcurrentHashMap<>();
    /**
     * Time of the last tool execution that counted toward the cooldown; checkToolCooldown measures
     * the wait from this value.
     */
    private final ConcurrentHashMap<UUID, Long> lastToolUseMillis = new ConcurrentHashMap<>();
    /**
     * Built with a reference to this service; each run is given handleFunctionCall as the callback
     * for tool calls.
     */
    private final AgentOrchestrator agentOrchestrator;
    /**
     * A pending action older than 30 seconds is rejected on confirm; the same value, converted to
     * seconds, is shown to the player as the approval window.
     */
    private static final long PENDING_ACTION_TIMEOUT_MS = 30_000L;
    /**
     * Longest time performAction waits for a tool to finish on the main thread before it reports
     * TIMEOUT.
     */
    private static final long TOOL_EXECUTION_TIMEOUT_MS = 30_000L;
    /**
     * 24 hours in milliseconds (86,400,000), the minimum gap between two feedback submissions from
     * the same player.
     */
    private static final long FEEDBACK_COOLDOWN_MS = 24L * 60L * 60L * 1000L;

    /** Creates a new instance with default tool registry. */
    public NexaService(NexaLogger logger, AiClient aiClient) {
        this(logger, aiClient, new ToolRegistry());
    }

    /** Creates a new instance with custom tool registry. */
    public NexaService(NexaLogger logger, AiClient aiClient, ToolRegistry toolRegistry) {
        this.logger = logger;
        this.aiClient = aiClient;
        this.toolRegistry = toolRegistry;
        // Created after the other fields are assigned, so any use of this service while the
        // orchestrator is being built sees them already set.
        this.agentOrchestrator = new AgentOrchestrator(aiClient, logger, this);
    }

    /** Handles incoming player chat commands and drives the AI conversation loop. */
    public void handleChat(PlatformCommandContext context, String message) {
        NexaPlayerContext player = context.playerContext();
        UUID playerId = player.playerUuid();
        // Only the trimmed copy is checked for emptiness and matched against control words; the
        // untrimmed message is what gets echoed and stored.
        String trimmed = message.trim();

        if (trimmed.isEmpty()) {
            context.sendMessage(MessageType.ERROR, "Please provide a message for Nexa.");
            return;
        }

        // The words confirm, approve, yes, cancel, deny and no are treated as answers to pending
        // actions here and never reach the model.
        if (handleControlMessage(context, trimmed)) {
            return;
        }

        // A new request drops any queued approvals, so a later confirm cannot run actions from an
        // earlier request. The key is removed rather than emptied, so respondToPendingAction finds
        // no queue.
        List<PendingAction> existingPending = pendingActions.remove(playerId);
        if (existingPending != null && !existingPending.isEmpty()) {
            context.sendMessage(
                    MessageType.ERROR,
                    "Cancelled " + existingPending.size() + " pending Nexa action"
                            + (existingPending.size() > 1 ? "s" : "")
                            + " because you started a new request."
            );
            logSystemMessage(playerId, "Pending actions auto-cancelled for new request: "
                    + existingPending.size() + " item(s).");
        }
        // Prompts for the dropped actions are discarded as well, so they are not flushed after the
        // new reply.
        pendingApprovalPrompts.remove(playerId);

        // Each request gets a new step counter, which makes its first tool call step 1; that is
        // the only step the Ask-before-act cooldown applies to.
        AgentRunState runState = new AgentRunState();
        activeRunStates.put(playerId, runState);

        // The session id and the conversation carry over between requests; they are created only
        // on the first request or after a clear.
        String sessionId = sessionMap.computeIfAbsent(playerId, k -> UUID.randomUUID().toString());
        List<JsonObject> conversation = conversationMap.computeIfAbsent(playerId, k -> Collections.synchronizedList(new ArrayList<>()));
        context.sendMessage(MessageType.PLAYER_ECHO, "<" + player.playerName() + "> " + message);

        // The system text and tool declarations are built on the calling thread before the async
        // hop, from the player's state at this moment.
        String systemContent = buildSystemContent(context, player);
        List<JsonObject> toolDeclarations = toolRegistry.declarationsForContext(context);

        // Force a function call on the first turn whenever tools are available.
        AgentMode effectiveMode = context.worldData().resolveAgentMode(playerId);
        // forceFunctionCall depends only on whether any tool is declared, not on the agent mode.
        boolean hasTools = !toolDeclarations.isEmpty();
        boolean forceFunctionCall = hasTools;
        logger.info("NexaService.handleChat: player=" + player.playerName()
            + ", mode=" + effectiveMode
            + ", hasPrivs=" + context.hasCommandPrivileges()
            + ", toolsSent=" + toolDeclarations.size()
            + ", forceFnCall=" + forceFunctionCall);

        // The model loop runs on the AI client's executor, so this method returns at once; replies
        // and tool effects reach the game through context.runOnMainThread.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject userMsg = new JsonObject();
                userMsg.addProperty("role", "user");
                userMsg.addProperty("content", message);
                // Adding and trimming under one lock stops other threads from appending while the
                // history is summarized; trimming may call the summarizer while the lock is held.
                synchronized (conversation) {
                    conversation.add(userMsg);
                    limitConversationHistory(playerId, conversation);
                }

                // The declarations are copied into an immutable list, so the run keeps a fixed
                // tool set. The request cap is read from the world's limit config at this point.
                AgentOrchestrator.AgentLoopParameters parameters = new AgentOrchestrator.AgentLoopParameters(
                        context,
                        playerId,
                        conversation,
                        List.copyOf(toolDeclarations),
                        systemContent,
                        sessionId,
                        forceFunctionCall,
                        context.worldData().agentLimits().maxRequestsPerPrompt()
                );

                // Blocks this worker thread until the loop ends; every tool call the model makes
                // goes to handleFunctionCall.
                agentOrchestrator.run(parameters, this::handleFunctionCall);
            } catch (Exception e) {
                logger.error("Error while handling Nexa command", e);
                // The error message is posted back to the main thread, because this catch block
                // runs on the executor thread.
                context.runOnMainThread(() -> context.sendMessage(MessageType.ERROR, "Error processing request: " + e.getMessage()));
            } finally {
                // The run state is removed however the loop ends, including on an exception.
                activeRunStates.remove(playerId);
            }
        }, aiClient.executor());
    }

    /** Sends player feedback to the feedback endpoint. */
    public void handleFeedback(PlatformCommandContext context, String feedbackMessage) {
        NexaPlayerContext player = context.playerContext();
        WorldLocationData data = context.worldData();
        // A player with no stored time has never sent feedback, so the cooldown check is skipped.
        long now = Instant.now().toEpochMilli();
        Long last = data.lastFeedbackTimes().get(player.playerUuid());
        if (last != null && now - last < FEEDBACK_COOLDOWN_MS) {
            // Remaining time is rounded down to whole hours. For example, 90 minutes left gives
            // 5,400 seconds and shows '1h', and anything under one hour shows '0h'.
            long remain = (FEEDBACK_COOLDOWN_MS - (now - last)) / 1000L;
            long hours = remain / 3600L;
            context.sendMessage(MessageType.ERROR, "You can send feedback only once every 24h. Try again in " + hours + "h.");
            return;
        }

        // The payload holds the player's name, UUID, message and the send time in epoch
        // milliseconds.
        JsonObject payload = new JsonObject();
        payload.addProperty("player", player.playerName());
        payload.addProperty("uuid", player.playerUuid().toString());
        payload.addProperty("message", feedbackMessage);
        payload.addProperty("timestamp", now);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://nexa-feedback.example/feedback"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(aiClient.gson().toJson(payload)))
                .build();
        // Sent without waiting, and the response body is discarded. The response is not checked,
        // so the cooldown below starts whether or not delivery succeeded.
        aiClient.httpClient().sendAsync(request, HttpResponse.BodyHandlers.discarding());

        // Recorded in the world data and persisted, so the next attempt is measured from this
        // moment.
        data.lastFeedbackTimes().put(player.playerUuid(), now);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Thank you for your feedback!");
    }

    /** Shows the active Nexa agent mode. */
    public void showAgentMode(PlatformCommandContext context) {
        WorldLocationData data = context.worldData();
        UUID playerId = context.playerContext().playerUuid();
        // Shows the effective mode first, then the server default, then whether a personal
        // override is what produced the effective mode.
        AgentMode serverMode = data.serverAgentMode();
        AgentMode effective = data.resolveAgentMode(playerId);
        Optional<AgentMode> override = data.playerAgentMode(playerId);
        StringBuilder msg = new StringBuilder("Nexa agent mode: ")
                .append(effective.displayName())
                .append(" (server default: ")
                .append(serverMode.displayName());
        override.ifPresentOrElse(
                mode -> msg.append(", personal override: ").append(mode.displayName()),
                () -> msg.append(", using server default")
        );
        msg.append(").");
        context.sendMessage(MessageType.SUCCESS, msg.toString());
    }

    /** Updates the Nexa agent mode for a player. */
    public void setPlayerAgentMode(PlatformCommandContext context, AgentMode mode) {
        WorldLocationData data = context.worldData();
        UUID playerId = context.playerContext().playerUuid();
        // The effective mode is read before and after the change, and history is cleared only when
        // it differs. Setting an override equal to the server default therefore keeps the
        // conversation.
        AgentMode before = data.resolveAgentMode(playerId);
        data.setPlayerAgentMode(playerId, mode);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Personal Nexa mode set to " + mode.displayName() + ".");
        AgentMode after = data.resolveAgentMode(playerId);
        if (after != before) {
            // Uses the context overload, which also tells the player the history was cleared.
            clearChatHistory(context);
        }
        // Logged after any clear, so this note becomes the first entry of the new history instead
        // of being wiped with the old one.
        logSystemMessage(playerId, "Player set personal mode to " + mode.displayName());
    }

    /** Clears the player-specific Nexa mode and reverts to the server default. */
    public void clearPlayerAgentMode(PlatformCommandContext context) {
        WorldLocationData data = context.worldData();
        UUID playerId = context.playerContext().playerUuid();
        // Same before-and-after comparison as in setPlayerAgentMode; removing an override that
        // matched the server default keeps the history.
        AgentMode before = data.resolveAgentMode(playerId);
        data.clearPlayerAgentMode(playerId);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Personal Nexa mode cleared. Using server default.");
        AgentMode after = data.resolveAgentMode(playerId);
        if (after != before) {
            clearChatHistory(context);
        }
        logSystemMessage(playerId, "Player cleared personal agent mode override.");
    }

    /** Updates the server-wide default Nexa mode. */
    public void setServerAgentMode(PlatformCommandContext context, AgentMode mode) {
        // The privilege check comes first, so a non-operator changes nothing and nothing is
        // persisted.
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change the server Nexa mode.");
            return;
        }
        WorldLocationData data = context.worldData();
        AgentMode beforeServerMode = data.serverAgentMode();
        data.setServerAgentMode(mode);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Server Nexa mode set to " + mode.displayName() + ".");
        // A changed default clears every player's history, including players whose personal
        // override keeps their effective mode the same.
        if (mode != beforeServerMode) {
            clearAllChatHistories();
        }
    }

    /** Shows the current Nexa limits. */
    public void showAgentLimits(PlatformCommandContext context) {
        AgentLimitConfig limits = context.worldData().agentLimits();
        // Shows only the request cap and the cooldown, the two limits that the agent runs still
        // read.
        context.sendMessage(MessageType.SUCCESS,
                "Nexa limits \u2192 Max requests per prompt: " + limits.maxRequestsPerPrompt() +
                ", Cooldown (Ask-before-act only): " + limits.globalCooldownSeconds() + "s.");
    }

    /** Tool limits are disabled; only reports that to operators. */
    public void updateMaxTools(PlatformCommandContext context, int tools) {
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change Nexa guardrails.");
            return;
        }
        context.sendMessage(MessageType.ERROR, "Tool limits are disabled.");
    }

    /** Runtime limits are disabled; only reports that to operators. */
    public void updateMaxRunSeconds(PlatformCommandContext context, int seconds) {
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change Nexa guardrails.");
            return;
        }
        context.sendMessage(MessageType.ERROR, "Runtime limits are disabled.");
    }

    /** Updates the tool cooldown in seconds. */
    public void updateGlobalCooldown(PlatformCommandContext context, int seconds) {
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change Nexa guardrails.");
            return;
        }
        AgentLimitConfig limits = context.worldData().agentLimits();
        // The value is stored as given, and the confirmation reads it back from the config. Zero
        // or less turns the cooldown off, because checkToolCooldown allows every call when
        // cooldownSeconds <= 0.
        limits.setGlobalCooldownSeconds(seconds);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Set global tool cooldown to " + limits.globalCooldownSeconds() + "s.");
    }

    /** Updates the max API requests per prompt. */
    public void updateMaxRequests(PlatformCommandContext context, int value) {
        if (!context.hasCommandPrivileges()) {
            context.sendMessage(MessageType.ERROR, "Only operators can change Nexa guardrails.");
            return;
        }
        AgentLimitConfig limits = context.worldData().agentLimits();
        // The new cap applies to agent runs started after this point, because each run reads
        // maxRequestsPerPrompt when its parameters are built.
        limits.setMaxRequestsPerPrompt(value);
        context.persistWorldData();
        context.sendMessage(MessageType.SUCCESS, "Set max API requests per prompt to " + limits.maxRequestsPerPrompt() + ".");
    }

    /** Clears chat history for a player identified by UUID. */
    public void clearChatHistory(UUID playerId) {
        // Removes this player's entry from every map except recentExecutedActions. A run already
        // in progress keeps its own reference to the old conversation list, and the next request
        // gets a new session id.
        conversationMap.remove(playerId);
        sessionMap.remove(playerId);
        pendingActions.remove(playerId);
        pendingApprovalPrompts.remove(playerId);
        activeRunStates.remove(playerId);
        lastToolUseMillis.remove(playerId);
    }

    /** Clears chat history for the player and notifies the user. */
    public void clearChatHistory(PlatformCommandContext context) {
        clearChatHistory(context.playerContext().playerUuid());
        context.sendMessage(MessageType.SUCCESS, "Nexa: Chat history cleared.");
    }

    private void clearAllChatHistories() {
        // Keys are gathered from all six maps that clearChatHistory empties, because a player can
        // have entries in some of them and not others, for example only a lastToolUseMillis time.
        Set<UUID> allIds = new HashSet<>();
        allIds.addAll(conversationMap.keySet());
        allIds.addAll(sessionMap.keySet());
        allIds.addAll(pendingActions.keySet());
        allIds.addAll(pendingApprovalPrompts.keySet());
        allIds.addAll(activeRunStates.keySet());
        allIds.addAll(lastToolUseMillis.keySet());
        for (UUID id : allIds) {
            clearChatHistory(id);
        }
    }

    /** Adds a system message to the player's conversation history. */
    public void logSystemMessage(UUID playerUUID, String content) {
        // Null, empty or whitespace-only notes are dropped.
        if (content == null || content.trim().isEmpty()) {
            return;
        }

        // Creates the conversation if it is missing, so notes can be logged before the player's
        // first request. The history is not trimmed here, so notes alone can push it past 25
        // entries until the next trim.
        List<JsonObject> conversation = conversationMap.computeIfAbsent(playerUUID, k -> Collections.synchronizedList(new ArrayList<>()));

        JsonObject msg = new JsonObject();
        msg.addProperty("role", "system");
        msg.addProperty("content", content);

        synchronized (conversation) {
            conversation.add(msg);
        }
    }

    /**
     * One queued privileged call: the tool name, its own copy of the arguments, the description
     * from tool.describe, the creation time used for expiry, and the chat preview built when it
     * was queued.
     */
    private static final class PendingAction {
        private final String toolName;
        private final JsonObject args;
        private final String humanReadable;
        private final long createdAtMillis;
        private final ActionPreview preview;

        PendingAction(String toolName, JsonObject args, String humanReadable, long createdAtMillis, ActionPreview preview) {
            this.toolName = toolName;
            this.args = args;
            this.humanReadable = humanReadable;
            this.createdAtMillis = createdAtMillis;
            this.preview = preview;
        }

        /**
         * An action counts as expired only when it is strictly more than 30,000 ms old; on
         * confirm, only the first queued action is checked.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - createdAtMillis > PENDING_ACTION_TIMEOUT_MS;
        }
    }

    /**
     * What to show for one queued action: the preview if it has content, otherwise the fallback
     * text. queuePosition is the 1-based size of the pending queue when the action was added.
     */
    private static final class PendingApprovalPrompt {
        final String fallbackMessage;
        final ActionPreview preview;
        final int queuePosition;
        final int timeoutSeconds;

        PendingApprovalPrompt(String fallbackMessage, ActionPreview preview, int queuePosition, int timeoutSeconds) {
            this.fallbackMessage = fallbackMessage;
            this.preview = preview;
            this.queuePosition = queuePosition;
            this.timeoutSeconds = timeoutSeconds;
        }
    }

    /**
     * Signature and time of the most recent successful privileged action for one player.
     */
    private static final class LastActionRecord {
        final String signature;
        final long atMillis;
        LastActionRecord(String signature, long atMillis) {
            this.signature = signature;
            this.atMillis = atMillis;
        }
    }

    /**
     * Identifies a call by tool name plus its arguments with keys sorted. For example, weather
     * with {"type":"rain"} gives weather::{"type":"rain"}. The teleport guard matches on the text
     * before '::'.
     */
    private String actionSignature(String toolName, JsonObject args) {
        return toolName + "::" + canonicalJson(args);
    }

    /**
     * Null args give {}. Keys are sorted with String.compareTo, so {"b":1,"a":2} and {"a":2,"b":1}
     * both become {"a":2,"b":1}, and equal calls match whatever key order the model used.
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
     * Numbers are written with Number.toString, booleans as true or false, and other primitives as
     * their quoted string value. Arrays keep element order, objects recurse through canonicalJson,
     * and JSON null or any other kind gives null.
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
     * Returns true only when the player's last privileged success has exactly this signature and
     * happened at most windowMillis ago. Because only one record is kept per player, any different
     * privileged success in between ends the match.
     */
    private boolean wasRecentlyExecuted(UUID playerId, String signature, long windowMillis) {
        LastActionRecord rec = recentExecutedActions.get(playerId);
        if (rec == null) return false;
        if (!rec.signature.equals(signature)) return false;
        return (System.currentTimeMillis() - rec.atMillis) <= windowMillis;
    }

    /**
     * Runs on the main thread. The prompts are removed from the map first, so each batch is shown
     * only once.
     */
    private void flushApprovalPromptsOnMainThread(PlatformCommandContext context, UUID playerId) {
        List<PendingApprovalPrompt> prompts = pendingApprovalPrompts.remove(playerId);
        if (prompts == null || prompts.isEmpty()) {
            return;
        }
        // With two or more prompts, one combined preview is built from the current pending queue
        // instead of showing each prompt separately.
        if (prompts.size() > 1) {
            List<PendingAction> queue = pendingActions.get(playerId);
            List<String> actionPhrases = new ArrayList<>();
            List<String> commandLines = new ArrayList<>();
            if (queue != null) {
                synchronized (queue) {
                    // Each pending action adds its description. It adds a command hint only if its
                    // tool is still registered and the hint is not blank.
                    for (PendingAction pa : queue) {
                        actionPhrases.add(pa.humanReadable);
                        ToolDefinition td = toolRegistry.find(pa.toolName).orElse(null);
                        if (td != null) {
                            String cmd = buildCommandHint(context, td.name(), pa.args, context.playerContext());
                            if (cmd != null && !cmd.isBlank()) {
                                commandLines.add(cmd);
                            }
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
            // Command hints are joined one per line.
            String hint = commandLines.isEmpty() ? "" : String.join("\n", commandLines);
            ActionPreview combined = new ActionPreview(
                    "",
                    summary,
                    "",
                    Collections.emptyList(),
                    hint
            );
            // The combined prompt is shown at position 1 with the first prompt's timeout;
            // queuePendingAction gives every prompt the same 30-second value.
            int timeoutSeconds = prompts.get(0).timeoutSeconds;
            context.sendActionPreview(combined, 1, timeoutSeconds);
            return;
        }
        // A single prompt shows its preview if the preview has content; otherwise it sends the
        // fallback text as an assistant reply, and if that is blank too, nothing is sent.
        synchronized (prompts) {
            for (PendingApprovalPrompt prompt : prompts) {
                if (prompt.preview != null && !prompt.preview.isEmpty()) {
                    context.sendActionPreview(prompt.preview, prompt.queuePosition, prompt.timeoutSeconds);
                    continue;
                }
                if (prompt.fallbackMessage != null && !prompt.fallbackMessage.isBlank()) {
                    context.sendMessage(MessageType.ASSISTANT_REPLY, prompt.fallbackMessage);
                }
            }
        }
    }

    /**
     * Skips the main-thread task when nothing is waiting. The flushed method checks again, because
     * the prompts may be removed before the task runs.
     */
    void flushApprovalPrompts(PlatformCommandContext context, UUID playerId) {
        if (!pendingApprovalPrompts.containsKey(playerId)) {
            return;
        }
        context.runOnMainThread(() -> flushApprovalPromptsOnMainThread(context, playerId));
    }

    /**
     * Blank replies are neither stored nor shown.
     */
    void handlePlainTextResponse(PlatformCommandContext context, List<JsonObject> conversation, UUID playerId, String text) {
        String trimmedText = text.trim();
        if (trimmedText.isEmpty()) {
            return;
        }

        JsonObject assistantMsg = new JsonObject();
        assistantMsg.addProperty("role", "assistant");
        assistantMsg.addProperty("content", trimmedText);
        // The reply is stored and the history trimmed under the conversation lock before anything
        // is sent to the player.
        synchronized (conversation) {
            conversation.add(assistantMsg);
            limitConversationHistory(playerId, conversation);
        }

        // The reply and the approval prompts go out in one main-thread task, so the player sees
        // the model's text first and then the confirm prompt.
        context.runOnMainThread(() -> {
            context.sendMessage(MessageType.ASSISTANT_REPLY, "Nexa: " + trimmedText);
            flushApprovalPromptsOnMainThread(context, playerId);
        });
    }

    /**
     * Matches the whole message against the control words, ignoring case, for example 'YES' or '
     * Cancel ' once trimmed. Any other text returns false and goes to the model.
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
     * Always returns true, so a control word is used up even when there is nothing to answer.
     */
    private boolean respondToPendingAction(PlatformCommandContext context, boolean approved, String originalMessage) {
        NexaPlayerContext player = context.playerContext();
        UUID playerId = player.playerUuid();
        List<PendingAction> queue = pendingActions.get(playerId);
        // With no queue at all, the player is told there is nothing to answer and any leftover
        // prompts are dropped.
        if (queue == null) {
            context.sendMessage(MessageType.ERROR, "There is no pending Nexa action to respond to.");
            pendingApprovalPrompts.remove(playerId);
            return true;
        }

        PendingAction firstPending;
        synchronized (queue) {
            // The first entry is read under the queue lock, because another thread may be clearing
            // the list at the same time.
            firstPending = queue.isEmpty() ? null : queue.get(0);
        }
        if (firstPending == null) {
            pendingActions.remove(playerId);
            context.sendMessage(MessageType.ERROR, "There is no pending Nexa action to respond to.");
            pendingApprovalPrompts.remove(playerId);
            return true;
        }

        // Expiry is judged by the oldest queued action. Once it is more than 30 seconds old, the
        // whole queue is discarded, including entries added later.
        if (firstPending.isExpired()) {
            pendingActions.remove(playerId);
            context.sendMessage(MessageType.ERROR, "The pending action request expired. Ask Nexa again if you still want it.");
            pendingApprovalPrompts.remove(playerId);
            return true;
        }

        // The control word is echoed only after the queue has been accepted, so rejected answers
        // are not echoed.
        context.sendMessage(MessageType.PLAYER_ECHO, "<" + player.playerName() + "> " + originalMessage);

        // Denial: the whole queue is copied and cleared under its lock, then this player's entries
        // are removed from both maps.
        if (!approved) {
            List<PendingAction> cancelled;
            synchronized (queue) {
                cancelled = new ArrayList<>(queue);
                queue.clear();
            }
            pendingActions.remove(playerId);
            pendingApprovalPrompts.remove(playerId);

            int cancelledCount = cancelled.size();
            context.sendMessage(
                    MessageType.ERROR,
                    "Denied " + cancelledCount + " pending action" + (cancelledCount == 1 ? "" : "s") + "."
            );
            logSystemMessage(playerId, "Player denied " + cancelledCount + " pending action(s).");

            // Each denied call is recorded as a user functionResponse with status DENIED, so the
            // model has the outcome in its history when the loop resumes.
            if (!cancelled.isEmpty()) {
                List<JsonObject> conversation = conversationMap.computeIfAbsent(playerId, k -> Collections.synchronizedList(new ArrayList<>()));
                for (PendingAction cancelledAction : cancelled) {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("status", "DENIED");
                    payload.addProperty("message", "Player denied: " + cancelledAction.humanReadable);
                    if (cancelledAction.preview != null && !cancelledAction.preview.isEmpty()) {
                        payload.add("preview", cancelledAction.preview.toJson());
                    }
                    JsonObject response = new JsonObject();
                    response.addProperty("name", cancelledAction.toolName);
                    response.add("response", payload);
                    JsonObject userContent = new JsonObject();
                    userContent.add("functionResponse", response);
                    JsonObject userMsg = new JsonObject();
                    userMsg.addProperty("role", "user");
                    userMsg.add("content", userContent);
                    synchronized (conversation) {
                        conversation.add(userMsg);
                    }
                }

                // The loop resumes with forceFunctionCall set to false, so the model may answer
                // the denial with plain text.
                String systemContent = buildSystemContent(context, player);
                List<JsonObject> toolDeclarations = toolRegistry.declarationsForContext(context);
                String sessionId = sessionMap.computeIfAbsent(playerId, k -> UUID.randomUUID().toString());
                AgentOrchestrator.AgentLoopParameters parameters = new AgentOrchestrator.AgentLoopParameters(
                        context,
                        playerId,
                        conversation,
                        List.copyOf(toolDeclarations),
                        systemContent,
                        sessionId,
                        false,
                        context.worldData().agentLimits().maxRequestsPerPrompt()
                );
                // A fresh run state is stored before the async task starts, so the resumed loop
                // counts its steps from zero.
                activeRunStates.put(playerId, new AgentRunState());
                CompletableFuture.runAsync(() -> {
                    try {
                        // Trimming runs on the worker thread, so a call to the summarizer does not
                        // hold up the thread that received the answer.
                        synchronized (conversation) {
                            limitConversationHistory(playerId, conversation);
                        }
                        agentOrchestrator.run(parameters, this::handleFunctionCall);
                    } finally {
                        activeRunStates.remove(playerId);
                    }
                }, aiClient.executor());
            }
            return true;
        }

        // Approval: the queue is copied and cleared, and the map entries are removed before
        // anything runs, so a second confirm finds nothing to run. The copied actions then run in
        // queue order on the main thread.
        List<PendingAction> actionsToRun;
        synchronized (queue) {
            actionsToRun = new ArrayList<>(queue);
            queue.clear();
        }
        pendingActions.remove(playerId);
        pendingApprovalPrompts.remove(playerId);
        logSystemMessage(playerId, "Player approved " + actionsToRun.size() + " pending action(s).");
        // A fresh run state makes the first approved action step 1, so the Ask-before-act cooldown
        // is checked for that action but not for the ones after it.
        activeRunStates.put(playerId, new AgentRunState());
        context.runOnMainThread(() -> executePendingActions(context, actionsToRun));
        return true;
    }

    /**
     * Runs the approved actions in order and appends one user functionResponse for each action
     * that was attempted. It then restarts the agent loop with those results in the history.
     */
    private void executePendingActions(PlatformCommandContext context, List<PendingAction> actions) {
        UUID playerId = context.playerContext().playerUuid();
        List<JsonObject> conversation = conversationMap.computeIfAbsent(playerId, k -> Collections.synchronizedList(new ArrayList<>()));

        for (PendingAction pending : actions) {
            ToolDefinition tool = toolRegistry.find(pending.toolName).orElse(null);
            // If a tool is missing from the registry, the batch stops there and later actions are
            // not attempted.
            if (tool == null) {
                String err = "Pending action '" + pending.toolName + "' is no longer available.";
                context.sendMessage(MessageType.ERROR, err);
                logSystemMessage(playerId, err);
                break;
            }
            // The arguments are deep-copied, so changes the tool makes to them do not alter the
            // stored pending arguments.
            ToolExecutionResult result = performAction(context, conversation, playerId, tool, pending.args.deepCopy());
            JsonObject payload = result == null ? new JsonObject() : result.functionResult();
            if (payload == null) {
                payload = new JsonObject();
            }
            // A status is added only when the tool did not set one: OK on success, otherwise
            // ERROR, including for a null result.
            if (!payload.has("status")) {
                payload.addProperty("status", result != null && result.success() ? "OK" : "ERROR");
            }
            JsonObject response = new JsonObject();
            response.addProperty("name", pending.toolName);
            response.add("response", payload.deepCopy());
            JsonObject userContent = new JsonObject();
            userContent.add("functionResponse", response);
            JsonObject userMsg = new JsonObject();
            userMsg.addProperty("role", "user");
            userMsg.add("content", userContent);
            synchronized (conversation) {
                conversation.add(userMsg);
            }
            // The first failure also ends the batch, after its response has been recorded.
            if (result == null || !result.success()) {
                logSystemMessage(playerId, "Queued action aborted: " + pending.humanReadable);
                break;
            }
            logSystemMessage(playerId, "Executed queued action: " + pending.humanReadable);
        }

        logSystemMessage(playerId, "Approved batch executed (" + actions.size() + "). Resuming agent loop.");
        String systemContent = buildSystemContent(context, context.playerContext());
        List<JsonObject> toolDeclarations = toolRegistry.declarationsForContext(context);
        String sessionId = sessionMap.computeIfAbsent(playerId, k -> UUID.randomUUID().toString());
        AgentMode effectiveMode = context.worldData().resolveAgentMode(playerId);
        boolean hasTools = !toolDeclarations.isEmpty();
        // Unlike a new chat request, the resumed loop forces a function call only in AUTONOMOUS
        // mode and only when tools are declared.
        boolean forceFunctionCall = (effectiveMode == AgentMode.AUTONOMOUS) && hasTools;
        AgentOrchestrator.AgentLoopParameters parameters = new AgentOrchestrator.AgentLoopParameters(
                context,
                playerId,
                conversation,
                List.copyOf(toolDeclarations),
                systemContent,
                sessionId,
                forceFunctionCall,
                context.worldData().agentLimits().maxRequestsPerPrompt()
        );
        // The resumed loop runs on the executor and removes the run state when it ends, whether or
        // not it succeeded.
        CompletableFuture.runAsync(() -> {
            try {
                synchronized (conversation) {
                    limitConversationHistory(playerId, conversation);
                }
                agentOrchestrator.run(parameters, this::handleFunctionCall);
            } finally {
                activeRunStates.remove(playerId);
            }
        }, aiClient.executor());
    }

    /**
     * Runs one tool call in three steps: count the step, check the cooldown, then execute on the
     * main thread with a 30-second wait. Every failure becomes a failed result with a status
     * payload instead of an exception.
     */
    private ToolExecutionResult performAction(PlatformCommandContext context,
                                              List<JsonObject> conversation,
                                              UUID playerId,
                                              ToolDefinition tool,
                                              JsonObject args) {
        WorldLocationData data = context.worldData();
        AgentLimitConfig limits = data.agentLimits();
        // Uses the run's stored state if there is one and creates one otherwise, so each call adds
        // one step to the current run.
        AgentRunState runState = activeRunStates.computeIfAbsent(playerId, k -> new AgentRunState());

        // ensureWithinBudget always returns true; what matters here is its step increment, which
        // the cooldown check reads next.
        if (!ensureWithinBudget(context, playerId, tool.name(), limits, runState)) {
                JsonObject payload = new JsonObject();
                payload.addProperty("status", "BUDGET_EXCEEDED");
                payload.addProperty("message", "Agent budget exceeded for action '" + tool.name() + "'.");
                return ToolExecutionResult.failed(payload);
        }

        // Only tools that opt into the cooldown are checked; a blocked call returns
        // COOLDOWN_ACTIVE with the wait message.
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

        // The environment sends the tool's log messages into the player's conversation as system
        // notes.
        ToolExecutionEnvironment environment = new ToolExecutionEnvironment(context, playerId,
                message -> logSystemMessage(playerId, message));

        CompletableFuture<ToolExecutionResult> future = new CompletableFuture<>();
        // The tool runs inside a main-thread task, and the future carries its result or exception
        // back to the waiting thread.
        context.runOnMainThread(() -> {
            try {
                ToolExecutionResult toolResult = tool.executor().execute(environment, args);
                future.complete(toolResult);
            } catch (Exception error) {
                future.completeExceptionally(error);
            }
        });

        ToolExecutionResult result;
        try {
            // Blocks the calling thread for up to 30 seconds.
            result = future.get(TOOL_EXECUTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before returning an ERROR result.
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
            // A PlatformCommandException's message is sent to the player unchanged and logged as a
            // warning; any other cause is logged as an error together with the tool name.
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

        // A null result counts as an error, never as a success.
        if (result == null) {
            logger.warn("Tool '" + tool.name() + "' returned no result.");
            JsonObject payload = new JsonObject();
            payload.addProperty("status", "ERROR");
            payload.addProperty("message", "Tool returned no result.");
            return ToolExecutionResult.failed(payload);
        }

        // The cooldown time is recorded only when the tool succeeded, the tool opts into the
        // cooldown, and the result asks for the cooldown to apply.
        if (result.success() && tool.appliesCooldown() && result.applyCooldown()) {
            recordToolExecution(playerId, tool.name());
        }

        // Record executed signature for privileged actions to guard against loops/duplicates
        if (result.success() && tool.isPrivileged()) {
            // Replaces the player's previous record, so only the latest privileged success is
            // remembered for the duplicate guards.
            String sig = actionSignature(tool.name(), args);
            recentExecutedActions.put(playerId, new LastActionRecord(sig, System.currentTimeMillis()));
        }

        // The caller gets its own deep copy of the payload, so changes to it do not reach the
        // tool's result object.
        JsonObject payloadCopy = result.functionResult() == null ? null : result.functionResult().deepCopy();
        return new ToolExecutionResult(result.success(), result.applyCooldown(), payloadCopy);
    }

    /**
     * Adds a privileged call to the player's queue and, unless it is skipped, a matching approval
     * prompt. The prompt is not sent here; the next flush sends it.
     */
    private void queuePendingAction(PlatformCommandContext context, UUID playerId, ToolDefinition tool, JsonObject args, ActionPreview preview) {
        List<PendingAction> queue = pendingActions.computeIfAbsent(playerId, k -> Collections.synchronizedList(new ArrayList<>()));
        String description = tool.describe(args);
        String naturalLine = buildNaturalPreviewLine(description);
        String commandHint = buildCommandHint(context, tool.name(), args, context.playerContext());
        ActionPreview displayPreview = new ActionPreview(
            "",
            naturalLine,
            "",
            Collections.emptyList(),
            commandHint == null ? "" : commandHint
        );
        // The arguments are deep-copied, so later changes to the caller's object do not change
        // what the player approves.
        PendingAction pending = new PendingAction(tool.name(), args.deepCopy(), description, System.currentTimeMillis(), displayPreview);

        boolean duplicate = false;
        int position;
        // The duplicate check and the insert share the queue lock. A duplicate has the same tool
        // name and the same args JSON text, so key order matters here, unlike in actionSignature.
        synchronized (queue) {
            for (PendingAction existing : queue) {
                if (existing.toolName.equals(pending.toolName)
                        && existing.args.toString().equals(pending.args.toString())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                queue.add(pending);
            }
            // position is the queue size after the insert, for example 2 for the second distinct
            // action.
            position = queue.size();
        }

        // If an identical action was just executed, do not prompt for it again.
        String signature = actionSignature(pending.toolName, pending.args);
        // An identical call that ran within the last 15 seconds gets no approval prompt, only a
        // system note.
        if (!duplicate && wasRecentlyExecuted(playerId, signature, 15_000L)) {
            logSystemMessage(playerId, "Skipped re-queuing recently executed action: " + description);
            return;
        }

        if (duplicate) {
            logSystemMessage(playerId, "Skipped duplicate pending action: " + description);
            return;
        }

        // 30,000 ms / 1000 gives 30, the approval window in seconds shown to the player.
        int timeoutSeconds = (int) (PENDING_ACTION_TIMEOUT_MS / 1000L);
        String fallbackMessage;
        // The first action asks for confirm or cancel. Later ones show their number and say that
        // confirm runs all pending actions.
        if (position == 1) {
            fallbackMessage = "Nexa wants to " + description + ". Type '/nexa confirm' to allow or '/nexa cancel' to deny within "
                    + timeoutSeconds + "s.";
        } else {
            fallbackMessage = "Queued additional action (#" + position + "): " + description
                    + ". Use '/nexa confirm' to run all pending actions or '/nexa cancel' to discard them.";
        }
        List<PendingApprovalPrompt> promptQueue = pendingApprovalPrompts.computeIfAbsent(playerId,
                k -> Collections.synchronizedList(new ArrayList<>()));
        promptQueue.add(new PendingApprovalPrompt(fallbackMessage, displayPreview, position, timeoutSeconds));
        logSystemMessage(playerId, "Queued pending action (#" + position + "): " + description);
    }

    /**
     * A blank description gives an empty line, so the preview has no sentence.
     */
    private String buildNaturalPreviewLine(String description) {
        if (description == null || description.isBlank()) {
            return "";
        }
        return "I'll " + description + ". Should I go ahead?";
    }

    /**
     * Builds a command-line preview of the call for known tool names; null or unknown names give
     * an empty string. A missing argument falls back to a fixed default or to the player's current
     * state.
     */
    private String buildCommandHint(PlatformCommandContext context, String toolName, JsonObject args, NexaPlayerContext player) {
        if (toolName == null) {
            return "";
        }
        switch (toolName) {
            case "weather" -> {
                String type = args.has("type") ? args.get("type").getAsString() : "clear";
                return "/weather " + type.toLowerCase(Locale.ROOT);
            }
            case "timeSet" -> {
                // An explicit time is the starting value, and a recognised preset replaces it, so
                // preset 'noon' gives '/time set 6000'. An unknown preset keeps the given time, or
                // the player's current time of day if none was given.
                long time = args.has("time") ? args.get("time").getAsLong() : player.timeOfDay();
                if (args.has("preset")) {
                    String preset = args.get("preset").getAsString().toLowerCase(Locale.ROOT);
                    time = switch (preset) {
                        case "day" -> 1_000L;
                        case "noon" -> 6_000L;
                        case "night" -> 13_000L;
                        case "midnight" -> 18_000L;
                        default -> time;
                    };
                }
                return "/time set " + time;
            }
            case "teleport" -> {
                if (args.has("x") && args.has("y") && args.has("z")) {
                    int x = args.get("x").getAsInt();
                    int y = args.get("y").getAsInt();
                    int z = args.get("z").getAsInt();
                    return "/tp " + x + " " + y + " " + z;
                }
                // Without all three coordinates the hint shows a placeholder.
                return "/tp <current>";
            }
            case "giveEffect" -> {
                String effect = args.has("effect") ? args.get("effect").getAsString() : "effect";
                // Duration is at least 1 and amplifier at least 0, so durationSeconds 0 and
                // amplifier -2 become 1 and 0. When absent, they default to 30 and 0.
                int durationSeconds = args.has("durationSeconds") ? Math.max(1, args.get("durationSeconds").getAsInt()) : 30;
                int amplifier = args.has("amplifier") ? Math.max(0, args.get("amplifier").getAsInt()) : 0;
                // Particles show unless showParticles is false. The command's last token is the
                // hide flag, so the default gives 'false'.
                boolean showParticles = !args.has("showParticles") || args.get("showParticles").getAsBoolean();
                boolean hideParticles = !showParticles;
                String target = player.playerName();
                return "/effect give " + target + " "
                        + effect.toLowerCase(Locale.ROOT) + " "
                        + durationSeconds + " "
                        + amplifier + " "
                        + hideParticles;
            }
            case "spawnEntity" -> {
                String entity = args.has("entity") ? args.get("entity").getAsString() : "minecraft:pig";
                // Each missing coordinate comes from the player's position.
                int x = args.has("x") ? args.get("x").getAsInt() : player.position().x();
                int y = args.has("y") ? args.get("y").getAsInt() : player.position().y();
                int z = args.has("z") ? args.get("z").getAsInt() : player.position().z();
                int count = args.has("count") ? Math.max(1, args.get("count").getAsInt()) : 1;
                String base = "/summon " + entity.toLowerCase(Locale.ROOT) + " " + x + " " + y + " " + z;
                // A count above 1 is added as a note, so count 3 gives '/summon <entity> x y z
                // (x3)'.
                return count > 1 ? base + "  (x" + count + ")" : base;
            }
            case "locate" -> {
                String structure = null;
                // structureType is used before structure, and a non-blank structure is used before
                // biome. A structure is written as a namespaced tag.
                if (args.has("structureType")) {
                    structure = args.get("structureType").getAsString();
                } else if (args.has("structure")) {
                    structure = args.get("structure").getAsString();
                }
                String biome = args.has("biome") ? args.get("biome").getAsString() : null;
                if (structure != null && !structure.isBlank()) {
                    return "/locate structure #minecraft:" + structure;
                }
                if (biome != null && !biome.isBlank()) {
                    return "/locate biome " + biome;
                }
                return "/locate <target>";
            }
            default -> {
                return "";
            }
        }
    }

    /**
     * Asks the AI client for a structured preview from the tool, arguments, player, dimension,
     * mode, latest user text and world context. If that throws or returns an empty preview, it
     * falls back to ActionPreview.fallback with the tool's description.
     */
    private ActionPreview requestActionPreview(PlatformCommandContext context,
                                               ToolDefinition tool,
                                               JsonObject args,
                                               AgentMode mode,
                                               List<JsonObject> conversation) {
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
            ActionPreview preview = aiClient.generateActionPreview(request);
            if (preview != null && !preview.isEmpty()) {
                return preview;
            }
        } catch (Exception ex) {
            logger.warn("Failed to generate structured preview for tool " + tool.name(), ex);
        }
        return ActionPreview.fallback(tool.describe(args));
    }

    /**
     * Scans from newest to oldest for a user entry whose content is a plain string or an object
     * with text. User entries that carry only a functionResponse are skipped, so the typed request
     * is found even after tool results.
     */
    private String extractLatestUserMessage(List<JsonObject> conversation) {
        if (conversation == null) {
            return "";
        }
        // An index loop over a synchronized wrapper needs the list lock held for the whole scan;
        // each call alone locks only itself.
        synchronized (conversation) {
            for (int i = conversation.size() - 1; i >= 0; i--) {
                JsonObject entry = conversation.get(i);
                if (entry == null || !entry.has("role")) {
                    continue;
                }
                String role = entry.get("role").getAsString();
                if (!"user".equals(role)) {
                    continue;
                }
                if (entry.has("content")) {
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
     * Target coordinates are added only when all three are present; for example, x=10, y=64, z=-5
     * adds ' Target coords: (10,64,-5).'. Players without operator privileges also get a note
     * saying so.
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
     * Checks if the agent can proceed with another action within budget limits.
     * Note: Runtime and tool-count budgets are disabled; always returns true.
     */
    private boolean ensureWithinBudget(PlatformCommandContext context,
                                       UUID playerId,
                                       String action,
                                       AgentLimitConfig limits,
                                       AgentRunState runState) {
        // The increment is the step count that checkToolCooldown reads straight afterwards.
        runState.incrementStepCount();
        logger.info("Budget check passed: action=" + action + ", step=" + runState.currentStepCount());
        return true;
    }

    /**
     * Checks whether the global tool cooldown allows another action.
     * The cooldown only applies in Ask-before-act mode and only to the first step of a run.
     */
    private CooldownCheckResult checkToolCooldown(UUID playerId,
                                                  String action,
                                                  AgentLimitConfig limits,
                                                  PlatformCommandContext context,
                                                  AgentRunState runState) {
      // Outside Ask-before-act mode, every call passes.
      AgentMode mode = context.worldData().resolveAgentMode(playerId);
      if (mode != AgentMode.ASK_BEFORE_ACT) {
        return CooldownCheckResult.allowedResult();
      }

        int cooldownSeconds = limits.globalCooldownSeconds();
        // A cooldown of 0 or less counts as switched off.
        if (cooldownSeconds <= 0) {
            return CooldownCheckResult.allowedResult();
        }

        // ensureWithinBudget has already counted this call, so the first call of a run sees 1.
        // Later steps pass, so the cooldown separates runs rather than steps within one run.
        if (runState.currentStepCount() > 1) {
            return CooldownCheckResult.allowedResult();
        }

        Long lastUsed = lastToolUseMillis.get(playerId);
        // With no recorded use, there is nothing to wait for.
        if (lastUsed == null) {
            return CooldownCheckResult.allowedResult();
        }

        long elapsed = System.currentTimeMillis() - lastUsed;
        long required = cooldownSeconds * 1000L;

        if (elapsed < required) {
            // The remaining time is rounded up to whole seconds, with a minimum of 1. Required
            // 10,000 ms and elapsed 2,500 ms give (7,500 + 999) / 1000 = 8 s, and elapsed 9,999 ms
            // gives 1 s.
            long remainingSeconds = Math.max(1L, (required - elapsed + 999L) / 1000L);
            String message = "Nexa must wait " + remainingSeconds + "s before running another tool.";
            // The player sees the wait and the conversation gets a note, as well as the blocked
            // result carrying the message.
            context.sendMessage(MessageType.ERROR, message);
            logSystemMessage(playerId, "Global cooldown active: " + remainingSeconds + "s remaining.");
            logger.info("Cooldown active: action=" + action + ", elapsedMs=" + elapsed + ", requiredMs=" + required);
            return CooldownCheckResult.blocked(message);
        }

        logger.info("Cooldown OK: action=" + action + ", elapsedMs=" + elapsed + ", requiredMs=" + required);
        return CooldownCheckResult.allowedResult();
    }

    private void recordToolExecution(UUID playerId, String action) {
        // Overwrites the previous time, so the cooldown is always measured from the most recent
        // counted execution.
        lastToolUseMillis.put(playerId, System.currentTimeMillis());
        logger.info("Recorded tool execution: player=" + playerId + ", action=" + action);
    }

    /**
     * An allowed result carries no message; a blocked result carries the text already shown to the
     * player.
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
     * Holds the step count for one agent run; it is atomic so that increments from different
     * threads are not lost.
     */
    private static final class AgentRunState {
        private final AtomicInteger stepCount = new AtomicInteger(0);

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
     * Called for each tool call the model makes. It checks the name, the tool and the player's
     * privileges, then runs the tool or queues it for approval. It returns continueWith to keep
     * the loop going or stop to end the chain, each with a response payload.
     */
    private AgentOrchestrator.ToolCallHandlingResult handleFunctionCall(PlatformCommandContext context,
                                               List<JsonObject> conversation,
                                               UUID playerId,
                                               JsonObject functionCall) {
        String action = functionCall.has("name") ? functionCall.get("name").getAsString() : null;
        // Missing or non-object args become an empty object.
        JsonObject args = functionCall.has("args") && functionCall.get("args").isJsonObject()
            ? functionCall.getAsJsonObject("args") : new JsonObject();

        // Each check failure is shown to the player, noted in the history, and returned through
        // continueWith, so the loop goes on and the model sees the error status.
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

        // Privileged tools need operator privileges in every mode; non-operators get
        // PERMISSION_DENIED and their calls are never queued.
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

        // Work on a copy of the call's arguments.
        JsonObject argsCopy = args.deepCopy();

    // Only privileged tools in Ask-before-act mode reach this approval path; every other call runs
    // straight away below.
    if (tool.isPrivileged() && mode == AgentMode.ASK_BEFORE_ACT) {
      // Special-case: allow read-only 'locate' to execute immediately without queueing.
      if ("locate".equals(tool.name())) {
        // locate runs here the same way as on the direct path, with the same OK or ERROR default
        // status.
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
        } else {
          if (!payload.has("status")) {
            payload.addProperty("status", "ERROR");
          }
          return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
        }
      }

      // Ask-before-act flow: loop protection to avoid repeated approvals for the same change
      String prospectiveSig = actionSignature(tool.name(), argsCopy);
      // A call identical to a privileged success in the last 15 seconds stops the chain with
      // DUPLICATE_IGNORED instead of asking again.
      if (wasRecentlyExecuted(playerId, prospectiveSig, 15_000L)) {
        logger.info("Ignoring duplicate privileged action due to recent execution: " + action);
        JsonObject payload = new JsonObject();
        payload.addProperty("status", "DUPLICATE_IGNORED");
        payload.addProperty("description", tool.describe(argsCopy));
        payload.addProperty("timeoutSeconds", (int) (PENDING_ACTION_TIMEOUT_MS / 1000L));
        // Do NOT send any chat or start a new run; stop processing immediately.
        return AgentOrchestrator.ToolCallHandlingResult.stop(payload.deepCopy());
      }

      // Additional safeguard: don't queue a teleport immediately after another teleport
      if (tool.name().equals("teleport")) {
        // Any teleport success in the last 15 seconds blocks another teleport request, whatever
        // its target, and stops the chain with no payload.
        LastActionRecord last = recentExecutedActions.get(playerId);
        if (last != null && last.signature.startsWith("teleport::")
            && (System.currentTimeMillis() - last.atMillis) < 15_000L) {
          logger.warn("Blocking immediate follow-up teleport to prevent loop.");
          // Silently stop this function-calling chain without assistant text
          return AgentOrchestrator.ToolCallHandlingResult.stop(null);
        }
      }

      // The preview is generated by a call to the AI client on this thread before the action is
      // queued.
      ActionPreview preview = requestActionPreview(context, tool, argsCopy, mode, conversation);
      queuePendingAction(context, playerId, tool, argsCopy, preview);

        // The model receives PENDING_APPROVAL with the description, the 30-second timeout and the
        // preview if there is one; the tool itself runs only after confirm.
        JsonObject payload = new JsonObject();
        payload.addProperty("status", "PENDING_APPROVAL");
        payload.addProperty("description", tool.describe(argsCopy));
        payload.addProperty("queued", true);
        payload.addProperty("timeoutSeconds", (int) (PENDING_ACTION_TIMEOUT_MS / 1000L));
        if (preview != null && !preview.isEmpty()) {
          payload.add("preview", preview.toJson());
        }
      // Stop the chain until the player approves or denies the queued action.
      return AgentOrchestrator.ToolCallHandlingResult.stop(payload.deepCopy());
        }

        // Direct execution. The status defaults to OK or ERROR only when the tool's payload has
        // none, and the loop continues in both cases.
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
        } else {
            if (!payload.has("status")) {
                payload.addProperty("status", "ERROR");
            }
            return AgentOrchestrator.ToolCallHandlingResult.continueWith(payload.deepCopy());
        }
    }

    /**
     * Callers hold the conversation lock. Histories of 25 or fewer entries are left alone; longer
     * ones have all but the newest 10 entries summarized and replaced by one system entry at the
     * front, so 30 entries become 1 summary plus 10.
     */
    void limitConversationHistory(UUID playerId, List<JsonObject> conversation) {
        if (conversation.size() <= MAX_HISTORY_SIZE) {
            return;
        }
        int summaryCutoff = conversation.size() - RAW_MESSAGE_LIMIT;
        if (summaryCutoff <= 0) {
            return;
        }
        List<JsonObject> toSummarize = new ArrayList<>(conversation.subList(0, summaryCutoff));
        // The summarizer is called while the caller holds the lock, so other writers to this
        // conversation wait until it returns.
        String summary = aiClient.summarizeMessages(toSummarize);
        // A null or empty summary removes nothing, so the history stays over the limit until a
        // later trim succeeds.
        if (summary != null && !summary.isEmpty()) {
            conversation.subList(0, summaryCutoff).clear();
            JsonObject summaryMsg = new JsonObject();
            summaryMsg.addProperty("role", "system");
            summaryMsg.addProperty("content", "Summary of previous conversation: " + summary);
            conversation.add(0, summaryMsg);
        } else {
            logger.warn("Summarization failed for player " + playerId);
        }
    }

    /**
     * Builds the per-request context line, for example 'Player: <name> | Pos: ... | Health: 18/20
     * | Hunger: N/A', and then appends instructions for the current mode.
     */
    private String buildSystemContent(PlatformCommandContext context, NexaPlayerContext player) {
        StringBuilder sb = new StringBuilder();
        // Health and max health are formatted with no decimals, so 19.5 shows as 20.
        sb.append("Player: ").append(player.playerName())
          .append(" | Pos: ").append(player.position())
          .append(" | Dim: ").append(player.dimensionKey())
          .append(" | Biome: ").append(player.biome())
          .append(" | Time: ").append(player.timeOfDay())
          .append(" | Weather: ").append(player.weather().describe())
          .append(" | Health: ").append(String.format("%.0f/%.0f", player.health(), player.maxHealth()))
          .append(" | Hunger: ").append("N/A");

        AgentMode mode = context.worldData().resolveAgentMode(player.playerUuid());
        // AUTONOMOUS mode gets the instructions to finish the whole task. Every other mode gets
        // the queue-for-approval text, plus a note for players without operator privileges.
        if (mode == AgentMode.AUTONOMOUS) {
          sb.append(". AUTONOMOUS MODE: Execute multi-step tasks fully. If the user asks to locate and teleport, call locate then immediately call teleport with the returned coordinates. Do NOT ask for confirmation between steps—complete the entire task. If a locate attempt returns an error or not-found (e.g., invalid biome key), immediately retry up to 2 times by simplifying the key: strip 'minecraft:' prefix, replace spaces with underscores, and try shorter tokens (e.g., 'spruce' from 'spruce_forest'). Only stop and ask the user if all retries fail.");
        } else {
          sb.append(". ASK_BEFORE_ACT MODE: For multi-step requests (e.g., 'locate and teleport'), call all required tools in sequence. After executing locate (which runs immediately), immediately call teleport with the returned coordinates. Each privileged tool will be queued for approval—don't ask for confirmation between tool calls, just queue them all. If locate fails or the biome key looks invalid, retry up to 2 times using simplified keys (strip prefix, use underscores, or shorter tokens). Keep replies short and friendly; only call tools when needed. Prefer read-only tools for details.");
          if (!context.hasCommandPrivileges()) {
            sb.append(" Privileged actions need approval.");
          }
        }

        return sb.toString();
    }

    /**
     * Provides a short, human-friendly description of a potential function call for narration in chat.
     */
    String describeFunctionForNarration(String name, JsonObject args) {
      // Returns null when the name is blank, the tool is unknown or its description is blank, so
      // callers can skip narration. Null args are described as an empty object.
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
}

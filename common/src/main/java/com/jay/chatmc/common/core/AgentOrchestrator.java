/*
 * Runs a multi-turn tool-calling loop with the AI model for one player. Each turn copies the
 * shared conversation, sends it through AiClient, parses the reply, shows text to the player and
 * passes every function call to a caller-supplied ToolCallHandler, whose results are appended to
 * the conversation so the next turn sees them. A failed tool call goes through a reflexion step:
 * ReflectionService proposes corrected arguments and the call is retried once. Per-player maps
 * track repeated identical errors so these retries can be cut off. Every read of or append to the
 * conversation list is synchronized on the list and followed by
 * NexaService.limitConversationHistory, and pending approval prompts are flushed however run
 * exits.
 */
package com.jay.chatmc.common.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.ai.AiErrorResponse;
import com.jay.chatmc.common.ai.V6CallResult;
import com.jay.chatmc.common.logging.NexaLogger;
import com.jay.chatmc.common.model.MessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AgentOrchestrator {
    private final AiClient aiClient;
    private final NexaLogger logger;
    private final NexaService service;
    private final ReflectionService reflectionService;
    /**
     * Per player, maps a retry key to the last trimmed error message seen for it. isHallucinating
     * compares each new failure against this entry.
     */
    private final Map<UUID, Map<String, String>> hallucinationLastErrors = new ConcurrentHashMap<>();
    /**
     * Per player, counts how many times in a row the same error was seen again for a retry key.
     * The count goes back to 0 whenever the message changes.
     */
    private final Map<UUID, Map<String, Integer>> hallucinationFailureCounts = new ConcurrentHashMap<>();

    public AgentOrchestrator(AiClient aiClient, NexaLogger logger, NexaService service) {
        this.aiClient = aiClient;
        this.logger = logger;
        this.service = service;
        // The reflection service shares this orchestrator's AiClient and logger, and one instance
        // serves every loop this orchestrator runs.
        this.reflectionService = new ReflectionService(aiClient, logger);
    }

    /**
     * Blocks until the loop ends. Player-visible messages are posted through runOnMainThread
     * rather than sent directly. Each iteration makes one AI request, and processTopLevel's result
     * decides whether another one follows.
     */
    public void run(AgentLoopParameters parameters, ToolCallHandler toolCallHandler) {
        boolean continueLoop = true;
        boolean forceFunctionCall = parameters.forceFunctionCall();
        int turnCount = 0;
        // A non-positive limit means 10, and any other value is capped at 15. For example 0 gives
        // 10, 3 gives 3 and 40 gives 15.
        int maxRequests = parameters.maxRequests() <= 0
                ? 10
            : Math.min(15, Math.max(1, parameters.maxRequests()));
        try {
            while (continueLoop) {
                // Checked before each request so a superseded auto message does not spend another
                // AI call.
                if (parameters.isAutoMessage() && !service.isActiveAutoMessage(parameters.playerId(), parameters.sessionId())) {
                    logger.info("Discarding auto message loop for player " + parameters.playerId() + " because they chatted in the meantime.");
                    return;
                }
                // turnCount counts AI calls already made. With a limit of 10, the check fails only
                // after ten calls, and only if the tenth reply still asked to continue.
                if (turnCount >= maxRequests) {
                    logger.warn("Agent loop exceeded max turns for player " + parameters.playerId());
                    parameters.context().runOnMainThread(() -> parameters.context().sendMessage(MessageType.ERROR,
                            "Nexa stopped after reaching the request limit (" + maxRequests + ")."));
                    return;
                }

                List<JsonObject> historySnapshot;
                // The copy is taken under the list's lock so the AI call works on a fixed list
                // while tool handlers may append to the original.
                synchronized (parameters.conversation()) {
                    historySnapshot = new ArrayList<>(parameters.conversation());
                }

                V6CallResult callResult = aiClient.callGeminiAPIv6(
                    parameters.personalityPrompt(),
                    parameters.telemetry(),
                    parameters.systemContext(),
                    historySnapshot,
                    parameters.toolNames(),
                    parameters.sessionId(),
                    forceFunctionCall,
                    parameters.playerId(),
                    parameters.context().serverId()
                );

                // Checked again because the player may have chatted while the request was in
                // flight. In that case the reply is dropped without touching the conversation.
                if (parameters.isAutoMessage() && !service.isActiveAutoMessage(parameters.playerId(), parameters.sessionId())) {
                    logger.info("Discarding auto message response for player " + parameters.playerId() + " because they chatted while we were waiting for the AI.");
                    return;
                }

                // Forcing a function call applies only to the first request of a loop.
                forceFunctionCall = false;
                turnCount++;

                // Both a null result and an error result end the loop. For auto messages the
                // failure is neither logged nor shown to the player.
                if (callResult == null || callResult.isError()) {
                    AiErrorResponse err = callResult != null ? callResult.error() : null;
                    // The fallback code "UNKNOWN" reaches the default branch of
                    // friendlyMessageFor. It yields "AI service unavailable: AI service returned
                    // no response. [UNKNOWN]".
                    if (err == null) {
                        err = new AiErrorResponse(0, "UNKNOWN", "AI service returned no response.", null);
                    }
                    if (!parameters.isAutoMessage()) {
                        logger.warn("Gemini V6 call failed for player " + parameters.playerId() + ": " + err);
                        final String friendly = friendlyMessageFor(err);
                        parameters.context().runOnMainThread(() -> parameters.context().sendMessage(MessageType.ERROR, friendly));
                    }
                    return;
                }

                String rawResponse = callResult.body();
                if (rawResponse == null || rawResponse.isBlank()) {
                    if (!parameters.isAutoMessage()) {
                        logger.warn("Gemini response was empty for player " + parameters.playerId());
                        parameters.context().runOnMainThread(() -> parameters.context().sendMessage(MessageType.ERROR,
                                "The AI returned an empty response. Try rephrasing your request. [UPSTREAM_EMPTY]"));
                    }
                    return;
                }

                JsonObject topLevel;
                // A body that is not a JSON object is treated as the model's plain reply and ends
                // the loop without looking for tool calls.
                try {
                    topLevel = aiClient.gson().fromJson(rawResponse, JsonObject.class);
                } catch (Exception parseEx) {
                    if (!parameters.isAutoMessage()) {
                        logger.warn("Failed to parse Gemini response as JSON, treating as text.", parseEx);
                    }
                    service.handlePlainTextResponse(parameters.context(), parameters.conversation(), parameters.playerId(), rawResponse, parameters.isAutoMessage(), parameters.sessionId());
                    return;
                }

                continueLoop = processTopLevel(topLevel, parameters, toolCallHandler);
            }
        } finally {
            // Runs on every return path and on exceptions, so approvals queued by tool handlers
            // reach the player even when the loop stops early.
            service.flushApprovalPrompts(parameters.context(), parameters.playerId());
        }
    }

    /**
     * Map a structured AI error from the proxy into a chat-friendly message.
     * Each error carries a `code`; we produce a per-code player-facing
     * explanation, then append the code in brackets.
     */
    private String friendlyMessageFor(AiErrorResponse err) {
        String code = err.code();
        String base;
        switch (code) {
            case "RATE_LIMITED":
                base = "You're sending messages too fast. Wait a moment and try again.";
                break;
            case "UPSTREAM_RATE_LIMITED":
                base = "The AI provider is rate-limiting requests. Please try again shortly.";
                break;
            case "UPSTREAM_PERMISSION_DENIED":
                base = "The proxy's AI API key was rejected. Contact your server admin.";
                break;
            case "NO_API_KEYS":
                base = "The proxy is not configured with AI API keys. Contact your server admin.";
                break;
            case "UPSTREAM_UNAVAILABLE":
            case "UPSTREAM_ERROR":
                base = "The AI provider is temporarily unavailable. Please try again shortly.";
                break;
            case "UPSTREAM_EMPTY":
                base = "The AI returned an empty response. Try rephrasing your request.";
                break;
            case "STREAM_FAILED":
                base = "The AI response was interrupted mid-way. Please try again.";
                break;
            case "NETWORK_ERROR":
                base = "Couldn't reach the AI proxy. Check your network connection.";
                break;
            case "CIRCUIT_OPEN":
                // Only CIRCUIT_OPEN reads details. With details {"retryAfterSeconds": 30} the text
                // ends "Try again in 30 seconds. [CIRCUIT_OPEN]". A missing, non-primitive or
                // non-positive value gives the generic wording.
                long retryAfter = 0;
                if (err.details() != null && err.details().has("retryAfterSeconds") && err.details().get("retryAfterSeconds").isJsonPrimitive()) {
                    retryAfter = err.details().get("retryAfterSeconds").getAsLong();
                }
                base = retryAfter > 0
                        ? ("The AI service is temporarily unavailable. Try again in " + retryAfter + " seconds.")
                        : "The AI service is temporarily unavailable. Please try again shortly.";
                break;
            case "UNAUTHORIZED":
            case "BAD_SIGNATURE":
            case "REPLAY_DETECTED":
            case "TIMESTAMP_SKEW":
                base = "Proxy authentication failed. Your Nexa build may be outdated.";
                break;
            case "MISSING_FIELDS":
            case "BAD_REQUEST":
            case "INVALID_JSON":
                base = "The request to the AI was malformed. Try again or rephrase your request.";
                break;
            case "ENDPOINT_NOT_FOUND":
                base = "The requested AI proxy endpoint was not found. Your mod or proxy version may be outdated.";
                break;
            case "EMPTY_REQUEST":
                base = "Internal error: no message could be sent to the AI. Check server logs.";
                break;
            case "INTERNAL_ERROR":
                base = "The AI proxy encountered an internal error. Please try again.";
                break;
            default:
            {
                // Unlisted codes show the error's own message when it has one. For example, code
                // "X" with message "quota" gives "AI service unavailable: quota [X]".
                String msg = err.message();
                base = (msg != null && !msg.isBlank())
                        ? "AI service unavailable: " + msg
                        : "AI service unavailable. Please try again.";
                break;
            }
        }
        // Every branch ends in the same suffix, e.g. "RATE_LIMITED" becomes "You're sending
        // messages too fast. Wait a moment and try again. [RATE_LIMITED]".
        return base + " [" + code + "]";
    }

    /**
     * Accepts either a full response holding a candidates array or a bare candidate object. Only
     * the first candidate is ever processed. A null or empty reply returns false and ends the
     * loop.
     */
    private boolean processTopLevel(JsonObject topLevel, AgentLoopParameters parameters, ToolCallHandler handler) {
        if (topLevel == null) {
            return false;
        }

        if (topLevel.has("candidates")) {
            JsonArray candidates = topLevel.getAsJsonArray("candidates");
            if (candidates == null || candidates.isEmpty()) {
                logger.warn("Gemini response missing candidates.");
                return false;
            }
            JsonObject firstCandidate = candidates.get(0).getAsJsonObject();
            return processCandidate(firstCandidate, parameters, handler);
        }

        return processCandidate(topLevel, parameters, handler);
    }

    /**
     * Finds the parts list in one of three shapes: content.parts, a top-level parts array, or the
     * candidate itself as a single part when it carries functionCall or text directly. Any other
     * shape yields no parts and ends the loop.
     */
    private boolean processCandidate(JsonObject candidate, AgentLoopParameters parameters, ToolCallHandler handler) {
        if (candidate == null) {
            return false;
        }
        JsonArray parts = null;
        if (candidate.has("content")) {
            JsonObject content = candidate.getAsJsonObject("content");
            if (content != null && content.has("parts")) {
                parts = content.getAsJsonArray("parts");
            }
        } else if (candidate.has("parts")) {
            parts = candidate.getAsJsonArray("parts");
        } else if (candidate.has("functionCall") || candidate.has("text")) {
            parts = new JsonArray();
            parts.add(candidate);
        }

        if (parts == null || parts.isEmpty()) {
            return false;
        }

        // In preserve mode the model's parts are stored verbatim as one assistant message before
        // any tool runs. In the other mode handleFunctionCall stores each call separately, and
        // text is left to handlePlainTextResponse.
        if (parameters.preserveModelParts()) {
            JsonArray preservedParts = new JsonArray();
            for (JsonElement partElement : parts) {
                if (partElement == null) {
                    continue;
                }
                // Deep copies keep the stored history independent of the parsed response object.
                preservedParts.add(partElement.deepCopy());
            }
            JsonObject assistantMsg = new JsonObject();
            assistantMsg.addProperty("role", "assistant");
            assistantMsg.add("parts", preservedParts);
            synchronized (parameters.conversation()) {
                parameters.conversation().add(assistantMsg);
                service.limitConversationHistory(parameters.playerId(), parameters.conversation());
            }
        }

        List<JsonObject> functionCalls = new ArrayList<>();
        List<String> textParts = new ArrayList<>();
        // A part holding both functionCall and text counts only as a call. Parts that are not
        // objects are skipped.
        for (JsonElement partElement : parts) {
            if (partElement == null || !partElement.isJsonObject()) {
                continue;
            }
            JsonObject part = partElement.getAsJsonObject();
            if (part.has("functionCall")) {
                functionCalls.add(part.getAsJsonObject("functionCall"));
            } else if (part.has("text")) {
                textParts.add(part.get("text").getAsString());
            }
        }

        if (!textParts.isEmpty()) {
            // Text parts are joined with single spaces and trimmed, so ["Hi", "there "] becomes
            // "Hi there".
            String combinedText = String.join(" ", textParts).trim();
            if (!combinedText.isEmpty()) {
                boolean hasFunctionCalls = !functionCalls.isEmpty();

                // Text is shown only when the reply has no function calls. Text that comes
                // alongside calls is kept in history (preserve mode) but not sent to chat.
                if (!hasFunctionCalls) {
                    if (parameters.preserveModelParts()) {
                        // The auto-message check is repeated inside the main-thread task, because
                        // the player may chat between scheduling and running.
                        parameters.context().runOnMainThread(() -> {
                            if (parameters.isAutoMessage() && !service.isActiveAutoMessage(parameters.playerId(), parameters.sessionId())) {
                                return;
                            }
                            String aiName = parameters.context().worldData().customAiName();
                            parameters.context().sendMessage(MessageType.ASSISTANT_REPLY, aiName + ": " + combinedText);
                        });
                    } else {
                        // In the other mode, handlePlainTextResponse gets the text together with
                        // the conversation and session, so it takes over showing the text.
                        service.handlePlainTextResponse(parameters.context(), parameters.conversation(), parameters.playerId(), combinedText, parameters.isAutoMessage(), parameters.sessionId());
                    }
                }
            }
        }

        boolean anyContinue = false;
        boolean hasNewPendingApprovals = false;
        // Every call in the reply runs in order, even after one returns STOP. A null result, from
        // a nameless call or a handler returning null, counts as neither stop nor continue.
        for (JsonObject functionCall : functionCalls) {
            ToolCallHandlingResult res = handleFunctionCall(functionCall, parameters, handler);
            if (res == null) continue;
            if (res.nextStep() == NextStep.STOP) {
                hasNewPendingApprovals = true;
                continue;
            }
            if (res.nextStep() == NextStep.CONTINUE) {
                anyContinue = true;
            }
        }

        // A STOP from any call ends the loop even when other calls asked to continue, so the
        // player can answer the approval first.
        if (hasNewPendingApprovals) {
            logger.info("Stopping agent loop: pending approvals require user confirmation.");
            return false;
        }

        // A function call whose result was recorded, even a failed one, keeps the loop going so the
        // model sees the results. A reply with only text, or only calls without a name, ends it.
        return anyContinue;
    }

    /**
     * Runs one tool call, records its response in the conversation and applies reflexion on
     * failure. Returns null when the call has no name or the handler gives no result.
     */
    private ToolCallHandlingResult handleFunctionCall(JsonObject functionCall, AgentLoopParameters parameters, ToolCallHandler handler) {
        if (functionCall == null || !functionCall.has("name")) {
            logger.warn("Function call part missing name.");
            return null;
        }
        String toolName = functionCall.get("name").getAsString();
        logger.info("AgentOrchestrator.handleFunctionCall: tool=" + toolName);

        // Retry counts live on the command context and are keyed per tool and per latest user
        // prompt. The same tool failing for a different request therefore starts again from zero.
        Map<String, Integer> retryAttempts = parameters.context().getRetryAttempts();
        String latestUserPrompt = extractLatestUserPrompt(parameters.conversation());
        String promptFingerprint = fingerprintPrompt(latestUserPrompt);
        // The key has the form "reflex:" + tool name + ":" + fingerprint, where the fingerprint is
        // a hex hash plus length, or "empty" when no user prompt text is found.
        String retryKey = "reflex:" + toolName + ":" + promptFingerprint;
        int currentAttempt = retryAttempts.getOrDefault(retryKey, 0);

        // In the other mode the call is recorded as an assistant message before it runs. The
        // functionResponse appended later then follows its call in history.
        if (!parameters.preserveModelParts()) {
            JsonObject wrappedCall = new JsonObject();
            wrappedCall.add("functionCall", functionCall.deepCopy());

            JsonObject assistantMsg = new JsonObject();
            assistantMsg.addProperty("role", "assistant");
            assistantMsg.add("content", wrappedCall);
            synchronized (parameters.conversation()) {
                parameters.conversation().add(assistantMsg);
                service.limitConversationHistory(parameters.playerId(), parameters.conversation());
            }
        }

        ToolCallHandlingResult handlingResult;
        try {
            handlingResult = handler.handle(parameters.context(), parameters.conversation(), parameters.playerId(), functionCall);
        } catch (Exception ex) {
            logger.error("Tool handler failed for " + toolName, ex);
            JsonObject errorPayload = new JsonObject();
            errorPayload.addProperty("status", "ERROR");
            errorPayload.addProperty("message", ex.getMessage());

            ToolCallHandlingResult reflexionResult = applyReflexionPattern(
                parameters, toolName, functionCall, errorPayload, currentAttempt, retryKey, retryAttempts, handler
            );

            // A reflexion result is returned as is. When it carries a payload,
            // applyReflexionPattern has already appended that payload to the conversation.
            if (reflexionResult != null) {
                return reflexionResult;
            }

            // Reached only when reflexion declined or failed. The player sees the original error,
            // it is recorded, and CONTINUE lets the model read the failure on the next turn.
            parameters.context().runOnMainThread(() -> parameters.context().sendMessage(
                    MessageType.ERROR,
                    "Nexa tool '" + toolName + "' failed: " + ex.getMessage()
            ));
            recordFunctionResponse(parameters, toolName, errorPayload);
            return ToolCallHandlingResult.continueWith(errorPayload);
        }

        // A null result records nothing, and processCandidate ignores it.
        if (handlingResult == null) {
            return null;
        }

        JsonObject payload = handlingResult.responsePayload();

        // Reflexion runs only for failure payloads that would continue the loop. A failing result
        // marked STOP is recorded unchanged.
        if (payload != null && isToolFailure(payload) && handlingResult.nextStep() == NextStep.CONTINUE) {
            ToolCallHandlingResult reflexionResult = applyReflexionPattern(
                parameters, toolName, functionCall, payload, currentAttempt, retryKey, retryAttempts, handler
            );

            if (reflexionResult != null) {
                return reflexionResult;
            }
        }

        // Success clears both the retry count and the repeated-error tracking for this key. A
        // failure leaves them in place, so later attempts keep counting.
        if (payload != null && !isToolFailure(payload)) {
            retryAttempts.remove(retryKey);
            resetHallucinationState(parameters.playerId(), retryKey);
        }

        if (payload != null) {
            recordFunctionResponse(parameters, toolName, payload);
        }

        return handlingResult;
    }

    /**
     * Adds the tool's result to the conversation as a functionResponse part, with an image the
     * payload carries as a separate inlineData part.
     */
    private void recordFunctionResponse(AgentLoopParameters parameters, String toolName, JsonObject payload) {
        JsonObject response = new JsonObject();
        response.addProperty("name", toolName);
        
        JsonObject inlineData = null;
        // The image is removed from the caller's own payload object before copying. It is stored
        // only as a separate part. For example, {"status":"OK","_inlineData":{...}} becomes a
        // functionResponse with {"status":"OK"} followed by an inlineData part.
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

        // The response is stored under the user role, as the answer to the model's call.
        JsonObject userMsg = new JsonObject();
        userMsg.addProperty("role", "user");
        userMsg.add("parts", parts);
        synchronized (parameters.conversation()) {
            parameters.conversation().add(userMsg);
            service.limitConversationHistory(parameters.playerId(), parameters.conversation());
        }
    }

    /**
     * Returns a result to use in place of the failed one, or null so the caller falls back to
     * reporting the original failure. Null comes from repeated identical errors, a declined
     * reflection, a null retry result or a retry exception.
     */
    private ToolCallHandlingResult applyReflexionPattern(
        AgentLoopParameters parameters,
        String toolName,
        JsonObject originalCall,
        JsonObject errorPayload,
        int currentAttempt,
        String retryKey,
        Map<String, Integer> retryAttempts,
        ToolCallHandler handler
    ) {
        UUID playerId = parameters.playerId();
        // Arguments that are missing or not an object are treated as empty.
        JsonObject originalArgs = originalCall.has("args") && originalCall.get("args").isJsonObject()
            ? originalCall.getAsJsonObject("args")
            : new JsonObject();

        String errorMessage = extractErrorMessage(errorPayload);
        // The repeated-error check runs before any reflection request. For a given key it trips on
        // the third consecutive identical error message.
        if (isHallucinating(playerId, retryKey, errorMessage)) {
            logger.warn("Reflexion: Detected hallucination pattern for " + toolName + ", stopping retries");
            service.logSystemMessage(playerId,
                "[Reflexion] Stopping retries - detected repeated identical failures for " + toolName);
            // Tracking is cleared after it trips, so the next failure for this key starts counting
            // from scratch.
            resetHallucinationState(playerId, retryKey);
            return null;
        }

        String originalRequest = extractLatestUserPrompt(parameters.conversation());

        ReflectionService.FailureContext failureContext = new ReflectionService.FailureContext(
            toolName,
            originalArgs,
            errorPayload,
            parameters.conversation(),
            currentAttempt + 1,
            originalRequest,
            parameters.playerId(),
            parameters.context().serverId()
        );

        ReflectionService.ReflectionResult reflectionResult = reflectionService.analyzeFailure(playerId, failureContext);

        // ReflectionService alone decides whether to retry, and its reason is logged to the
        // player's system log either way.
        if (!reflectionResult.shouldRetry()) {
            logger.info("Reflexion: No retry for " + toolName + " - " + reflectionResult.reason());
            service.logSystemMessage(playerId, "[Reflexion] " + reflectionResult.reason() + " for tool " + toolName);
            return null;
        }

        // The count is stored before the retry runs and is removed only when a retry or a later
        // normal call succeeds.
        retryAttempts.put(retryKey, currentAttempt + 1);
        logger.info("Reflexion: Attempting retry " + (currentAttempt + 1) + " for " + toolName + " - " + reflectionResult.reflection());
        service.logSystemMessage(playerId, "[Reflexion] Retry " + (currentAttempt + 1) + "/" + ReflectionService.MAX_RETRIES_PER_TOOL + " for " + toolName + ": " + reflectionResult.reflection());

        // Arguments fall back to the originals when reflection suggests none. Either way they pass
        // through the tool-specific normalization before the retry.
        JsonObject correctedArgs = reflectionResult.correctedArgs();
        if (correctedArgs == null) {
            correctedArgs = originalArgs;
        }
        correctedArgs = reflectionService.normalizeArgsForTool(toolName, correctedArgs);

        JsonObject correctedCall = new JsonObject();
        correctedCall.addProperty("name", toolName);
        correctedCall.add("args", correctedArgs.deepCopy());

        // In preserve mode the corrected call is not added to history and only appears in the
        // system log. In the other mode it is appended as an assistant message, matching how
        // handleFunctionCall records calls.
        if (parameters.preserveModelParts()) {
            service.logSystemMessage(playerId, "[Reflexion] Retrying " + toolName + " with corrected args: " + canonicalJson(correctedArgs));
        } else {
            JsonObject wrappedCorrectedCall = new JsonObject();
            wrappedCorrectedCall.add("functionCall", correctedCall.deepCopy());

            JsonObject correctedAssistantMsg = new JsonObject();
            correctedAssistantMsg.addProperty("role", "assistant");
            correctedAssistantMsg.add("content", wrappedCorrectedCall);
            synchronized (parameters.conversation()) {
                parameters.conversation().add(correctedAssistantMsg);
                service.limitConversationHistory(playerId, parameters.conversation());
            }
        }

        try {
            // The retry runs once and its result does not go through reflexion again. A retry that
            // still fails is returned as is.
            ToolCallHandlingResult retryResult = handler.handle(parameters.context(), parameters.conversation(), playerId, correctedCall);
            
            if (retryResult == null) {
                return null;
            }

            JsonObject retryPayload = retryResult.responsePayload();
            
            if (retryPayload != null && !isToolFailure(retryPayload)) {
                logger.info("Reflexion: Retry succeeded for " + toolName);
                service.logSystemMessage(playerId, "[Reflexion] Self-correction successful for " + toolName);
                retryAttempts.remove(retryKey);
            }

            // Builds the same functionResponse message as recordFunctionResponse, including moving
            // _inlineData out of the retry payload into its own part.
            if (retryPayload != null) {
                JsonObject response = new JsonObject();
                response.addProperty("name", toolName);
                
                JsonObject inlineData = null;
                if (retryPayload.has("_inlineData")) {
                    inlineData = retryPayload.getAsJsonObject("_inlineData").deepCopy();
                    retryPayload.remove("_inlineData");
                }
                
                response.add("response", retryPayload.deepCopy());
                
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
                synchronized (parameters.conversation()) {
                    parameters.conversation().add(userMsg);
                    service.limitConversationHistory(playerId, parameters.conversation());
                }
            }

            return retryResult;
        } catch (Exception retryEx) {
            logger.warn("Reflexion: Retry attempt failed with exception for " + toolName, retryEx);
            service.logSystemMessage(playerId, "[Reflexion] Retry failed: " + retryEx.getMessage());
            return null;
        }
    }

    /**
     * A status matching one of five values, in any letter case, counts as failure. A payload
     * without status counts as success. For example "not_found" is a failure and "OK" is not.
     */
    private boolean isToolFailure(JsonObject payload) {
        if (payload == null) {
            return false;
        }
        if (!payload.has("status")) {
            return false;
        }
        String status = payload.get("status").getAsString().toUpperCase();
        return status.equals("ERROR") || 
               status.equals("FAILED") || 
               status.equals("NOT_FOUND") ||
               status.equals("INVALID") ||
               status.equals("TIMEOUT");
    }

    /**
     * Prefers a non-null message, then error, then the whole payload as JSON text. This string is
     * what isHallucinating compares between attempts.
     */
    private String extractErrorMessage(JsonObject payload) {
        if (payload == null) {
            return "";
        }
        if (payload.has("message") && !payload.get("message").isJsonNull()) {
            return payload.get("message").getAsString();
        }
        if (payload.has("error")) {
            return payload.get("error").getAsString();
        }
        return payload.toString();
    }

    /**
     * Scans from newest to oldest for a user message whose content is a string or an object with
     * text. Messages stored with parts instead of content, such as recorded tool responses, are
     * skipped, as are functionResponse contents. Returns "" when nothing matches.
     */
    private String extractLatestUserPrompt(List<JsonObject> conversation) {
        if (conversation == null) {
            return "";
        }
        synchronized (conversation) {
            for (int i = conversation.size() - 1; i >= 0; i--) {
                JsonObject msg = conversation.get(i);
                if (msg == null || !msg.has("role")) {
                    continue;
                }
                String role = msg.get("role").getAsString();
                if (!"user".equals(role) || !msg.has("content")) {
                    continue;
                }
                JsonElement content = msg.get("content");
                if (content == null) {
                    continue;
                }
                if (content.isJsonPrimitive()) {
                    return content.getAsString();
                }
                if (content.isJsonObject()) {
                    JsonObject contentObj = content.getAsJsonObject();
                    if (contentObj.has("functionResponse")) {
                        continue;
                    }
                    if (contentObj.has("text") && contentObj.get("text").isJsonPrimitive()) {
                        return contentObj.get("text").getAsString();
                    }
                }
            }
            return "";
        }
    }

    /**
     * Whitespace is collapsed first, so "  build  a house " and "build a house" give the same
     * fingerprint. The fingerprint is the hex String.hashCode followed by the length.
     */
    private String fingerprintPrompt(String prompt) {
        if (prompt == null) {
            return "empty";
        }
        String normalized = prompt.trim().replaceAll("\\s+", " ");
        if (normalized.isEmpty()) {
            return "empty";
        }
        return Integer.toHexString(normalized.hashCode()) + ":" + normalized.length();
    }

    /**
     * Sorts only the top-level keys and writes strings in quotes. Nested values use Gson's own
     * toString. For example {"b":1,"a":"x"} gives {"a":"x","b":1}. Used only to build the retry
     * log line.
     */
    private String canonicalJson(JsonObject obj) {
        if (obj == null) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            keys.add(entry.getKey());
        }
        Collections.sort(keys);
        
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            JsonElement v = obj.get(k);
            sb.append('"').append(k).append('"').append(':');
            if (v.isJsonPrimitive()) {
                JsonPrimitive prim = v.getAsJsonPrimitive();
                if (prim.isString()) {
                    sb.append('"').append(prim.getAsString()).append('"');
                } else {
                    sb.append(prim.toString());
                }
            } else {
                sb.append(v.toString());
            }
            if (i < keys.size() - 1) {
                sb.append(',');
            }
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Trace for one key with the same message M: the first call stores M with count 0 and returns
     * false, the second sets count 1 and returns false, and the third sets count 2 and returns
     * true. A different message restarts at step one.
     */
    private boolean isHallucinating(UUID playerId, String retryKey, String errorMessage) {
        if (playerId == null || retryKey == null || errorMessage == null) {
            return false;
        }
        String normalized = errorMessage.trim();
        if (normalized.isEmpty()) {
            return false;
        }

        Map<String, String> playerErrors = hallucinationLastErrors.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>());
        Map<String, Integer> playerCounts = hallucinationFailureCounts.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>());

        String lastError = playerErrors.get(retryKey);
        if (normalized.equals(lastError)) {
            int nextCount = playerCounts.getOrDefault(retryKey, 0) + 1;
            playerCounts.put(retryKey, nextCount);
            return nextCount >= 2;
        }

        playerErrors.put(retryKey, normalized);
        playerCounts.put(retryKey, 0);
        return false;
    }

    /**
     * Inner maps left empty are dropped, so the outer maps do not keep empty entries for players.
     */
    private void resetHallucinationState(UUID playerId, String retryKey) {
        if (playerId == null || retryKey == null) {
            return;
        }
        Map<String, String> playerErrors = hallucinationLastErrors.get(playerId);
        if (playerErrors != null) {
            playerErrors.remove(retryKey);
            if (playerErrors.isEmpty()) {
                hallucinationLastErrors.remove(playerId);
            }
        }
        Map<String, Integer> playerCounts = hallucinationFailureCounts.get(playerId);
        if (playerCounts != null) {
            playerCounts.remove(retryKey);
            if (playerCounts.isEmpty()) {
                hallucinationFailureCounts.remove(playerId);
            }
        }
    }

    /**
     * Drops all repeated-error tracking for one player. Retry counts held on the command context
     * are not touched.
     */
    public void clearHallucinationState(UUID playerId) {
        if (playerId == null) {
            return;
        }
        hallucinationLastErrors.remove(playerId);
        hallucinationFailureCounts.remove(playerId);
    }

    public void clearAllHallucinationState() {
        hallucinationLastErrors.clear();
        hallucinationFailureCounts.clear();
    }

    /**
     * The handler may throw. handleFunctionCall turns an exception into an ERROR payload and
     * returning null makes the call be ignored.
     */
    @FunctionalInterface
    public interface ToolCallHandler {
        ToolCallHandlingResult handle(
                PlatformCommandContext context,
                List<JsonObject> conversation,
                UUID playerId,
                JsonObject functionCall
        ) throws Exception;
    }

    /**
     * A null payload records nothing in the conversation. The nextStep value tells the loop
     * whether another model turn should follow.
     */
    public record ToolCallHandlingResult(JsonObject responsePayload, NextStep nextStep) {
        public static ToolCallHandlingResult continueWith(JsonObject payload) {
            return new ToolCallHandlingResult(payload, NextStep.CONTINUE);
        }

        public static ToolCallHandlingResult stop(JsonObject payload) {
            return new ToolCallHandlingResult(payload, NextStep.STOP);
        }
    }

    /**
     * CONTINUE asks for another model turn. STOP ends the loop once all calls in the current reply
     * have run.
     */
    public enum NextStep {
        CONTINUE,
        STOP
    }

    /**
     * preserveModelParts selects how model output is stored in history. maxRequests is clamped by
     * run, and isAutoMessage silences errors and lets the loop abort once the player chats.
     */
    public record AgentLoopParameters(
            PlatformCommandContext context,
            UUID playerId,
            List<JsonObject> conversation,
            List<String> toolNames,
            String personalityPrompt,
            JsonObject telemetry,
            String systemContext,
            String sessionId,
            boolean forceFunctionCall,
            boolean preserveModelParts,
            int maxRequests,
            boolean isAutoMessage
    ) {
    }
}

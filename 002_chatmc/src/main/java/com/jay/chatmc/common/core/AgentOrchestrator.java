/*
 * Runs a multi-turn tool-calling loop between an AI model and a tool handler for one player. Each
 * turn sends a snapshot of the shared conversation list to the AI client and parses the reply.
 * Function calls go to the handler, and the call and its response are appended to the conversation
 * under the list's own lock. A failed result may be retried once with arguments suggested by a
 * ReflectionService, guarded by per-call attempt counts and per-player repeat-error maps. The loop
 * ends on a text-only reply, a STOP result, an empty or unparsable reply, or the request limit,
 * and pending approval prompts are flushed on every exit.
 */
package com.jay.chatmc.common.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.logging.NexaLogger;
import com.jay.chatmc.common.model.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loop controller for Gemini tool execution.
 */
public final class AgentOrchestrator {

    private final AiClient aiClient;
    private final NexaLogger logger;
    /**
     * Collaborator that shows plain-text replies, trims conversation history, logs system messages
     * and flushes approval prompts.
     */
    private final NexaService service;
    private final ReflectionService reflectionService;

    /**
     * Per player, maps a retry key to the last trimmed error message seen for it; used with the
     * counts below to spot the same failure repeating.
     */
    private final java.util.Map<java.util.UUID, java.util.Map<String, String>> hallucinationLastErrors = new ConcurrentHashMap<>();
    /**
     * Per player, maps a retry key to how many times in a row the stored message repeated; entries
     * go away on success or through the clear methods.
     */
    private final java.util.Map<java.util.UUID, java.util.Map<String, Integer>> hallucinationFailureCounts = new ConcurrentHashMap<>();

    public AgentOrchestrator(AiClient aiClient, NexaLogger logger, NexaService service) {
        this.aiClient = aiClient;
        this.logger = logger;
        this.service = service;
        // Built here rather than passed in, so reflection shares this orchestrator's AI client and
        // logger.
        this.reflectionService = new ReflectionService(aiClient, logger);
    }

    /**
     * Makes each model request on the calling thread, while messages to the player are posted
     * through runOnMainThread.
     */
    public void run(AgentLoopParameters parameters, ToolCallHandler toolCallHandler) {
        boolean continueLoop = true;
        boolean forceFunctionCall = parameters.forceFunctionCall();
        int turnCount = 0;
        // A non-positive limit falls back to 10, and any other value is capped at 15; for example
        // 0 gives 10, 7 stays 7 and 20 becomes 15.
        int maxRequests = parameters.maxRequests() <= 0 ? 10 : Math.min(15, Math.max(1, parameters.maxRequests()));

        try {
            while (continueLoop) {
                // Checked before each request, so with a limit of 10 the eleventh pass stops
                // without calling the model.
                if (turnCount >= maxRequests) {
                    logger.warn("Agent loop exceeded max turns for player " + parameters.playerId());
                    parameters.context().runOnMainThread(() -> parameters.context().sendMessage(MessageType.ERROR,
                            "Nexa stopped after reaching the request limit (" + maxRequests + ")."));
                    return;
                }

                List<JsonObject> historySnapshot;
                // The copy is taken under the list's lock because handlers and the service append
                // to the same list; the request then works on a stable view.
                synchronized (parameters.conversation()) {
                    historySnapshot = new ArrayList<>(parameters.conversation());
                }

                String rawResponse = aiClient.callGeminiAPIv4(
                        parameters.personalityPrompt(),
                        parameters.systemContent(),
                        historySnapshot,
                        parameters.toolNames(),
                        parameters.sessionId(),
                        forceFunctionCall);

                // Forcing a function call applies only to the first request of the run.
                forceFunctionCall = false;

                // Counts every request made, including ones whose reply turns out empty or
                // unusable.
                turnCount++;

                // An empty reply ends the run at once with an error message and no retry.
                if (rawResponse == null || rawResponse.isBlank()) {
                    logger.warn("Gemini response was empty for player " + parameters.playerId());
                    parameters.context().runOnMainThread(() -> parameters.context().sendMessage(MessageType.ERROR,
                            "AI service unavailable."));
                    return;
                }

                JsonObject topLevel;
                try {
                    topLevel = aiClient.gson().fromJson(rawResponse, JsonObject.class);
                } catch (Exception parseEx) {
                    logger.warn("Failed to parse Gemini response as JSON, treating as text.", parseEx);
                    // A reply that is not JSON is shown to the player as plain text, and the run
                    // ends.
                    service.handlePlainTextResponse(parameters.context(), parameters.conversation(),
                            parameters.playerId(), rawResponse);
                    return;
                }

                // The loop makes another request only if the parsed turn asked to continue.
                continueLoop = processTopLevel(topLevel, parameters, toolCallHandler);
            }
        } finally {
            // Runs on every way out of the loop, including the limit, an early return and an
            // exception, so queued approval prompts are still sent.
            service.flushApprovalPrompts(parameters.context(), parameters.playerId());
        }
    }

    /**
     * Accepts either a full response holding a candidates array, of which only the first entry is
     * used, or a bare candidate object.
     */
    private boolean processTopLevel(JsonObject topLevel, AgentLoopParameters parameters, ToolCallHandler handler) {
        if (topLevel == null) {
            return false;
        }

        JsonObject candidate;
        if (topLevel.has("candidates")) {
            JsonArray candidates = topLevel.getAsJsonArray("candidates");
            if (candidates == null || candidates.isEmpty()) {
                logger.warn("Gemini response missing candidates.");
                return false;
            }
            candidate = candidates.get(0).getAsJsonObject();
        } else {
            candidate = topLevel;
        }

        return processCandidate(candidate, parameters, handler);
    }

    /**
     * Finds the parts list in one of three shapes: content.parts, a top-level parts array, or the
     * candidate itself as a single part when it carries functionCall or text.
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

        // With nothing to act on, the turn ends the loop.
        if (parts == null || parts.isEmpty()) {
            return false;
        }

        List<JsonObject> functionCalls = new ArrayList<>();
        List<String> textParts = new ArrayList<>();

        // Non-object parts are skipped, and a part holding both functionCall and text counts only
        // as a function call.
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

        // Text is shown only when the turn has no function calls; for example, parts "Hi" and
        // "there " become "Hi there". A text-only turn then returns false, since no call set
        // anyContinue.
        if (!textParts.isEmpty()) {
            String combinedText = String.join(" ", textParts).trim();
            if (!combinedText.isEmpty() && functionCalls.isEmpty()) {
                service.handlePlainTextResponse(parameters.context(), parameters.conversation(), parameters.playerId(),
                        combinedText);
            }
        }

        boolean anyContinue = false;
        boolean hasNewPendingApprovals = false;

        // Every call runs in order even after one returns STOP, and a single STOP outweighs any
        // number of CONTINUE results.
        for (JsonObject functionCall : functionCalls) {
            ToolCallHandlingResult res = handleFunctionCall(functionCall, parameters, handler);

            // A null result neither continues nor stops the loop.
            if (res == null) {
                continue;
            }

            if (res.nextStep() == NextStep.STOP) {
                hasNewPendingApprovals = true;
            } else if (res.nextStep() == NextStep.CONTINUE) {
                anyContinue = true;
            }
        }

        if (hasNewPendingApprovals) {
            logger.info("Stopping agent loop: pending approvals require user confirmation.");
            return false;
        }

        // A function call keeps the loop going only when it produced a result, even a failed one,
        // so the model sees the outcome on the next turn.
        return anyContinue;
    }

    /**
     * @return the handler's result, an error result if the handler threw, or null if the call was invalid or the handler returned no result.
     */
    private ToolCallHandlingResult handleFunctionCall(JsonObject functionCall, AgentLoopParameters parameters, ToolCallHandler handler) {
        // A call without a name is dropped before anything is written to history.
        if (functionCall == null || !functionCall.has("name")) {
            logger.warn("Function call part missing name.");
            return null;
        }

        String toolName = functionCall.get("name").getAsString();
        logger.info("AgentOrchestrator.handleFunctionCall: tool=" + toolName);

        // Attempt counts live in the command context's map, keyed by tool name plus canonical
        // arguments; for tool "give" with args {"b":1,"a":"x"} the key is give:{"a":"x","b":1}.
        java.util.Map<String, Integer> retryAttempts = parameters.context().getRetryAttempts();
        String retryKey = toolName + ":" + canonicalJson(
                functionCall.has("args") ? functionCall.getAsJsonObject("args") : new JsonObject());
        // Number of earlier retries already made for this exact call.
        int currentAttempt = retryAttempts.getOrDefault(retryKey, 0);

        JsonObject wrappedCall = new JsonObject();
        // A deep copy is stored so later changes to the incoming call object do not alter the
        // recorded history.
        wrappedCall.add("functionCall", functionCall.deepCopy());

        JsonObject assistantMsg = new JsonObject();
        assistantMsg.addProperty("role", "assistant");
        assistantMsg.add("content", wrappedCall);

        // The call is recorded before the handler runs so that history holds the call ahead of its
        // response; history is trimmed after each append.
        synchronized (parameters.conversation()) {
            parameters.conversation().add(assistantMsg);
            service.limitConversationHistory(parameters.playerId(), parameters.conversation());
        }

        ToolCallHandlingResult handlingResult;
        try {
            handlingResult = handler.handle(parameters.context(), parameters.conversation(), parameters.playerId(),
                    functionCall);
        } catch (Exception ex) {
            logger.error("Tool handler failed for " + toolName, ex);
            
            JsonObject errorPayload = new JsonObject();
            errorPayload.addProperty("status", "ERROR");
            errorPayload.addProperty("message", ex.getMessage());
            
            ToolCallHandlingResult reflexionResult = applyReflexionPattern(
                parameters, toolName, functionCall, errorPayload, currentAttempt, retryKey, 
                retryAttempts, handler);
            
            if (reflexionResult != null) {
                // A retry already appended its own call and response to history, so the original
                // error is not recorded.
                return reflexionResult;
            }
            
            // Without a retry, the player sees the failure, and the error goes into history as a
            // functionResponse.
            parameters.context().runOnMainThread(() -> parameters.context().sendMessage(MessageType.ERROR,
                    "Nexa tool '" + toolName + "' failed: " + ex.getMessage()));

            JsonObject errorResponse = new JsonObject();
            errorResponse.addProperty("name", toolName);
            errorResponse.add("response", errorPayload.deepCopy());

            JsonObject errorContent = new JsonObject();
            errorContent.add("functionResponse", errorResponse);

            JsonObject errorMsg = new JsonObject();
            errorMsg.addProperty("role", "user");
            errorMsg.add("content", errorContent);

            synchronized (parameters.conversation()) {
                parameters.conversation().add(errorMsg);
                service.limitConversationHistory(parameters.playerId(), parameters.conversation());
            }
            // Continues even on error so the model sees the failure on the next turn.
            return ToolCallHandlingResult.continueWith(errorPayload);
        }

        if (handlingResult == null) {
            // No payload and no next step: nothing is appended, and the caller ignores this call.
            return null;
        }

        JsonObject payload = handlingResult.responsePayload();
        
        // Only failures that would continue are retried; a STOP result, such as one awaiting
        // approval, is passed through as is.
        if (payload != null && isToolFailure(payload) && handlingResult.nextStep() == NextStep.CONTINUE) {
            ToolCallHandlingResult reflexionResult = applyReflexionPattern(
                parameters, toolName, functionCall, payload, currentAttempt, retryKey, 
                retryAttempts, handler);
            
            if (reflexionResult != null) {
                // The retry's result stands in for the failed one, whose payload is not appended.
                return reflexionResult;
            }
        }

        // Success clears the attempt count and repeat-error state for this key, so a later failure
        // of the same call starts again from zero.
        if (payload != null && !isToolFailure(payload)) {
            retryAttempts.remove(retryKey);
            resetHallucinationState(parameters.playerId(), retryKey);
        }

        // The payload is sent back to the model as a user functionResponse; a null payload adds no
        // message.
        if (payload != null) {
            JsonObject response = new JsonObject();
            response.addProperty("name", toolName);
            response.add("response", payload.deepCopy());

            JsonObject userContent = new JsonObject();
            userContent.add("functionResponse", response);

            JsonObject userMsg = new JsonObject();
            userMsg.addProperty("role", "user");
            userMsg.add("content", userContent);

            synchronized (parameters.conversation()) {
                parameters.conversation().add(userMsg);
                service.limitConversationHistory(parameters.playerId(), parameters.conversation());
            }
        }

        return handlingResult;
    }

    /**
     * Returns the result of one corrected retry, or null when no retry was made or it produced
     * nothing usable, and the caller then records the original failure.
     */
    private ToolCallHandlingResult applyReflexionPattern(AgentLoopParameters parameters, String toolName,
            JsonObject originalCall, JsonObject errorPayload, int currentAttempt, String retryKey,
            java.util.Map<String, Integer> retryAttempts, ToolCallHandler handler) {
        
        java.util.UUID playerId = parameters.playerId();
        // Arguments that are missing or not an object are treated as an empty object.
        JsonObject originalArgs = originalCall.has("args") && originalCall.get("args").isJsonObject() 
            ? originalCall.getAsJsonObject("args") 
            : new JsonObject();

        String errorMessage = extractErrorMessage(errorPayload);
        
        // Checked before asking the reflection service; the same message three times in a row
        // stops retries (counts 0, 1, then 2 reaching the threshold), and the state is reset so a
        // fourth failure starts counting again.
        if (isHallucinating(playerId, retryKey, errorMessage)) {
            logger.warn("Reflexion: Detected hallucination pattern for " + toolName + ", stopping retries");
            service.logSystemMessage(playerId, "[Reflexion] Stopping retries - detected repeated identical failures for " + toolName);
            resetHallucinationState(playerId, retryKey);
            return null;
        }

        // The oldest user message with text is passed as the request the tools were serving.
        String originalRequest = extractOriginalUserRequest(parameters.conversation());

        // The attempt number passed on is one-based, so a first failure with currentAttempt 0
        // reports attempt 1.
        ReflectionService.FailureContext failureContext = new ReflectionService.FailureContext(
            toolName, originalArgs, errorPayload, parameters.conversation(), currentAttempt + 1, originalRequest
        );
        ReflectionService.ReflectionResult reflectionResult = reflectionService.analyzeFailure(playerId,
            failureContext);

        // When reflection declines, the reason is logged and null lets the caller handle the
        // failure normally.
        if (!reflectionResult.shouldRetry()) {
            logger.info("Reflexion: No retry for " + toolName + " - " + reflectionResult.reason());
            service.logSystemMessage(playerId, "[Reflexion] " + reflectionResult.reason() + " for tool " + toolName);
            return null;
        }

        // The count is stored under the original call's key before the retry runs, so a failing
        // retry still counts toward later attempts.
        retryAttempts.put(retryKey, currentAttempt + 1);
        logger.info("Reflexion: Attempting retry " + (currentAttempt + 1) + " for " + toolName + " - " + reflectionResult.reflection());
        service.logSystemMessage(playerId, "[Reflexion] Retry " + (currentAttempt + 1) + "/3 for " + toolName + ": " + reflectionResult.reflection());

        // Without suggested arguments, the retry reuses the original ones.
        JsonObject correctedArgs = reflectionResult.correctedArgs();
        if (correctedArgs == null) {
            correctedArgs = originalArgs;
        }

        // The rebuilt call keeps only the name and arguments; any other fields of the original
        // call are not carried over.
        JsonObject correctedCall = new JsonObject();
        correctedCall.addProperty("name", toolName);
        correctedCall.add("args", correctedArgs.deepCopy());

        JsonObject wrappedCorrectedCall = new JsonObject();
        wrappedCorrectedCall.add("functionCall", correctedCall.deepCopy());

        // The corrected call is recorded as an assistant message so its response follows it in
        // history.
        JsonObject correctedAssistantMsg = new JsonObject();
        correctedAssistantMsg.addProperty("role", "assistant");
        correctedAssistantMsg.add("content", wrappedCorrectedCall);

        synchronized (parameters.conversation()) {
            parameters.conversation().add(correctedAssistantMsg);
            service.limitConversationHistory(playerId, parameters.conversation());
        }

        // The handler is called once here; a failing retry is not itself retried.
        try {
            ToolCallHandlingResult retryResult = handler.handle(parameters.context(), parameters.conversation(),
                playerId, correctedCall);

            if (retryResult == null) {
                return null;
            }

            JsonObject retryPayload = retryResult.responsePayload();
            
            // Only the attempt count is cleared on success here; the repeat-error maps for the key
            // are left as they are.
            if (retryPayload != null && !isToolFailure(retryPayload)) {
                logger.info("Reflexion: Retry succeeded for " + toolName);
                service.logSystemMessage(playerId, "[Reflexion] Self-correction successful for " + toolName);
                retryAttempts.remove(retryKey);
            }

            // A failed retry payload is still recorded, and the retry result is returned with its
            // own next step.
            if (retryPayload != null) {
                JsonObject response = new JsonObject();
                response.addProperty("name", toolName);
                response.add("response", retryPayload.deepCopy());

                JsonObject userContent = new JsonObject();
                userContent.add("functionResponse", response);

                JsonObject userMsg = new JsonObject();
                userMsg.addProperty("role", "user");
                userMsg.add("content", userContent);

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
     * Matches the status case-insensitively against five failure words, so "failed" counts and
     * "OK" does not; a payload with no status counts as success.
     */
    private boolean isToolFailure(JsonObject payload) {
        if (payload == null) return false;
        
        if (!payload.has("status")) return false;
        
        String status = payload.get("status").getAsString().toUpperCase();
        return status.equals("ERROR") || status.equals("FAILED") || status.equals("NOT_FOUND") 
            || status.equals("INVALID") || status.equals("TIMEOUT");
    }

    /**
     * Prefers a message string, then an error string, and otherwise the whole payload text; the
     * result is what repeat detection compares.
     */
    private String extractErrorMessage(JsonObject payload) {
        if (payload == null) return "";
        
        if (payload.has("message") && payload.get("message").isJsonPrimitive()) {
            return payload.get("message").getAsString();
        }
        
        if (payload.has("error") && payload.get("error").isJsonPrimitive()) {
            return payload.get("error").getAsString();
        }
        
        return payload.toString();
    }

    /**
     * Scans from the oldest message under the list lock and returns the first user message whose
     * content is a string or has a text field; functionResponse messages have neither and are
     * skipped.
     */
    private String extractOriginalUserRequest(List<JsonObject> conversation) {
        if (conversation == null) return "";
        
        synchronized (conversation) {
            for (JsonObject msg : conversation) {
                if (msg != null && msg.has("role")) {
                    String role = msg.get("role").getAsString();
                    if ("user".equals(role) && msg.has("content")) {
                        JsonElement content = msg.get("content");
                        if (content.isJsonPrimitive()) {
                            return content.getAsString();
                        } else if (content.isJsonObject()) {
                            JsonObject contentObj = content.getAsJsonObject();
                            if (contentObj.has("text")) {
                                return contentObj.get("text").getAsString();
                            }
                        }
                    }
                }
            }
        }
        
        return "";
    }

    /**
     * Sorts the top-level keys so that key order does not change the retry key, for example
     * {"b":2,"a":"x"} gives {"a":"x","b":2}; nested values use their normal JSON text unsorted.
     */
    private String canonicalJson(JsonObject obj) {
        if (obj == null) return "{}";

        StringBuilder sb = new StringBuilder("{");
        List<String> keys = new ArrayList<>();
        for (java.util.Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            keys.add(entry.getKey());
        }
        java.util.Collections.sort(keys);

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

            if (i < keys.size() - 1) sb.append(',');
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * A blank or missing message never counts as repeating; a new message replaces the stored one
     * and resets its count to zero.
     */
    private boolean isHallucinating(java.util.UUID playerId, String retryKey, String errorMessage) {
        if (playerId == null || retryKey == null || errorMessage == null) {
            return false;
        }

        String normalized = errorMessage.trim();
        if (normalized.isEmpty()) {
            return false;
        }

        // The per-player inner maps are created on first use.
        java.util.Map<String, String> playerErrors = hallucinationLastErrors.computeIfAbsent(playerId,
                id -> new ConcurrentHashMap<>());
        java.util.Map<String, Integer> playerCounts = hallucinationFailureCounts.computeIfAbsent(playerId,
                id -> new ConcurrentHashMap<>());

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
     * Removes one key's entries and drops a player's inner map once it is empty, so idle players
     * leave nothing behind.
     */
    private void resetHallucinationState(java.util.UUID playerId, String retryKey) {
        if (playerId == null || retryKey == null) {
            return;
        }

        java.util.Map<String, String> playerErrors = hallucinationLastErrors.get(playerId);
        if (playerErrors != null) {
            playerErrors.remove(retryKey);
            if (playerErrors.isEmpty()) {
                hallucinationLastErrors.remove(playerId);
            }
        }

        java.util.Map<String, Integer> playerCounts = hallucinationFailureCounts.get(playerId);
        if (playerCounts != null) {
            playerCounts.remove(retryKey);
            if (playerCounts.isEmpty()) {
                hallucinationFailureCounts.remove(playerId);
            }
        }
    }

    /**
     * Drops all repeat-error state for one player.
     */
    public void clearHallucinationState(java.util.UUID playerId) {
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
     * A handler may throw, and the orchestrator turns that into an error result or a retry;
     * returning null records no response, and STOP ends the loop after the turn's remaining calls
     * have run.
     */
    @FunctionalInterface
    public interface ToolCallHandler {
        /**
         * @return the tool's response payload together with whether the agent loop should continue or stop.
         */
        ToolCallHandlingResult handle(PlatformCommandContext context, List<JsonObject> conversation, UUID playerId,
                JsonObject functionCall) throws Exception;
    }

    /**
     * The conversation is a shared mutable list that the orchestrator locks on itself, so other
     * code touching it should lock the same list; maxRequests is clamped by run.
     */
    public record AgentLoopParameters(
            PlatformCommandContext context,
            UUID playerId,
            List<JsonObject> conversation,
            List<String> toolNames,
            String personalityPrompt,
            String systemContent,
            String sessionId,
            boolean forceFunctionCall,
            int maxRequests) {
    }

    /**
     * A null payload means no response message is added to history.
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
     * STOP ends the loop after the current turn; processCandidate treats it as a pending approval
     * awaiting the player's confirmation.
     */
    public enum NextStep {
        CONTINUE,
        STOP
    }
}

/*
 * Runs a multi-turn exchange between the Gemini client and the caller's tool handlers for one
 * player. Each turn copies the shared conversation, sends it with the tool declarations, parses
 * the reply and passes every function call to the ToolCallHandler. The call is appended to the
 * conversation as an assistant message and any handler payload as a user functionResponse, so the
 * next turn's copy includes the tool results. The loop ends on a reply without function calls, a
 * STOP from a handler, an empty or unparsable response, or the turn limit, and approval prompts
 * are flushed on every exit.
 */
package com.jay.chatmc.common.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.logging.NexaLogger;
import com.jay.chatmc.common.model.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class AgentOrchestrator {

    private final AiClient aiClient;
    private final NexaLogger logger;
    private final NexaService service;

    public AgentOrchestrator(AiClient aiClient, NexaLogger logger, NexaService service) {
        this.aiClient = aiClient;
        this.logger = logger;
        this.service = service;
    }

    public void run(AgentLoopParameters parameters, ToolCallHandler toolCallHandler) {
        boolean continueLoop = true;
        boolean forceFunctionCall = parameters.forceFunctionCall();
        int turnCount = 0;
        // Zero or negative means the default of 10; other values are clamped to 1..15, so 20
        // becomes 15 and 3 stays 3.
        int maxRequests = parameters.maxRequests() <= 0 ? 10 : Math.min(15, Math.max(1, parameters.maxRequests()));
        try {
            while (continueLoop) {
                // Checked before each request, so at most maxRequests calls are made. With a limit
                // of 3, the error appears only if the third reply still asks to continue.
                if (turnCount >= maxRequests) {
                    logger.warn("Agent loop exceeded max turns for player " + parameters.playerId());
                    parameters.context().runOnMainThread(() ->
                            parameters.context().sendMessage(MessageType.ERROR,
                                    "Nexa stopped after reaching the request limit (" + maxRequests + ").")
                    );
                    return;
                }

                List<JsonObject> historySnapshot;
                // The copy is taken under the list's lock so the slow API call works on a fixed
                // list while handlers or other code append to the original.
                synchronized (parameters.conversation()) {
                    historySnapshot = new ArrayList<>(parameters.conversation());
                }

                String rawResponse = aiClient.callGeminiAPI(parameters.systemContent(),
                        historySnapshot,
                        parameters.toolDeclarations(),
                        parameters.sessionId(),
                        forceFunctionCall);

                // Only require a function call on the first turn; allow text replies thereafter.
                forceFunctionCall = false;

                // Counts every request made, including ones whose response turns out empty or
                // unparsable.
                turnCount++;

                if (rawResponse == null || rawResponse.isBlank()) {
                    logger.warn("Gemini response was empty for player " + parameters.playerId());
                    parameters.context().runOnMainThread(() ->
                            parameters.context().sendMessage(MessageType.ERROR,
                                    "AI service unavailable.")
                    );
                    return;
                }

                JsonObject topLevel;
                try {
                    // If parsing fails, the whole raw string is handed on as the model's text
                    // reply and the loop ends.
                    topLevel = aiClient.gson().fromJson(rawResponse, JsonObject.class);
                } catch (Exception parseEx) {
                    logger.warn("Failed to parse Gemini response as JSON, treating as text.", parseEx);
                    service.handlePlainTextResponse(parameters.context(), parameters.conversation(), parameters.playerId(),
                            rawResponse);
                    return;
                }

                continueLoop = processTopLevel(topLevel, parameters, toolCallHandler);
            }
        } finally {
            // Runs on every exit from the loop: normal end, early return or exception.
            service.flushApprovalPrompts(parameters.context(), parameters.playerId());
        }
    }

    /**
     * Accepts either a full response with a candidates array or a bare candidate object, and
     * returns whether another turn is needed.
     */
    private boolean processTopLevel(JsonObject topLevel,
                                    AgentLoopParameters parameters,
                                    ToolCallHandler handler) {
        if (topLevel == null) {
            return false;
        }

        if (topLevel.has("candidates")) {
            JsonArray candidates = topLevel.getAsJsonArray("candidates");
            if (candidates == null || candidates.isEmpty()) {
                logger.warn("Gemini response missing candidates.");
                return false;
            }

            // Only the first candidate is used; any others are ignored.
            JsonObject firstCandidate = candidates.get(0).getAsJsonObject();
            return processCandidate(firstCandidate, parameters, handler);
        }

        return processCandidate(topLevel, parameters, handler);
    }

    /**
     * Accepts content.parts, a top-level parts array, or a lone object holding functionCall or
     * text, which is wrapped as a one-element parts array. Returns false when no parts are found.
     */
    private boolean processCandidate(JsonObject candidate,
                                     AgentLoopParameters parameters,
                                     ToolCallHandler handler) {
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

        if (!textParts.isEmpty()) {
            // Text parts are joined with single spaces and trimmed, so "Hello" and "world" give
            // "Hello world".
            String combinedText = String.join(" ", textParts).trim();
            if (!combinedText.isEmpty()) {
                boolean hasFunctionCalls = !functionCalls.isEmpty();
                // Text is shown only when the same reply has no function calls. For parts ["Sure",
                // {functionCall}], the text is dropped and only the call is handled.
                if (!hasFunctionCalls) {
                    service.handlePlainTextResponse(parameters.context(), parameters.conversation(), parameters.playerId(), combinedText);
                }
            }
        }

        boolean anyContinue = false;
        boolean anyStop = false;

        // Every call in the reply is handled, even after an earlier one returned STOP.
        for (JsonObject functionCall : functionCalls) {
            ToolCallHandlingResult result = handleFunctionCall(functionCall, parameters, handler);
            if (result == null) {
                continue;
            }
            if (result.nextStep() == NextStep.STOP) {
                anyStop = true;
            } else if (result.nextStep() == NextStep.CONTINUE) {
                anyContinue = true;
            }
        }

        // A STOP from any handler outweighs CONTINUE from the others.
        if (anyStop) {
            logger.info("Stopping agent loop: pending approvals require user confirmation.");
            return false;
        }

        // True whenever the reply held at least one function call, even if every handler failed or
        // returned null. A text-only reply yields false and ends the loop.
        return anyContinue || !functionCalls.isEmpty();
    }

    /**
     * Records the call in the conversation before invoking the handler, so the handler sees it in
     * the list. Returns null when the name is missing, the handler throws or the handler returns
     * null.
     */
    private ToolCallHandlingResult handleFunctionCall(JsonObject functionCall,
                                                      AgentLoopParameters parameters,
                                                      ToolCallHandler handler) {
        if (functionCall == null || !functionCall.has("name")) {
            logger.warn("Function call part missing name.");
            return null;
        }

        String toolName = functionCall.get("name").getAsString();
        logger.info("AgentOrchestrator.handleFunctionCall: tool=" + toolName);

        JsonObject wrappedCall = new JsonObject();
        // Deep copies keep the stored history separate from the parsed response and the handler's
        // payload object.
        wrappedCall.add("functionCall", functionCall.deepCopy());
        JsonObject assistantMsg = new JsonObject();
        assistantMsg.addProperty("role", "assistant");
        assistantMsg.add("content", wrappedCall);
        synchronized (parameters.conversation()) {
            parameters.conversation().add(assistantMsg);
            // History is trimmed under the same lock right after each append.
            service.limitConversationHistory(parameters.playerId(), parameters.conversation());
        }

        ToolCallHandlingResult handlingResult;
        try {
            // The handler gets the live list, not the snapshot, and runs outside the lock.
            handlingResult = handler.handle(parameters.context(), parameters.conversation(), parameters.playerId(), functionCall);
        } catch (Exception ex) {
            logger.error("Tool handler failed for " + toolName, ex);
            // The user sees the exception message. No functionResponse is appended for this call,
            // though its assistant message stays in history.
            parameters.context().runOnMainThread(() ->
                    parameters.context().sendMessage(MessageType.ERROR,
                            "Nexa tool '" + toolName + "' failed: " + ex.getMessage()));
            return null;
        }

        if (handlingResult == null) {
            return null;
        }

        JsonObject payload = handlingResult.responsePayload();
        // A null payload appends nothing, but the result's nextStep still counts toward stopping
        // or continuing.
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
     * Invoked once per function call in a reply. A thrown exception or a null return counts as no
     * result.
     */
    @FunctionalInterface
    public interface ToolCallHandler {
        ToolCallHandlingResult handle(PlatformCommandContext context,
                                      List<JsonObject> conversation,
                                      UUID playerId,
                                      JsonObject functionCall) throws Exception;
    }

    /**
     * run clamps maxRequests, and forceFunctionCall applies only to the first request.
     */
    public record AgentLoopParameters(PlatformCommandContext context,
                                      UUID playerId,
                                      List<JsonObject> conversation,
                                      List<JsonObject> toolDeclarations,
                                      String systemContent,
                                      String sessionId,
                                      boolean forceFunctionCall,
                                      int maxRequests) {
    }

    /**
     * The payload goes back to the model as a functionResponse. STOP ends the loop once all calls
     * in the current reply are handled.
     */
    public record ToolCallHandlingResult(JsonObject responsePayload, NextStep nextStep) {
        public static ToolCallHandlingResult continueWith(JsonObject payload) {
            return new ToolCallHandlingResult(payload, NextStep.CONTINUE);
        }

        public static ToolCallHandlingResult stop(JsonObject payload) {
            return new ToolCallHandlingResult(payload, NextStep.STOP);
        }
    }

    public enum NextStep {
        CONTINUE,
        STOP
    }
}

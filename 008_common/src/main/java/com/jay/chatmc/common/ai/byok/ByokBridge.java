/*
 * Turns one agent-loop request into a single blocking HTTP call to the active BYO-key provider and
 * hands back either a Gemini-shaped JSON candidate or a mapped error. call builds the system text
 * and tool list from the loop parameters and bundles them with the config's resolved endpoint,
 * key, model and thinking level into a CallSpec. It then dispatches on the provider to a caller
 * helper that returns a normalized Turn, which toGeminiCandidate repacks. Provider failures thrown
 * by post as ByokHttpException are translated by mapHttpError, and any other exception becomes
 * NETWORK_ERROR. The provider is read from the shared config on each call, so a switch takes
 * effect on the next call.
 */
package com.jay.chatmc.common.ai.byok;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.ai.AiErrorResponse;
import com.jay.chatmc.common.ai.V6CallResult;
import com.jay.chatmc.common.core.AgentOrchestrator;
import com.jay.chatmc.common.logging.NexaLogger;
import com.jay.chatmc.common.model.ConversationMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Routes a tool-loop turn directly to a provider in a BYO-key mode and returns
 * the result as a Gemini {@code generateContent}-shaped candidate for the
 * {@link AgentOrchestrator} agent loop. The whole turn is one call.
 *
 * <p>Per-provider wire formats live in the caller helpers; shared machinery
 * (JSON POST with native {@link java.net.http.HttpClient}, error mapping onto
 * {@link AiErrorResponse} codes) lives here.
 */
public final class ByokBridge {

    /** One model-requested tool call, normalized across providers. */
    public record ToolCall(String name, JsonObject args, String callId) {
    }

    /** Normalized model turn: prose plus zero or more tool calls. */
    public record Turn(String text, List<ToolCall> calls) {
    }

    /** Fully-resolved call inputs: provider, endpoint, key, model, thinking, system text, diary, tools. */
    record CallSpec(ByokProvider provider, String baseUrl, String apiKey, String model, String thinking,
                    String system, List<ConversationMessage> diary, List<ByokToolSchemas.Decl> tools,
                    boolean forceFunctionCall) {
    }

    /** Non-200 or empty response from a provider, carrying the status and body for error mapping. */
    static final class ByokHttpException extends Exception {
        /**
         * HTTP status of the failed response; 200 when the provider answered OK with an empty
         * body.
         */
        final int status;
        /**
         * Raw response body, or "" in the empty-200 case, which leaves mapHttpError without a
         * detail.
         */
        final String body;

        ByokHttpException(int status, String body) {
            super("HTTP " + status);
            this.status = status;
            this.body = body;
        }
    }

    private final NexaLogger logger;
    private final AiClient aiClient;
    /**
     * May be null; isActive guards that case, but call dereferences it directly, so isActive must
     * hold before call is used.
     */
    private final ByokConfig config;

    public ByokBridge(NexaLogger logger, AiClient aiClient, ByokConfig config) {
        this.logger = logger;
        this.aiClient = aiClient;
        this.config = config;
    }

    /** @return true when a config is present and its active BYO-key provider is usable. */
    public boolean isActive() {
        return config != null && config.isActive();
    }

    public ByokConfig config() {
        return config;
    }

    /**
     * One provider call for the active provider. Returns a {@link V6CallResult}
     * whose {@code responseJson} is a Gemini candidate ready for the agent loop.
     */
    public V6CallResult call(boolean forceFunctionCall,
                             AgentOrchestrator.AgentLoopParameters parameters,
                             List<ConversationMessage> historySnapshot) {
        // active() falls back to PROXY; PROXY matches no case below, so the default branch throws
        // and the generic catch reports it as NETWORK_ERROR.
        ByokProvider provider = config.active();
        try {
            String system = ByokHistory.systemText(
                    parameters.personalityPrompt(), parameters.systemContext(),
                    parameters.telemetry(), forceFunctionCall);
            List<ByokToolSchemas.Decl> tools = ByokToolSchemas.forNames(parameters.toolNames());
            // Key is trimmed again here, so whitespace left in a hand-edited config file never
            // reaches the provider.
            CallSpec spec = new CallSpec(provider, config.baseUrl(provider), config.apiKey(provider).trim(),
                    config.model(provider), config.thinking(provider), system, historySnapshot, tools, forceFunctionCall);
            // CUSTOM picks Responses or chat-completions wire format from the stored mode; OLLAMA
            // and GROQ share the chat-completions caller.
            Turn turn = switch (provider) {
                case GEMINI -> GeminiInteractionsCaller.call(aiClient.httpClient(), aiClient.gson(), spec);
                case OLLAMA, GROQ -> OpenAiChatCaller.call(aiClient.httpClient(), aiClient.gson(), spec);
                case CUSTOM -> config.customResponsesMode()
                        ? ResponsesCaller.call(aiClient.httpClient(), aiClient.gson(), spec)
                        : OpenAiChatCaller.call(aiClient.httpClient(), aiClient.gson(), spec);
                default -> throw new IllegalStateException("BYOK provider not configured");
            };
            // A turn counts as empty only when it has neither non-blank prose nor any tool call;
            // calls() must be non-null here.
            if ((turn.text() == null || turn.text().isBlank()) && turn.calls().isEmpty()) {
                return V6CallResult.failure(AiErrorResponse.clientSide(
                        "UPSTREAM_EMPTY", "The " + provider.id() + " model returned an empty response.", null));
            }
            return V6CallResult.success(aiClient.gson().toJson(toGeminiCandidate(turn)));
        } catch (ByokHttpException httpEx) {
            logger.warn("BYOK " + provider.id() + " call failed: HTTP " + httpEx.status);
            return V6CallResult.failure(mapHttpError(provider, httpEx.status, httpEx.body));
        } catch (Exception e) {
            // getMessage() can be null, giving text such as "failed: null".
            logger.warn("BYOK " + provider.id() + " call failed: " + e.getMessage());
            return V6CallResult.failure(AiErrorResponse.clientSide(
                    "NETWORK_ERROR", "Couldn't reach the " + provider.id() + " API: " + e.getMessage(), null));
        }
    }

    /** Packs a normalized turn into a Gemini {@code generateContent} candidate JSON object. */
    static JsonObject toGeminiCandidate(Turn turn) {
        // Text part comes first (trimmed), then one functionCall part per tool call in the
        // provider's order.
        JsonArray parts = new JsonArray();
        if (turn.text() != null && !turn.text().isBlank()) {
            JsonObject textPart = new JsonObject();
            textPart.addProperty("text", turn.text().trim());
            parts.add(textPart);
        }
        if (turn.calls() != null) {
            for (ToolCall call : turn.calls()) {
                // Nameless or null calls are dropped, and callId is never copied: the Gemini shape
                // carries only name and args.
                if (call == null || call.name() == null) {
                    continue;
                }
                JsonObject fn = new JsonObject();
                fn.addProperty("name", call.name());
                // Deep copy keeps the candidate from sharing JSON nodes with the Turn; missing
                // args become {}.
                fn.add("args", call.args() == null ? new JsonObject() : call.args().deepCopy());
                JsonObject part = new JsonObject();
                part.add("functionCall", fn);
                parts.add(part);
            }
        }
        // Example: text "hi" plus call look with no args gives
        // {"candidates":[{"content":{"parts":[{"text":"hi"},{"functionCall":{"name":"look","args":{}}}]}}]}.
        JsonObject content = new JsonObject();
        content.add("parts", parts);
        JsonObject candidate = new JsonObject();
        candidate.add("content", content);
        JsonArray candidates = new JsonArray();
        candidates.add(candidate);
        JsonObject root = new JsonObject();
        root.add("candidates", candidates);
        return root;
    }

    /** Maps a failed provider response onto {@link AiErrorResponse} codes. */
    private static AiErrorResponse mapHttpError(ByokProvider provider, int status, String body) {
        // Detail is computed for every status but only the 400 and default branches append it.
        String detail = body == null || body.isBlank() ? null : truncate(extractMessage(body), 200);
        return switch (status) {
            case 401, 403 -> new AiErrorResponse(status, "UPSTREAM_PERMISSION_DENIED",
                    "The " + provider.id() + " API key was rejected. Check your BYOK key.", null);
            case 404 -> new AiErrorResponse(status, "ENDPOINT_NOT_FOUND",
                    "The " + provider.id() + " endpoint or model was not found. Check base URL and model.", null);
            case 429 -> new AiErrorResponse(status, "UPSTREAM_RATE_LIMITED",
                    "The " + provider.id() + " API is rate-limiting requests. Try again shortly.", null);
            case 502, 503, 504 -> new AiErrorResponse(status, "UPSTREAM_UNAVAILABLE",
                    "The " + provider.id() + " API is temporarily unavailable. Try again shortly.", null);
            case 400 -> new AiErrorResponse(status, "BAD_REQUEST",
                    "The " + provider.id() + " API rejected the request" + (detail != null ? ": " + detail : "."),
                    null);
            default -> new AiErrorResponse(status, "UPSTREAM_ERROR",
                    "The " + provider.id() + " API returned status " + status + (detail != null ? ": " + detail : "."),
                    null);
        };
    }

    private static String extractMessage(String body) {
        try {
            // Example: {"error":{"message":"bad model"}} yields "bad model", {"error":"x"} yields
            // "x", {"message":"y"} yields "y"; a non-object or unparsable body throws and falls
            // through to the raw trimmed body.
            JsonObject root = JsonParser.parseString(body.trim()).getAsJsonObject();
            if (root.has("error")) {
                if (root.get("error").isJsonObject()) {
                    JsonObject err = root.getAsJsonObject("error");
                    if (err.has("message") && err.get("message").isJsonPrimitive()) {
                        return err.get("message").getAsString();
                    }
                } else if (root.get("error").isJsonPrimitive()) {
                    return root.get("error").getAsString();
                }
            }
            if (root.has("message") && root.get("message").isJsonPrimitive()) {
                return root.get("message").getAsString();
            }
        } catch (Exception ignored) {
            // fall through to raw body
        }
        return body.trim();
    }

    private static String truncate(String s, int max) {
        if (s == null) return null;
        // Example: a 250-char message becomes its first 200 chars plus "…", 201 chars in all.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /** Blocking JSON POST; throws {@link ByokHttpException} on a non-200 status or an empty body. */
    static String post(HttpClient http, String url, java.util.Map<String, String> headers, String json)
            throws Exception {
        // Each request waits at most 60 seconds; header() appends, so a Content-Type in headers
        // adds a second value rather than replacing this one.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json");
        for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        HttpResponse<String> response = http.send(
                builder.POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Only exactly 200 is success; 201 or 204 are raised as errors too.
        if (response.statusCode() != 200) {
            throw new ByokHttpException(response.statusCode(), response.body());
        }
        if (response.body() == null || response.body().isBlank()) {
            // An empty 200 reaches mapHttpError as status 200 and falls to the default branch:
            // UPSTREAM_ERROR, "returned status 200."
            throw new ByokHttpException(200, "");
        }
        // Callers receive the body trimmed of surrounding whitespace.
        return response.body().trim();
    }
}

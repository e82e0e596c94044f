/*
 * Builds JSON request bodies for chat turns, action previews and reflections and sends all three
 * through one private post method. That method applies the circuit breaker and turns every non-2xx
 * reply, open breaker or transport failure into a ServiceException carrying an AiErrorResponse.
 * The chat turn then wraps that into a V6CallResult instead of throwing. The BYOK test talks to
 * the player's provider directly with the same HttpClient and never touches the breaker. Each
 * instance owns one Gson, one HttpClient, one daemon thread pool and one breaker, shared by all
 * its calls.
 */
package com.jay.chatmc.common.ai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jay.chatmc.common.core.ReflectionService;
import com.jay.chatmc.common.logging.NexaLogger;
import com.jay.chatmc.common.model.ActionPreview;
import com.jay.chatmc.common.provider.AiProvider;
import com.jay.chatmc.common.provider.AiResponse;
import com.jay.chatmc.common.provider.ByokConfig;
import com.jay.chatmc.common.provider.GeminiProvider;
import com.jay.chatmc.common.provider.OpenAiProvider;
import com.jay.chatmc.common.provider.ProviderType;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client to the Nexa AI service: chat turns, action previews, reflections and the BYOK
 * connection test. Calls to the service go through a circuit breaker, so a failing service is left
 * alone for a while instead of being hit on every message.
 */
public final class AiClient {
    public static final Duration VERSION_CHECK_TIMEOUT = Duration.ofSeconds(5);
    /**
     * A per-request limit applied both to service posts and to the BYOK test.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final String DEFAULT_PROXY_BASE = "https://ai-proxy.example";

    private final NexaLogger logger;
    private final Gson gson = new Gson();
    private final ExecutorService executor;
    private final HttpClient httpClient;
    private final CircuitBreaker circuitBreaker;

    public AiClient(NexaLogger logger) {
        this.logger = logger;
        // Daemon threads so pending AI work never keeps the JVM alive; a cached pool reuses idle
        // threads and adds one for each extra concurrent task.
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Nexa-AI");
            thread.setDaemon(true);
            return thread;
        });
        // The 10-second limit covers only opening the connection; the 60-second per-request
        // timeout covers the whole exchange.
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        // Breaker state changes are logged at info level; the breaker is per instance, so a new
        // AiClient starts closed.
        this.circuitBreaker = new CircuitBreaker("ai-proxy", CircuitBreakerConfig.defaultConfig(),
                change -> logger.info("AI service circuit breaker: " + change));
    }

    /**
     * The AI service's base URL: the system property nexa.proxyBase, else the environment variable
     * NEXA_PROXY_BASE, else the built-in address.
     */
    public static String proxyBase() {
        String base = System.getProperty("nexa.proxyBase");
        // A blank property is treated as unset and falls through to the environment variable.
        if (base == null || base.isBlank()) {
            base = System.getenv("NEXA_PROXY_BASE");
        }
        if (base == null || base.isBlank()) {
            base = DEFAULT_PROXY_BASE;
        }
        // Exactly one trailing slash is dropped so paths such as "/v6/chat" join without a double
        // slash; "x//" would still keep one slash.
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public ExecutorService executor() {
        return executor;
    }

    public Gson gson() {
        return gson;
    }

    public HttpClient httpClient() {
        return httpClient;
    }

    public void shutdown() {
        // Interrupts running tasks on the pool; the HttpClient and the breaker are left as they
        // are.
        executor.shutdownNow();
    }

    /**
     * One model turn. Never throws: every failure comes back as a result carrying an
     * {@link AiErrorResponse}.
     */
    public V6CallResult callGeminiAPIv6(String personalityPrompt, JsonObject telemetry, String systemContext,
                                        List<JsonObject> history, List<String> toolNames, String sessionId,
                                        boolean forceFunctionCall, UUID playerId, String serverId) {
        // Rejected before any body is built, so an empty turn never reaches the service or counts
        // against the breaker.
        if (history == null || history.isEmpty()) {
            return V6CallResult.failure(AiErrorResponse.clientSide(AiErrorResponse.EMPTY_REQUEST, "No messages to send.", null));
        }
        JsonObject body = new JsonObject();
        body.addProperty("personalityPrompt", personalityPrompt);
        // A null telemetry or context is stored by Gson as JSON null, not omitted.
        body.add("telemetry", telemetry);
        body.addProperty("systemContext", systemContext);
        JsonArray historyArray = new JsonArray();
        history.forEach(historyArray::add);
        body.add("history", historyArray);
        // A null tool list is sent as an empty array.
        body.add("tools", gson.toJsonTree(toolNames == null ? List.of() : toolNames));
        body.addProperty("sessionId", sessionId);
        body.addProperty("forceFunctionCall", forceFunctionCall);
        body.addProperty("playerId", playerId == null ? null : playerId.toString());
        body.addProperty("serverId", serverId);
        try {
            // The raw reply body is returned on success; a ServiceException from post becomes a
            // failure result rather than propagating.
            return V6CallResult.success(post("/v6/chat", body));
        } catch (ServiceException ex) {
            return V6CallResult.failure(ex.error);
        }
    }

    public record ActionPreviewRequest(String toolName, String description, String argsJson, String playerName,
                                       String dimension, String agentMode, String latestUserMessage,
                                       String additionalContext) {
    }

    public ActionPreview generateActionPreview(ActionPreviewRequest req, UUID playerId, String serverId) throws ServiceException {
        // Gson turns the record's components into the body's keys, then the player and server ids
        // are added alongside them.
        JsonObject body = gson.toJsonTree(req).getAsJsonObject();
        body.addProperty("playerId", playerId == null ? null : playerId.toString());
        body.addProperty("serverId", serverId);
        JsonObject reply = gson.fromJson(post("/v6/preview", body), JsonObject.class);
        List<String> notes = new ArrayList<>();
        // A missing or non-array "notes" leaves the list empty instead of failing.
        if (reply.has("notes") && reply.get("notes").isJsonArray()) {
            reply.getAsJsonArray("notes").forEach(note -> notes.add(note.getAsString()));
        }
        // Missing or non-primitive fields become null through text().
        return new ActionPreview(text(reply, "title"), text(reply, "summary"), text(reply, "riskLevel"), notes, text(reply, "commandHint"));
    }

    public ReflectionService.ReflectionResult generateReflection(String toolName, JsonObject args, JsonObject errorResult,
                                                                 String originalUserRequest, int attempt,
                                                                 UUID playerUuid, String serverId) throws ServiceException {
        JsonObject body = new JsonObject();
        body.addProperty("toolName", toolName);
        body.add("args", args);
        body.add("errorResult", errorResult);
        body.addProperty("originalUserRequest", originalUserRequest);
        body.addProperty("attempt", attempt);
        body.addProperty("playerId", playerUuid == null ? null : playerUuid.toString());
        body.addProperty("serverId", serverId);
        // The reply's fields are mapped by name straight onto ReflectionResult.
        return gson.fromJson(post("/v6/reflect", body), ReflectionService.ReflectionResult.class);
    }

    /**
     * Sends one short request to the player's own provider.
     *
     * @return null when the provider answered, else the error text
     */
    public String testByokConfig(ByokConfig config) {
        ProviderType type = config.providerType();
        if (type == null) {
            return "No provider selected.";
        }
        // GOOGLE gets its own request format; every other type goes through the OpenAI-compatible
        // provider, which is told the type.
        AiProvider provider = type == ProviderType.GOOGLE ? new GeminiProvider() : new OpenAiProvider(type);
        String model = config.getEffectiveModel();
        JsonObject message = new JsonObject();
        message.addProperty("role", "user");
        // A fixed one-line prompt keeps the test request small.
        message.addProperty("content", "Reply with OK.");
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder()
                    .uri(URI.create(provider.buildEndpointUrl(config.getEffectiveEndpoint(), model, config.apiKey())))
                    .timeout(REQUEST_TIMEOUT)
                    .POST(HttpRequest.BodyPublishers.ofString(provider.buildRequestBody(null, List.of(message), List.of(), model, false)));
            // The provider decides its headers from the key, so an empty or missing key shapes
            // what is sent.
            for (Map.Entry<String, String> header : provider.buildHeaders(config.apiKey()).entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            // Sent without the breaker, so a misconfigured player provider never trips the breaker
            // for the shared service.
            HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                // For example, a 401 reply gives the synthesized message followed by " (HTTP
                // 401)".
                return AiErrorResponse.synthesize(response.statusCode(), response.body()).message() + " (HTTP " + response.statusCode() + ")";
            }
            // A 2xx reply can still carry a provider-level error, which parseResponse reports.
            AiResponse parsed = provider.parseResponse(response.body());
            return parsed.isError() ? parsed.errorMessage() : null;
        } catch (InterruptedException ex) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers further up.
            Thread.currentThread().interrupt();
            return "Interrupted.";
        } catch (Exception ex) {
            logger.warn("BYOK connection test failed", ex);
            // Some exceptions have no message, so the class's simple name is shown instead.
            return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
        }
    }

    /**
     * POSTs a JSON body to the service through the circuit breaker and returns the reply body.
     * Statuses of 429 and 5xx count against the breaker; other 4xx statuses don't.
     */
    private String post(String path, JsonObject body) throws ServiceException {
        // proxyBase() is read on every post, so a changed property or variable applies to the next
        // request.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(proxyBase() + path))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        try {
            // Only a normal return from the lambda counts as a success; the thrown StatusException
            // makes a non-2xx reply a failure to the breaker.
            return circuitBreaker.execute(() -> {
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() / 100 != 2) {
                    throw new StatusException(response.statusCode(), response.body());
                }
                return response.body();
            });
        } catch (StatusException ex) {
            // The status and body decide the error code; for example, 503 gives
            // UPSTREAM_UNAVAILABLE, 404 ENDPOINT_NOT_FOUND and 429 RATE_LIMITED.
            throw new ServiceException(AiErrorResponse.synthesize(ex.status, ex.body));
        } catch (CircuitBreakerOpenException ex) {
            JsonObject details = new JsonObject();
            // When the breaker is open no request is sent; the wait it reports goes into the
            // details so the caller can say when to retry.
            details.addProperty("retryAfterSeconds", ex.getRetryAfterSeconds());
            throw new ServiceException(AiErrorResponse.clientSide(AiErrorResponse.CIRCUIT_OPEN, ex.getMessage(), details));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored as in testByokConfig, and the interruption is
            // reported as a network error.
            throw new ServiceException(AiErrorResponse.clientSide(AiErrorResponse.NETWORK_ERROR, "Interrupted.", null));
        } catch (Exception ex) {
            logger.warn("AI service request to " + path + " failed: " + ex);
            // Covers connection failures and timeouts, with the same null-message fallback as the
            // BYOK test.
            String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            throw new ServiceException(AiErrorResponse.clientSide(AiErrorResponse.NETWORK_ERROR, message, null));
        }
    }

    private static String text(JsonObject object, String key) {
        // JSON null is not a primitive, so an explicit null also yields null, as do objects and
        // arrays.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : null;
    }

    /** A non-2xx reply; its message names the status so the breaker can tell 5xx from 4xx. */
    private static final class StatusException extends IOException {
        /**
         * The status and body are kept for AiErrorResponse.synthesize once the breaker has
         * rethrown this exception.
         */
        private final int status;
        private final String body;

        private StatusException(int status, String body) {
            super("AI service returned status " + status);
            this.status = status;
            this.body = body;
        }
    }

    /** A failed service call, carrying the error the caller shows. */
    public static final class ServiceException extends Exception {
        /**
         * The structured error the caller shows; the exception message only joins its code and
         * text for logs.
         */
        private final AiErrorResponse error;

        private ServiceException(AiErrorResponse error) {
            super(error.code() + ": " + error.message());
            this.error = error;
        }

        public AiErrorResponse error() {
            return error;
        }
    }
}

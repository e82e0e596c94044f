/*
 * Runs each test against a local HTTP server on a free port and points AiClient at it through the
 * nexa.proxyBase property. The server's reply status is chosen per test. Together the tests check
 * error-code mapping, that only server errors open the breaker, client-side errors for empty input
 * and an unreachable server, and the direct BYOK connection test.
 */
package com.jay.chatmc.common.ai;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.logging.NexaLogger;
import com.jay.chatmc.common.provider.ByokConfig;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class AiClientTest {
    /**
     * Drops every log call so the deliberate failures stay quiet.
     */
    private static final NexaLogger QUIET = new NexaLogger() {
        public void info(String message) {}
        public void warn(String message) {}
        public void warn(String message, Throwable throwable) {}
        public void error(String message) {}
        public void error(String message, Throwable throwable) {}
    };

    private HttpServer server;
    /**
     * An AtomicInteger because the server's handler thread reads the status the test thread sets.
     */
    private final AtomicInteger status = new AtomicInteger(200);
    private AiClient client;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before the reply is written.
            exchange.getRequestBody().readAllBytes();
            boolean keyed = exchange.getRequestHeaders().containsKey("Authorization");
            // A keyless call to a /chat/completions path always gets 401, mimicking a provider
            // that refuses a missing key; every other request gets the current status.
            int code = exchange.getRequestURI().getPath().endsWith("/chat/completions") && !keyed ? 401 : status.get();
            String body = code == 200
                    ? "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"hi\"}]}}],\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"OK\"}}]}"
                    : "{\"error\":{\"message\":\"status " + code + "\"}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The trailing slash checks that proxyBase trims it.
        System.setProperty("nexa.proxyBase", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // A new client per test gives a fresh breaker, so failure counts never carry over between
        // tests.
        client = new AiClient(QUIET);
    }

    @AfterEach
    void stop() {
        server.stop(0);
        client.shutdown();
        System.clearProperty("nexa.proxyBase");
    }

    private V6CallResult call() {
        JsonObject message = new JsonObject();
        message.addProperty("role", "user");
        message.addProperty("content", "hello");
        return client.callGeminiAPIv6("", new JsonObject(), "", List.of(message), List.of("teleport"), "s", false, UUID.randomUUID(), "srv");
    }

    @Test
    void successReturnsTheServiceBodyAndStatusesMapToErrorCodes() {
        assertTrue(call().body().contains("\"hi\""));
        status.set(503);
        assertEquals(AiErrorResponse.UPSTREAM_UNAVAILABLE, call().error().code());
        status.set(404);
        assertEquals(AiErrorResponse.ENDPOINT_NOT_FOUND, call().error().code());
        status.set(429);
        assertEquals(AiErrorResponse.RATE_LIMITED, call().error().code());
    }

    @Test
    void repeatedServerErrorsOpenTheCircuitButClientErrorsDoNot() {
        status.set(400);
        for (int i = 0; i < 6; i++) {
            // Six 400 replies all stay BAD_REQUEST: client errors never open the breaker.
            assertEquals(AiErrorResponse.BAD_REQUEST, call().error().code());
        }
        status.set(500);
        // Five 500 replies get through; the sixth call is refused by the open breaker without
        // reaching the server.
        for (int i = 0; i < 5; i++) {
            assertEquals(AiErrorResponse.UPSTREAM_ERROR, call().error().code());
        }
        AiErrorResponse open = call().error();
        assertEquals(AiErrorResponse.CIRCUIT_OPEN, open.code());
        assertTrue(open.details().get("retryAfterSeconds").getAsLong() > 0);
    }

    @Test
    void emptyHistoryAndUnreachableServiceAreClientSideErrors() {
        assertEquals(AiErrorResponse.EMPTY_REQUEST,
                client.callGeminiAPIv6("", new JsonObject(), "", List.of(), List.of(), "s", false, null, null).error().code());
        // With the server stopped the connection fails, giving NETWORK_ERROR; the breaker is still
        // closed because this client has seen no failures.
        server.stop(0);
        assertEquals(AiErrorResponse.NETWORK_ERROR, call().error().code());
    }

    @Test
    void byokTestSucceedsWithAKeyAndReportsTheRefusalWithout() {
        ByokConfig config = new ByokConfig();
        config.setEnabled(true);
        // The status is 200 here, so the expected 401 can only come from the handler's keyless
        // /chat/completions rule.
        config.setProviderId("custom");
        config.setEndpoint(AiClient.proxyBase() + "/v1");
        config.setModel("m");
        assertTrue(client.testByokConfig(config).contains("HTTP 401"));
        // With a key set, the same endpoint answers 200 with a choices reply, which parses without
        // error, so the test returns null.
        config.setProviderId("openai");
        config.setApiKey("sk-test");
        assertNull(client.testByokConfig(config));
    }
}

package com.jay.chatmc.common.provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.logging.NexaLogger;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tool declarations used on the BYOK path, loaded once from the AI service and kept by name.
 */
public final class ToolSchemaCache {
    /**
     * Keyed by tool name. A later load with the same name replaces the earlier declaration.
     */
    private static final Map<String, JsonObject> DECLARATIONS = new ConcurrentHashMap<>();
    /**
     * Volatile, so a thread that reads true also sees the declarations stored before the flag was
     * set.
     */
    private static volatile boolean initialized = false;

    private ToolSchemaCache() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Fetches the declarations; throws when the service can't be reached or answers with an error,
     * so the cache stays uninitialized and is tried again next time.
     */
    public static void initialize(NexaLogger logger, HttpClient http) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(AiClient.proxyBase() + "/v6/tools"))
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 counts as a failure, including other 2xx codes.
        if (response.statusCode() != 200) {
            throw new IOException("Tool schema request failed with status " + response.statusCode());
        }
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        for (JsonElement element : body.getAsJsonArray("tools")) {
            JsonObject declaration = element.getAsJsonObject();
            // A declaration without a "name" field throws here and leaves the cache uninitialized.
            DECLARATIONS.put(declaration.get("name").getAsString(), declaration);
        }
        // This is set only after every declaration is stored, so it becomes true only after a
        // complete load.
        initialized = true;
        logger.info("Loaded " + DECLARATIONS.size() + " tool schemas.");
    }
}

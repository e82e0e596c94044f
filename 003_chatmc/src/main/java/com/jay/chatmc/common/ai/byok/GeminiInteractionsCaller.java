/*
 * Sends one stateless Gemini Interactions request per turn and turns the reply into a
 * ByokBridge.Turn. call builds the body from the CallSpec and gets its input from the transcript
 * and newest screenshot that ByokHistory derives from the diary. It posts the body through
 * ByokBridge.post and hands the decoded JSON to parse. Every request replays the whole
 * conversation as text with store set to false, so tool call ids from earlier turns are never sent
 * back.
 */
package com.jay.chatmc.common.ai.byok;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * BYOK Gemini through the Interactions API ({@code POST /v1beta/interactions}).
 */
public final class GeminiInteractionsCaller {

    static final String ENDPOINT = "https://generativelanguage.googleapis.com/v1beta/interactions";

    private GeminiInteractionsCaller() {}

    /**
     * The body is built as model, input, the optional tools array, generation_config, then store;
     * a spec with no tool declarations sends no tools key at all.
     */
    public static ByokBridge.Turn call(HttpClient http, Gson gson, ByokBridge.CallSpec spec) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("model", spec.model());
        body.add("input", input(gson, spec));

        if (!spec.tools().isEmpty()) {
            // Interactions tools are FLAT: {type:"function", name, description, parameters}.
            JsonArray tools = new JsonArray();
            for (ByokToolSchemas.Decl decl : spec.tools()) {
                JsonObject tool = new JsonObject();
                tool.addProperty("type", "function");
                tool.addProperty("name", decl.name());
                tool.addProperty("description", decl.description());
                // Each tool gets a deep copy of the parameters, so the request body holds its own
                // schema object rather than the declaration's.
                tool.add("parameters", decl.parameters().deepCopy());
                tools.add(tool);
            }
            body.add("tools", tools);
        }

        JsonObject generationConfig = new JsonObject();
        generationConfig.addProperty("thinking_level", spec.thinking());
        body.add("generation_config", generationConfig);
        // Nothing is kept server-side between calls, which is why input must carry the full
        // transcript every time.
        body.addProperty("store", false);

        // Interactions authenticates via the x-goog-api-key header.
        String raw = ByokBridge.post(http, ENDPOINT,
                Map.of("x-goog-api-key", spec.apiKey()), gson.toJson(body));
        // A reply that Gson decodes to null still reaches parse, which then returns an empty Turn.
        return parse(gson.fromJson(raw, JsonObject.class));
    }

    /**
     * Stateless input: the full transcript (player requests, model text, tool calls and tool results)
     * folded into a single text input, with the newest screenshot attached as an image part if any.
     */
    private static JsonElement input(Gson gson, ByokBridge.CallSpec spec) {
        String text = ByokHistory.transcript(gson, spec.diary(), spec.system());
        ByokHistory.ImageRef image = ByokHistory.latestImage(spec.diary());
        // With no screenshot the input is a bare JSON string. Only when the newest tool turn
        // carries inline image data does it become a two-part array, with the text first and then
        // the image.
        if (image == null) return new JsonPrimitive(text);

        JsonArray parts = new JsonArray();
        JsonObject textPart = new JsonObject();
        textPart.addProperty("type", "text");
        textPart.addProperty("text", text);
        parts.add(textPart);
        JsonObject imagePart = new JsonObject();
        // The image part carries mime_type and the raw base64 data, not the data: URL form that
        // openAiMessages builds.
        imagePart.addProperty("type", "image");
        imagePart.addProperty("mime_type", image.mimeType());
        imagePart.addProperty("data", image.base64());
        parts.add(imagePart);
        return parts;
    }

    /**
     * Parse a response JSON object into a {@link ByokBridge.Turn}. The final assistant text comes from
     * {@code model_output} step content text blocks, and tool calls come from {@code function_call} steps.
     */
    static ByokBridge.Turn parse(JsonObject root) {
        StringBuilder text = new StringBuilder();
        List<ByokBridge.ToolCall> calls = new ArrayList<>();
        // Missing or non-array steps yield a Turn with null text and an empty call list instead of
        // an error.
        if (root == null || !root.has("steps") || !root.get("steps").isJsonArray()) {
            return new ByokBridge.Turn(null, calls);
        }
        for (JsonElement el : root.getAsJsonArray("steps")) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject step = el.getAsJsonObject();
            String type = step.has("type") && step.get("type").isJsonPrimitive() ? step.get("type").getAsString() : "";
            if ("model_output".equals(type) && step.has("content") && step.get("content").isJsonArray()) {
                for (JsonElement contentEl : step.getAsJsonArray("content")) {
                    if (contentEl == null || !contentEl.isJsonObject()) continue;
                    JsonObject content = contentEl.getAsJsonObject();
                    String contentType = content.has("type") && content.get("type").isJsonPrimitive()
                            ? content.get("type").getAsString() : "";
                    if ("text".equals(contentType) && content.has("text") && content.get("text").isJsonPrimitive()) {
                        // Text blocks from all model_output steps are joined with single spaces,
                        // so blocks "Hi" and "there" give "Hi there". Other content types are
                        // ignored.
                        if (text.length() > 0) text.append(" ");
                        text.append(content.get("text").getAsString());
                    }
                }
            } else if ("function_call".equals(type) && step.has("name") && step.get("name").isJsonPrimitive()) {
                JsonObject args = step.has("arguments") && step.get("arguments").isJsonObject() ? step.getAsJsonObject("arguments") : new JsonObject();
                // The id is null when the step has none, and missing or non-object arguments
                // become an empty object.
                String id = step.has("id") && step.get("id").isJsonPrimitive() ? step.get("id").getAsString() : null;
                calls.add(new ByokBridge.ToolCall(step.get("name").getAsString(), args, id));
            }
        }
        // Whitespace-only text collapses to null, so a reply made only of function_call steps
        // gives null text plus its calls.
        String finalText = text.toString().trim();
        return new ByokBridge.Turn(finalText.isEmpty() ? null : finalText, calls);
    }
}

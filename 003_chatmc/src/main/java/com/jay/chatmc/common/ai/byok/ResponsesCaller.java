/*
 * Sends one OpenAI-family Responses API request per turn and decodes the reply into a
 * ByokBridge.Turn. call first renders the diary as OpenAI-shape messages through
 * ByokHistory.openAiMessages. toInput and toContent then convert those messages into Responses
 * input items. call adds tools and reasoning from the CallSpec, posts to the spec's base URL and
 * passes the decoded JSON to parse. toInput keeps the positional ids byok_0, byok_1 and so on that
 * openAiMessages gives replayed calls and their results, which is what pairs each function_call
 * with its function_call_output.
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
 * BYOK OpenAI-family through the Responses API ({@code POST <baseUrl>/responses}): tools FLAT,
 * reasoning nested.
 */
public final class ResponsesCaller {

    private ResponsesCaller() {}

    public static ByokBridge.Turn call(HttpClient http, Gson gson, ByokBridge.CallSpec spec) throws Exception {
        // System text is passed as null here so that it travels once, in the instructions field,
        // instead of also being a system message inside input. System notes already stored in the
        // diary still become system-role items.
        JsonArray messages = ByokHistory.openAiMessages(gson, spec.diary(), null);

        JsonObject body = new JsonObject();
        body.addProperty("model", spec.model());
        if (spec.system() != null && !spec.system().isBlank()) body.addProperty("instructions", spec.system());
        body.add("input", toInput(gson, messages));

        if (!spec.tools().isEmpty()) {
            JsonArray tools = new JsonArray();
            for (ByokToolSchemas.Decl decl : spec.tools()) {
                JsonObject tool = new JsonObject();
                tool.addProperty("type", "function");
                tool.addProperty("name", decl.name());
                tool.addProperty("description", decl.description());
                tool.add("parameters", decl.parameters().deepCopy());
                tools.add(tool);
            }
            body.add("tools", tools);
            // tool_choice is only sent alongside tools. It is required when the spec forces a
            // function call and auto otherwise.
            body.addProperty("tool_choice", spec.forceFunctionCall() ? "required" : "auto");
        }

        // Nested reasoning object: {reasoning: {effort}}.
        JsonObject reasoning = new JsonObject();
        if (spec.thinking() != null && !spec.thinking().isBlank()) {
            reasoning.addProperty("effort", spec.thinking());
            body.add("reasoning", reasoning);
        }

        // The API key goes in a Bearer Authorization header, and the endpoint is the spec's base
        // URL with /responses appended.
        String raw = ByokBridge.post(http, spec.baseUrl() + "/responses",
                Map.of("Authorization", "Bearer " + spec.apiKey()), gson.toJson(body));
        return parse(gson.fromJson(raw, JsonObject.class));
    }

    /** OpenAI-shape {@code messages[]} -> Responses-API {@code input[]}. */
    static JsonArray toInput(Gson gson, JsonArray messages) {
        // Each message maps to one or more items in order. For example, an assistant message with
        // text "Looking" and two tool_calls becomes three items: the text message, then
        // function_call byok_0 and function_call byok_1. The two tool messages that follow become
        // function_call_output items with call_id byok_0 and byok_1.
        JsonArray input = new JsonArray();
        for (JsonElement el : messages) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject msg = el.getAsJsonObject();
            String role = msg.has("role") && msg.get("role").isJsonPrimitive() ? msg.get("role").getAsString() : "";

            if ("tool".equals(role)) {
                JsonObject item = new JsonObject();
                item.addProperty("type", "function_call_output");
                // A missing id gives an empty call_id and missing content gives an output of "{}".
                // openAiMessages fills both fields on every tool message, so these defaults only
                // matter for input built elsewhere.
                item.addProperty("call_id", msg.has("tool_call_id") && msg.get("tool_call_id").isJsonPrimitive() ? msg.get("tool_call_id").getAsString() : "");
                item.addProperty("output", msg.has("content") && msg.get("content").isJsonPrimitive() ? msg.get("content").getAsString() : "{}");
                input.add(item);
            } else if ("assistant".equals(role) && msg.has("tool_calls") && msg.get("tool_calls").isJsonArray()) {
                // Text that accompanies tool calls becomes its own assistant message, placed
                // before the calls. Null or blank content is dropped; openAiMessages writes
                // JsonNull when the turn has no text.
                if (msg.has("content") && msg.get("content").isJsonPrimitive()
                        && !msg.get("content").getAsString().isBlank()) {
                    JsonObject textMsg = new JsonObject();
                    textMsg.addProperty("role", "assistant");
                    textMsg.addProperty("content", msg.get("content").getAsString());
                    input.add(textMsg);
                }
                for (JsonElement callEl : msg.getAsJsonArray("tool_calls")) {
                    if (callEl == null || !callEl.isJsonObject()) continue;
                    JsonObject call = callEl.getAsJsonObject();
                    JsonObject fn = call.has("function") && call.get("function").isJsonObject()
                            ? call.getAsJsonObject("function") : new JsonObject();
                    JsonObject item = new JsonObject();
                    item.addProperty("type", "function_call");
                    item.addProperty("call_id", call.has("id") && call.get("id").isJsonPrimitive() ? call.get("id").getAsString() : "");
                    item.addProperty("name", fn.has("name") && fn.get("name").isJsonPrimitive() ? fn.get("name").getAsString() : "");
                    // arguments stays the JSON string that openAiMessages serialized and is copied
                    // as is, without being re-parsed.
                    item.addProperty("arguments", fn.has("arguments") && fn.get("arguments").isJsonPrimitive() ? fn.get("arguments").getAsString() : "{}");
                    input.add(item);
                }
            } else {
                JsonObject item = new JsonObject();
                // Every other role passes through as a role message: system, user, and assistant
                // text without calls. A missing role becomes user. Content goes through toContent
                // so that the screenshot parts on the latest user message are converted.
                item.addProperty("role", role.isEmpty() ? "user" : role);
                item.add("content", toContent(msg.get("content")));
                input.add(item);
            }
        }
        return input;
    }

    /** OpenAI content (string or part array) -> Responses content (input_text / input_image). */
    private static JsonElement toContent(JsonElement content) {
        // A plain string is returned unchanged, while null, JsonNull and a JSON object all become
        // an empty string.
        if (content == null || content.isJsonNull()) return new JsonPrimitive("");
        if (content.isJsonPrimitive()) return content;
        if (!content.isJsonArray()) return new JsonPrimitive("");
        JsonArray out = new JsonArray();
        for (JsonElement el : content.getAsJsonArray()) {
            // Only image_url and text parts are carried over, as input_image holding the data URL
            // and as input_text. Parts of any other type are dropped without notice.
            if (el == null || !el.isJsonObject()) continue;
            JsonObject part = el.getAsJsonObject();
            String type = part.has("type") && part.get("type").isJsonPrimitive() ? part.get("type").getAsString() : "";
            if ("image_url".equals(type) && part.has("image_url") && part.get("image_url").isJsonObject()) {
                JsonObject url = part.getAsJsonObject("image_url");
                JsonObject image = new JsonObject();
                image.addProperty("type", "input_image");
                image.addProperty("image_url", url.has("url") && url.get("url").isJsonPrimitive() ? url.get("url").getAsString() : "");
                out.add(image);
            } else if ("text".equals(type) && part.has("text")) {
                JsonObject text = new JsonObject();
                text.addProperty("type", "input_text");
                text.addProperty("text", part.get("text").isJsonPrimitive() ? part.get("text").getAsString() : "");
                out.add(text);
            }
        }
        return out;
    }

    /**
     * Parse a Responses-API response JSON object into a {@link ByokBridge.Turn}. Iterates the top-level
     * {@code output} array: {@code message} items yield text (from their {@code output_text} or
     * {@code text} content), and {@code function_call} items yield tool calls.
     */
    static ByokBridge.Turn parse(JsonObject root) {
        StringBuilder text = new StringBuilder();
        List<ByokBridge.ToolCall> calls = new ArrayList<>();
        // Missing or non-array output gives a Turn with null text and no calls.
        if (root == null || !root.has("output") || !root.get("output").isJsonArray()) {
            return new ByokBridge.Turn(null, calls);
        }
        for (JsonElement el : root.getAsJsonArray("output")) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject item = el.getAsJsonObject();
            String type = item.has("type") && item.get("type").isJsonPrimitive() ? item.get("type").getAsString() : "";
            if ("message".equals(type) && item.has("content") && item.get("content").isJsonArray()) {
                for (JsonElement contentEl : item.getAsJsonArray("content")) {
                    if (contentEl == null || !contentEl.isJsonObject()) continue;
                    JsonObject content = contentEl.getAsJsonObject();
                    String contentType = content.has("type") && content.get("type").isJsonPrimitive()
                            ? content.get("type").getAsString() : "";
                    // Both output_text and text count as text, and pieces from every message item
                    // are joined with single spaces. Other content types are skipped.
                    if (("output_text".equals(contentType) || "text".equals(contentType))
                            && content.has("text") && content.get("text").isJsonPrimitive()) {
                        if (text.length() > 0) text.append(" ");
                        text.append(content.get("text").getAsString());
                    }
                }
            } else if ("function_call".equals(type)) {
                String name = item.has("name") && item.get("name").isJsonPrimitive() ? item.get("name").getAsString() : null;
                // function_call items without a non-blank name are skipped. The call id is null
                // when call_id is absent, and the arguments string, or "{}" when it is missing, is
                // handed to OpenAiChatCaller.parseArgs.
                if (name == null || name.isBlank()) continue;
                String id = item.has("call_id") && item.get("call_id").isJsonPrimitive() ? item.get("call_id").getAsString() : null;
                String argsRaw = item.has("arguments") && item.get("arguments").isJsonPrimitive()
                        ? item.get("arguments").getAsString() : "{}";
                calls.add(new ByokBridge.ToolCall(name, OpenAiChatCaller.parseArgs(argsRaw), id));
            }
        }
        // Blank text collapses to null, so a reply with only tool calls returns null text together
        // with its calls.
        String finalText = text.toString().trim();
        return new ByokBridge.Turn(finalText.isEmpty() ? null : finalText, calls);
    }
}

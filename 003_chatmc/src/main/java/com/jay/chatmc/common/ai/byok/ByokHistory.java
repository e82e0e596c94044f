package com.jay.chatmc.common.ai.byok;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jay.chatmc.common.model.ConversationMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Translates the provider-agnostic {@link ConversationMessage} diary into wire-format history.
 *
 * <ul>
 *   <li>{@link #openAiMessages} - OpenAI-shape Chat Completions {@code messages[]} (role tool /
 *       tool_calls). Also converted by {@code ResponsesCaller.toInput} for the Responses API.</li>
 *   <li>{@link #transcript} - a single rendered text block for Gemini Interactions, carrying tool
 *       calls and results forward as text.</li>
 * </ul>
 */
public final class ByokHistory {

    /** An inline image lifted out of the latest tool result, base64-encoded with its mime type. */
    public record ImageRef(String mimeType, String base64) {}

    private ByokHistory() {}

    /**
     * The per-turn system instructions as one block: personality prompt, system context, and the
     * live telemetry snapshot, plus a function-call demand when requested.
     */
    public static String systemText(String personalityPrompt, String systemContext,
                                    JsonObject telemetry, boolean forceFunctionCall) {
        StringBuilder sb = new StringBuilder();
        if (personalityPrompt != null && !personalityPrompt.isBlank()) sb.append(personalityPrompt.trim());
        if (systemContext != null && !systemContext.isBlank()) {
            // A separator is added only when earlier content exists, so blocks are joined by
            // exactly one blank line.
            if (sb.length() > 0) sb.append("\n\n");
            sb.append(systemContext.trim());
        }
        // An empty telemetry object adds nothing. A non-empty one is appended as its compact JSON
        // text.
        if (telemetry != null && !telemetry.entrySet().isEmpty()) {
            if (sb.length() > 0) sb.append("\n\n");
            sb.append("Live game telemetry: ").append(telemetry);
        }
        if (forceFunctionCall) {
            sb.append("\n\nYou MUST call one of the provided functions this turn; do not reply with plain text.");
        }
        // Trimming removes the leading blank lines when the function-call demand is the only
        // content. With no prompt, context or telemetry, the result starts directly with "You MUST
        // call…".
        return sb.toString().trim();
    }

    /** Inline image from the newest tool turn in the diary, or null if that turn carries none. */
    public static ImageRef latestImage(List<ConversationMessage> diary) {
        if (diary == null) return null;
        // Walks the diary newest first. Non-tool messages, and tool messages with null results,
        // are passed over without stopping the search.
        for (int i = diary.size() - 1; i >= 0; i--) {
            ConversationMessage msg = diary.get(i);
            if (msg == null || msg.role() != ConversationMessage.MessageRole.TOOL || msg.toolResults() == null) continue;
            for (ConversationMessage.ToolResult result : msg.toolResults()) {
                if (result == null || result.resultPayload() == null) continue;
                JsonObject payload = result.resultPayload();
                if (!payload.has("_inlineData") || !payload.get("_inlineData").isJsonObject()) continue;
                JsonObject inline = payload.getAsJsonObject("_inlineData");
                String mime = inline.has("mimeType") && inline.get("mimeType").isJsonPrimitive()
                        ? inline.get("mimeType").getAsString() : "image/jpeg";
                String data = inline.has("data") && inline.get("data").isJsonPrimitive()
                        ? inline.get("data").getAsString() : "";
                // The first result in this turn with non-blank data wins. A blank one moves on to
                // the turn's next result.
                if (!data.isBlank()) return new ImageRef(mime, data);
            }
            // An older tool turn's image is never returned, even when the newest tool turn carries
            // none.
            break; // only the most recent tool turn is searched
        }
        return null;
    }

    /** OpenAI-shape {@code messages[]}. Attaches the newest screenshot to the latest user request. */
    public static JsonArray openAiMessages(Gson gson, List<ConversationMessage> diary, String system) {
        JsonArray messages = new JsonArray();
        if (system != null && !system.isBlank()) messages.add(textMessage("system", system));
        if (diary == null) return messages;

        // The image is located before the loop because it is attached only after every message has
        // been emitted.
        ImageRef image = latestImage(diary);
        // The two counters advance independently. The nth replayed call gets id "byok_n", and the
        // nth result gets the same id, so they pair by position.
        int callSeq = 0; // positional ids for replayed tool calls
        int resultSeq = 0; // positional ids for tool results
        int lastUserIndex = -1;
        for (ConversationMessage msg : diary) {
            if (msg == null) continue;
            switch (msg.role()) {
                case SYSTEM -> messages.add(textMessage("system", msg.text()));
                case USER -> {
                    if (msg.text() != null && !msg.text().isEmpty()) {
                        messages.add(textMessage("user", msg.text()));
                        // Only user messages with non-empty text are emitted, so the image goes to
                        // the last non-empty user request.
                        lastUserIndex = messages.size() - 1;
                    }
                }
                case ASSISTANT -> {
                    AssistantTurn turn = assistantTurn(msg);
                    if (!turn.calls().isEmpty()) {
                        JsonObject m = new JsonObject();
                        m.addProperty("role", "assistant");
                        // Content is JSON null, not an empty string, when a tool-call turn carries
                        // no text.
                        m.add("content", turn.text() == null ? JsonNull.INSTANCE : new JsonPrimitive(turn.text()));
                        JsonArray calls = new JsonArray();
                        for (AssistantCall call : turn.calls()) {
                            JsonObject fn = new JsonObject();
                            fn.addProperty("name", call.name());
                            fn.addProperty("arguments", gson.toJson(call.args())); // wire wants a JSON-string
                            JsonObject item = new JsonObject();
                            item.addProperty("id", "byok_" + (callSeq++));
                            item.addProperty("type", "function");
                            item.add("function", fn);
                            calls.add(item);
                        }
                        m.add("tool_calls", calls);
                        messages.add(m);
                    } else if (turn.text() != null && !turn.text().isEmpty()) {
                        messages.add(textMessage("assistant", turn.text()));
                    }
                }
                case TOOL -> {
                    if (msg.toolResults() == null) continue;
                    for (ConversationMessage.ToolResult result : msg.toolResults()) {
                        if (result == null) continue;
                        JsonObject m = new JsonObject();
                        m.addProperty("role", "tool");
                        // Replayed calls carry only positional ids, so every result takes the
                        // matching positional id.
                        m.addProperty("tool_call_id", "byok_" + (resultSeq++));
                        m.addProperty("content", payloadText(gson, result.resultPayload()));
                        messages.add(m);
                    }
                }
            }
        }

        // With no user message to carry it, the image is dropped. Otherwise the string content is
        // replaced by a text part followed by an image part.
        if (image != null && lastUserIndex >= 0) {
            JsonObject userMsg = messages.get(lastUserIndex).getAsJsonObject();
            JsonElement content = userMsg.get("content");
            String text = content != null && content.isJsonPrimitive() ? content.getAsString() : "";
            JsonArray parts = new JsonArray();
            JsonObject textPart = new JsonObject();
            textPart.addProperty("type", "text");
            textPart.addProperty("text", text.isEmpty() ? "Screenshot from the player's game:" : text);
            parts.add(textPart);
            JsonObject url = new JsonObject();
            // Builds a data URL, e.g. "data:image/jpeg;base64,<data>".
            url.addProperty("url", "data:" + image.mimeType() + ";base64," + image.base64());
            JsonObject imagePart = new JsonObject();
            imagePart.addProperty("type", "image_url");
            imagePart.add("image_url", url);
            parts.add(imagePart);
            userMsg.add("content", parts);
        }
        return messages;
    }

    /** Plain-text transcript for Gemini Interactions (carries tool calls/results forward). */
    public static String transcript(Gson gson, List<ConversationMessage> diary, String system) {
        StringBuilder sb = new StringBuilder();
        // Produces lines such as "[System instructions]", "player: …", "model: …", "model called X
        // with {…}" and "tool X result: {…}", each entry separated by a blank line.
        if (system != null && !system.isBlank()) sb.append("[System instructions]\n").append(system).append("\n");
        if (diary != null) {
            for (ConversationMessage msg : diary) {
                if (msg == null) continue;
                switch (msg.role()) {
                    case SYSTEM -> {
                        if (msg.text() != null && !msg.text().isEmpty()) sb.append("\n[System note]\n").append(msg.text()).append("\n");
                    }
                    case USER -> {
                        if (msg.text() != null && !msg.text().isEmpty()) sb.append("\nplayer: ").append(msg.text()).append("\n");
                    }
                    case ASSISTANT -> {
                        AssistantTurn turn = assistantTurn(msg);
                        if (turn.text() != null && !turn.text().isEmpty()) sb.append("\nmodel: ").append(turn.text()).append("\n");
                        for (AssistantCall call : turn.calls()) {
                            sb.append("\nmodel called ").append(call.name()).append(" with ").append(gson.toJson(call.args())).append("\n");
                        }
                    }
                    case TOOL -> {
                        // This continue moves on to the next diary message, not just out of the
                        // switch.
                        if (msg.toolResults() == null) continue;
                        for (ConversationMessage.ToolResult result : msg.toolResults()) {
                            if (result != null) sb.append("\ntool ").append(result.name()).append(" result: ")
                                    .append(payloadText(gson, result.resultPayload())).append("\n");
                        }
                    }
                }
            }
        }
        // Trimming drops the leading newline of the first entry when there is no system block.
        return sb.toString().trim();
    }

    private record AssistantCall(String name, JsonObject args) {}

    private record AssistantTurn(String text, List<AssistantCall> calls) {}

    /**
     * Reads an assistant message's text and tool calls, collecting calls from the provider-agnostic
     * {@code toolCalls} and from Gemini {@code functionCall} parts in {@code rawParts}; parts carrying a
     * {@code thoughtSignature} are skipped.
     */
    static AssistantTurn assistantTurn(ConversationMessage msg) {
        List<AssistantCall> calls = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        if (msg.text() != null && !msg.text().isEmpty()) text.append(msg.text());
        if (msg.toolCalls() != null) {
            for (ConversationMessage.ToolCall call : msg.toolCalls()) {
                if (call != null && call.name() != null) {
                    // A null args value becomes an empty object, so serialized arguments are
                    // always "{}" or more.
                    calls.add(new AssistantCall(call.name(), call.args() == null ? new JsonObject() : call.args()));
                }
            }
        }
        if (msg.rawParts() != null) {
            for (JsonObject part : msg.rawParts()) {
                if (part == null || part.has("thoughtSignature")) continue;
                if (part.has("functionCall") && part.get("functionCall").isJsonObject()) {
                    JsonObject fn = part.getAsJsonObject("functionCall");
                    if (fn.has("name") && fn.get("name").isJsonPrimitive()) {
                        JsonObject args = fn.has("args") && fn.get("args").isJsonObject() ? fn.getAsJsonObject("args") : new JsonObject();
                        calls.add(new AssistantCall(fn.get("name").getAsString(), args));
                    }
                } else if (part.has("text") && part.get("text").isJsonPrimitive()) {
                    if (text.length() > 0) text.append(" ");
                    text.append(part.get("text").getAsString());
                }
            }
        }
        // Text is null only when nothing was collected. Whitespace-only text becomes "" after
        // trimming, which is why callers also check isEmpty().
        return new AssistantTurn(text.length() == 0 ? null : text.toString().trim(), calls);
    }

    private static JsonObject textMessage(String role, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        // Null text is written as "", never as JSON null.
        m.addProperty("content", text == null ? "" : text);
        return m;
    }

    /** Payload as text, omitting the binary {@code _inlineData}. */
    static String payloadText(Gson gson, JsonObject payload) {
        // A null payload serializes as "{}".
        if (payload == null) return "{}";
        // Strips from a deep copy so the diary's payload keeps _inlineData for latestImage on
        // later calls.
        JsonObject copy = payload.deepCopy();
        copy.remove("_inlineData");
        return gson.toJson(copy);
    }
}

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
 * Static helpers that turn the conversation diary into provider request shapes; holds no state, so
 * every call works only from its arguments.
 */
public final class ByokHistory {
	/** A screenshot that a tool returned, lifted out so vision models can actually SEE it. */
	public record ImageRef(String mimeType, String base64) {}

	private ByokHistory() {}

	/** The system prompt: persona, grounding, and live telemetry folded into one block. */
	public static String systemText(String personalityPrompt, String systemContext,
								   JsonObject telemetry, boolean forceFunctionCall) {
		StringBuilder sb = new StringBuilder();
		if (personalityPrompt != null && !personalityPrompt.isBlank()) sb.append(personalityPrompt.trim());
		if (systemContext != null && !systemContext.isBlank()) {
			if (sb.length() > 0) sb.append("\n\n");
			sb.append(systemContext.trim());
		}
		// An empty telemetry object adds nothing, so the prompt never ends with a bare "Live game
		// telemetry: {}".
		if (telemetry != null && !telemetry.entrySet().isEmpty()) {
			if (sb.length() > 0) sb.append("\n\n");
			sb.append("Live game telemetry: ").append(telemetry);
		}
		if (forceFunctionCall) {
			sb.append("\n\nYou MUST call one of the provided functions this turn; do not reply with plain text.");
		}
		// The final trim drops the leading blank lines when the persona and context are empty and
		// only the forced-call sentence was added.
		return sb.toString().trim();
	}

	/** Scan the diary for the most recent tool result carrying an inline image (the screenshot tool). */
	public static ImageRef latestImage(List<ConversationMessage> diary) {
		if (diary == null) return null;
		for (int i = diary.size() - 1; i >= 0; i--) {
			ConversationMessage msg = diary.get(i);
			// Walks newest-first; a tool message with no usable image is passed over so older
			// screenshots are still reached.
			if (msg == null || msg.role() != ConversationMessage.MessageRole.TOOL || msg.toolResults() == null) continue;
			for (ConversationMessage.ToolResult result : msg.toolResults()) {
				if (result == null || result.resultPayload() == null) continue;
				JsonObject payload = result.resultPayload();
				if (!payload.has("_inlineData") || !payload.get("_inlineData").isJsonObject()) continue;
				JsonObject inline = payload.getAsJsonObject("_inlineData");
				// A missing or non-string mimeType falls back to image/jpeg; blank data means the
				// result carries no image at all.
				String mime = inline.has("mimeType") && inline.get("mimeType").isJsonPrimitive() ? inline.get("mimeType").getAsString() : "image/jpeg";
				String data = inline.has("data") && inline.get("data").isJsonPrimitive() ? inline.get("data").getAsString() : "";
				if (!data.isBlank()) return new ImageRef(mime, data);
			}
			// No image in this tool message, so keep searching older messages.
			continue;
		}
		return null;
	}

	/**
	 * Build an OpenAI chat-completions message array from the diary: system first, then user/assistant turns
	 * and assistant tool calls / tool results in the {@code tool_calls} / {@code tool_call_id} pairing
	 * format. If a screenshot was captured, it is attached to the LAST user turn as an image part so a
	 * vision-capable model can see it.
	 */
	public static JsonArray openAiMessages(Gson gson, List<ConversationMessage> diary, String system) {
		JsonArray messages = new JsonArray();
		if (system != null && !system.isBlank()) messages.add(textMessage("system", system));
		if (diary == null) return messages;

		// The image is looked up before the loop because it is attached only after every message
		// is built, when the last user turn is known.
		ImageRef image = latestImage(diary);
		int callSeq = 0;
		int resultSeq = 0;
		// Stays -1 when no non-empty user message exists, and then the screenshot is not attached
		// anywhere.
		int lastUserIndex = -1;
		for (ConversationMessage msg : diary) {
			if (msg == null) continue;
			switch (msg.role()) {
				case SYSTEM -> messages.add(textMessage("system", msg.text()));
				case USER -> {
					if (msg.text() != null && !msg.text().isEmpty()) {
						messages.add(textMessage("user", msg.text()));
						// Only the last recorded index is used, so the image lands on the latest
						// user turn even if tool messages follow it.
						lastUserIndex = messages.size() - 1;
					}
				}
				case ASSISTANT -> {
					AssistantTurn turn = assistantTurn(msg);
					if (!turn.calls().isEmpty()) {
						JsonObject m = new JsonObject();
						m.addProperty("role", "assistant");
						// With tool calls present, missing text is sent as JSON null rather than
						// an empty string.
						m.add("content", turn.text() == null ? JsonNull.INSTANCE : new JsonPrimitive(turn.text()));
						JsonArray calls = new JsonArray();
						for (AssistantCall call : turn.calls()) {
							JsonObject fn = new JsonObject();
							fn.addProperty("name", call.name());
							fn.addProperty("arguments", gson.toJson(call.args()));
							JsonObject item = new JsonObject();
							// Call ids are generated by position: the first call in the diary is
							// byok_0, the second byok_1, and so on.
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
						// Replayed calls carry only positional ids, so the Nth result takes the Nth
						// generated call id. This only matches when calls and results appear in
						// the same order and count.
						m.addProperty("tool_call_id", "byok_" + (resultSeq++));
						m.addProperty("content", payloadText(gson, result.resultPayload()));
						messages.add(m);
					}
				}
			}
		}

		// Attach the screenshot to the most recent user turn so a vision model can actually see it.
		if (image != null && lastUserIndex >= 0) {
			JsonObject userMsg = messages.get(lastUserIndex).getAsJsonObject();
			JsonElement content = userMsg.get("content");
			// The existing string content is moved into a text part, because OpenAI multi-part
			// content can no longer be a plain string.
			String text = content != null && content.isJsonPrimitive() ? content.getAsString() : "";
			JsonArray parts = new JsonArray();
			JsonObject textPart = new JsonObject();
			textPart.addProperty("type", "text");
			// An empty user text is replaced with a caption, so the text part is never blank.
			textPart.addProperty("text", text.isEmpty() ? "Screenshot from the player's game:" : text);
			parts.add(textPart);
			JsonObject url = new JsonObject();
			// The image is sent as a data URL, for example "data:image/jpeg;base64,...".
			url.addProperty("url", "data:" + image.mimeType() + ";base64," + image.base64());
			JsonObject imagePart = new JsonObject();
			imagePart.addProperty("type", "image_url");
			imagePart.add("image_url", url);
			parts.add(imagePart);
			userMsg.add("content", parts);
		}
		return messages;
	}

	/**
	 * Render the whole diary as one linear text transcript: system instructions, the conversation, and
	 * tool calls/results. Inline image data is dropped from tool results.
	 */
	public static String transcript(Gson gson, List<ConversationMessage> diary, String system) {
		StringBuilder sb = new StringBuilder();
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
						// Calls are listed after the turn's text, whatever order they had in the
						// raw parts.
						for (AssistantCall call : turn.calls()) {
							sb.append("\nmodel called ").append(call.name()).append(" with ").append(gson.toJson(call.args())).append("\n");
						}
					}
					case TOOL -> {
						if (msg.toolResults() == null) continue;
						for (ConversationMessage.ToolResult result : msg.toolResults()) {
							if (result == null) continue;
							// Screenshot bytes are removed from tool results, so the transcript
							// carries no image data.
							sb.append("\ntool ").append(result.name()).append(" result: ").append(payloadText(gson, result.resultPayload())).append("\n");
						}
					}
				}
			}
		}
		return sb.toString().trim();
	}

	private record AssistantCall(String name, JsonObject args) {}
	private record AssistantTurn(String text, List<AssistantCall> calls) {}

	/** Flatten one assistant diary message into its text plus any function calls (covers both the standard and the Gemini raw-parts shape). */
	static AssistantTurn assistantTurn(ConversationMessage msg) {
		List<AssistantCall> calls = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		if (msg.text() != null && !msg.text().isEmpty()) text.append(msg.text());
		if (msg.toolCalls() != null) {
			for (ConversationMessage.ToolCall call : msg.toolCalls()) {
				// Calls without a name are dropped; missing args become an empty object so
				// serializing them gives "{}".
				if (call == null || call.name() == null) continue;
				calls.add(new AssistantCall(call.name(), call.args() == null ? new JsonObject() : call.args()));
			}
		}
		if (msg.rawParts() != null) {
			for (JsonObject part : msg.rawParts()) {
				if (part == null) continue;
				// Skip Gemini thought parts (they carry a thoughtSignature) so they are not replayed into the history.
				if (part.has("thoughtSignature")) continue;
				if (part.has("functionCall") && part.get("functionCall").isJsonObject()) {
					JsonObject fn = part.getAsJsonObject("functionCall");
					if (fn.has("name") && fn.get("name").isJsonPrimitive()) {
						JsonObject args = fn.has("args") && fn.get("args").isJsonObject() ? fn.getAsJsonObject("args") : new JsonObject();
						calls.add(new AssistantCall(fn.get("name").getAsString(), args));
					}
				} else if (part.has("text") && part.get("text").isJsonPrimitive()) {
					// Text parts are joined with single spaces onto any plain text already
					// present.
					if (text.length() > 0) text.append(" ");
					text.append(part.get("text").getAsString());
				}
			}
		}
		// Returns null instead of an empty string when there is no text, so callers test for null.
		return new AssistantTurn(text.length() == 0 ? null : text.toString().trim(), calls);
	}

	private static JsonObject textMessage(String role, String text) {
		JsonObject m = new JsonObject();
		m.addProperty("role", role);
		m.addProperty("content", text == null ? "" : text);
		return m;
	}

	/** Serialize a tool result for text-based providers, dropping the binary image part (the screenshot is re-attached via the vision turn). */
	static String payloadText(Gson gson, JsonObject payload) {
		// A null payload serializes as an empty object, so a tool message always has content.
		if (payload == null) return "{}";
		// Copies the payload before removing the image, so the caller's diary payload keeps its
		// _inlineData.
		JsonObject copy = payload.deepCopy();
		copy.remove("_inlineData");
		return gson.toJson(copy);
	}
}

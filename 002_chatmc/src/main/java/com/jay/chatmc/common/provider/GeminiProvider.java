/*
 * Adapts the provider-neutral AiProvider calls to the Gemini generateContent REST format. It
 * builds the URL with the model and the key as a query parameter, and builds the JSON body from a
 * system prompt, the conversation and the tool declarations. parseResponse reduces the first
 * candidate to joined text plus function calls. buildAssistantFunctionCallMessage and
 * buildFunctionResponseMessage emit messages in the {role,
 * content:{functionCall|functionResponse}} shape. buildContents later recognizes that shape and
 * turns those messages into Gemini turns, which lets a function-call round trip be replayed in the
 * next request.
 */
package com.jay.chatmc.common.provider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GeminiProvider implements AiProvider {

    private static final Gson GSON = new GsonBuilder().create();

    @Override
    public ProviderType getType() {
        return ProviderType.GOOGLE;
    }

    @Override
    public String buildEndpointUrl(String baseUrl, String model, String apiKey) {
        // A null base falls back to the provider's default endpoint. Example: base B, model m and
        // key K give "B/models/m:generateContent?key=K".
        String base = baseUrl != null ? baseUrl : ProviderType.GOOGLE.defaultEndpoint();
        return base + "/models/" + model + ":generateContent?key=" + apiKey;
    }

    @Override
    public Map<String, String> buildHeaders(String apiKey) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public String buildRequestBody(String systemPrompt, List<JsonObject> conversation,
                                   List<JsonObject> tools, String model, boolean forceFunctionCall) {
        JsonObject body = new JsonObject();

        // The system prompt goes into system_instruction, not into contents; a null or blank
        // prompt omits the field.
        if (systemPrompt != null && !systemPrompt.isBlank()) {
            JsonObject systemInstruction = new JsonObject();
            JsonArray parts = new JsonArray();
            JsonObject textPart = new JsonObject();
            textPart.addProperty("text", systemPrompt);
            parts.add(textPart);
            systemInstruction.add("parts", parts);
            body.add("system_instruction", systemInstruction);
        }

        JsonArray contents = buildContents(conversation);
        body.add("contents", contents);

        // All tools share one functionDeclarations wrapper. Deep copies keep the caller's objects
        // from being linked into the body.
        if (tools != null && !tools.isEmpty()) {
            JsonArray toolsArray = new JsonArray();
            JsonObject toolWrapper = new JsonObject();
            JsonArray functionDeclarations = new JsonArray();

            for (JsonObject tool : tools) {
                functionDeclarations.add(tool.deepCopy());
            }

            toolWrapper.add("functionDeclarations", functionDeclarations);
            toolsArray.add(toolWrapper);
            body.add("tools", toolsArray);

            // Only applies when tools are present. Mode ANY requires the model to answer with a
            // function call.
            if (forceFunctionCall) {
                JsonObject toolConfig = new JsonObject();
                JsonObject functionCallingConfig = new JsonObject();
                functionCallingConfig.addProperty("mode", "ANY");
                toolConfig.add("functionCallingConfig", functionCallingConfig);
                body.add("toolConfig", toolConfig);
            }
        }

        // The same temperature and output-token cap are used for every request.
        JsonObject generationConfig = new JsonObject();
        generationConfig.addProperty("temperature", 0.0);
        generationConfig.addProperty("maxOutputTokens", 400);
        body.add("generationConfig", generationConfig);

        return GSON.toJson(body);
    }

    private JsonArray buildContents(List<JsonObject> conversation) {
        JsonArray contents = new JsonArray();

        if (conversation == null) {
            return contents;
        }

        for (JsonObject msg : conversation) {
            if (msg == null) {
                continue;
            }

            // "model", "assistant" and "system" become model turns; any other role, or a missing
            // one, becomes user. For example, a "tool" message is sent as user.
            String role = msg.has("role") ? msg.get("role").getAsString() : "user";
            String apiRole;
            switch (role) {
                case "model", "assistant", "system" -> apiRole = "model";
                default -> apiRole = "user";
            }

            JsonArray turnParts = new JsonArray();

            // An existing parts array is copied as it is and takes precedence over content.
            if (msg.has("parts") && msg.get("parts").isJsonArray()) {
                for (JsonElement element : msg.getAsJsonArray("parts")) {
                    if (element != null) {
                        turnParts.add(element.deepCopy());
                    }
                }
            } else if (msg.has("content")) {
                JsonElement content = msg.get("content");

                if (content.isJsonPrimitive()) {
                    JsonObject textPart = new JsonObject();
                    textPart.addProperty("text", content.getAsString());
                    turnParts.add(textPart);
                } else if (content.isJsonObject()) {
                    JsonObject contentObj = content.getAsJsonObject();

                    // Only the first matching key is used, in the order functionCall,
                    // functionResponse, text.
                    if (contentObj.has("functionCall")) {
                        JsonObject part = new JsonObject();
                        part.add("functionCall", contentObj.get("functionCall").deepCopy());
                        turnParts.add(part);
                    } else if (contentObj.has("functionResponse")) {
                        JsonObject part = new JsonObject();
                        part.add("functionResponse", contentObj.get("functionResponse").deepCopy());
                        turnParts.add(part);
                    } else if (contentObj.has("text")) {
                        JsonObject textPart = new JsonObject();
                        textPart.addProperty("text", contentObj.get("text").getAsString());
                        turnParts.add(textPart);
                    }
                }
            }

            // Messages that give no parts are dropped, for example a content array or an object
            // with none of the three keys.
            if (turnParts.isEmpty()) {
                continue;
            }

            JsonObject turn = new JsonObject();
            turn.addProperty("role", apiRole);
            turn.add("parts", turnParts);
            contents.add(turn);
        }

        return contents;
    }

    @Override
    public AiResponse parseResponse(String rawResponse) {
        // Every failure becomes an AiResponse.error that carries the raw body; the catch-all below
        // also turns unexpected JSON shapes into errors instead of exceptions.
        if (rawResponse == null || rawResponse.isBlank()) {
            return AiResponse.error("Empty response from Gemini", rawResponse);
        }

        try {
            JsonObject root = GSON.fromJson(rawResponse, JsonObject.class);

            if (root.has("error")) {
                JsonObject error = root.getAsJsonObject("error");
                String message = error.has("message") ? error.get("message").getAsString() : "Unknown error";
                return AiResponse.error(message, rawResponse);
            }

            if (!root.has("candidates")) {
                return AiResponse.error("No candidates in response", rawResponse);
            }

            JsonArray candidates = root.getAsJsonArray("candidates");
            if (candidates.isEmpty()) {
                return AiResponse.error("Empty candidates array", rawResponse);
            }

            // Only the first candidate is read; any others are ignored.
            JsonObject firstCandidate = candidates.get(0).getAsJsonObject();
            if (!firstCandidate.has("content")) {
                return AiResponse.error("No content in candidate", rawResponse);
            }

            JsonObject content = firstCandidate.getAsJsonObject("content");
            if (!content.has("parts")) {
                return AiResponse.error("No parts in content", rawResponse);
            }

            JsonArray parts = content.getAsJsonArray("parts");
            StringBuilder textBuilder = new StringBuilder();
            List<AiResponse.FunctionCall> functionCalls = new ArrayList<>();

            for (JsonElement partElement : parts) {
                if (partElement == null || !partElement.isJsonObject()) {
                    continue;
                }

                JsonObject part = partElement.getAsJsonObject();

                // Non-blank text parts are trimmed and joined with single spaces, so parts " Hi "
                // and "there\n" give "Hi there". One part may contribute both text and a function
                // call.
                if (part.has("text")) {
                    String text = part.get("text").getAsString();
                    if (!text.isBlank()) {
                        if (textBuilder.length() > 0) {
                            textBuilder.append(" ");
                        }
                        textBuilder.append(text.trim());
                    }
                }

                if (part.has("functionCall")) {
                    JsonObject functionCall = part.getAsJsonObject("functionCall");
                    // A call without a name is skipped. Missing or non-object args become an empty
                    // object.
                    String name = functionCall.has("name") ? functionCall.get("name").getAsString() : null;
                    JsonObject args = functionCall.has("args") && functionCall.get("args").isJsonObject()
                            ? functionCall.getAsJsonObject("args")
                            : new JsonObject();

                    if (name != null) {
                        functionCalls.add(AiResponse.FunctionCall.of(name, args));
                    }
                }
            }

            // Null rather than "" when no text came back, so a reply with only function calls
            // carries no text.
            String textContent = textBuilder.length() > 0 ? textBuilder.toString() : null;
            return AiResponse.withFunctionCalls(textContent, functionCalls, rawResponse);

        } catch (Exception e) {
            return AiResponse.error("Failed to parse response: " + e.getMessage(), rawResponse);
        }
    }

    /**
     * The role is user, which buildContents keeps as a user turn. A null result is sent as an
     * empty response object.
     */
    @Override
    public JsonObject buildFunctionResponseMessage(String functionName, String callId, JsonObject result) {
        JsonObject response = new JsonObject();
        response.addProperty("name", functionName);
        response.add("response", result != null ? result.deepCopy() : new JsonObject());

        JsonObject content = new JsonObject();
        content.add("functionResponse", response);

        JsonObject msg = new JsonObject();
        msg.addProperty("role", "user");
        msg.add("content", content);

        return msg;
    }

    /**
     * Only the first call is written. With an empty list the content object has no keys, so
     * buildContents later drops the message. The role "assistant" maps to a model turn.
     */
    @Override
    public JsonObject buildAssistantFunctionCallMessage(List<AiResponse.FunctionCall> calls) {
        JsonObject wrappedCall = new JsonObject();

        if (!calls.isEmpty()) {
            AiResponse.FunctionCall first = calls.get(0);
            JsonObject functionCall = new JsonObject();
            functionCall.addProperty("name", first.name());
            functionCall.add("args", first.args() != null ? first.args().deepCopy() : new JsonObject());
            wrappedCall.add("functionCall", functionCall);
        }

        JsonObject msg = new JsonObject();
        msg.addProperty("role", "assistant");
        msg.add("content", wrappedCall);

        return msg;
    }

    /**
     * Tool definitions are expected to already be in declaration format; they are only copied.
     */
    @Override
    public JsonObject convertToolDefinition(JsonObject toolDef) {
        return toolDef.deepCopy();
    }
}

/*
 * Turns a normalized conversation and tool list into a request for Gemini's generateContent call,
 * and turns the reply back into an AiResponse. A caller combines buildEndpointUrl, buildHeaders
 * and buildRequestBody to form the HTTP request, then passes the body it gets back to
 * parseResponse. The two message builders emit normalized messages with a role and a content
 * object; buildContents later turns these into Gemini parts, so each builder's shape must match
 * one of buildContents' branches. The only shared state is the static Gson instance, which both
 * serializes requests and parses responses.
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

/**
 * Direct Gemini API provider implementation.
 * Uses Google's native Gemini API format with system_instruction, contents array, and tools.functionDeclarations.
 *
 * <p>Supports conversation history through content array building,
 * mapping roles as: assistant/model/system -> "model", anything else -> "user".</p>
 */
public final class GeminiProvider implements AiProvider {
    
    private static final Gson GSON = new GsonBuilder().create();
    
    @Override
    public ProviderType getType() {
        return ProviderType.GOOGLE;
    }
    
    @Override
    public String buildEndpointUrl(String baseUrl, String model, String apiKey) {
        // Gemini uses a URL pattern: {baseUrl}/models/{model}:generateContent?key={apiKey}
        String base = baseUrl != null ? baseUrl : ProviderType.GOOGLE.defaultEndpoint();
        // For base B, model M and key K this yields "B/models/M:generateContent?key=K"; a null
        // baseUrl falls back to the GOOGLE default, while a null model or key becomes the text
        // "null".
        return base + "/models/" + model + ":generateContent?key=" + apiKey;
    }
    
    @Override
    public Map<String, String> buildHeaders(String apiKey) {
        // Only Content-Type is set and apiKey is unused here, because buildEndpointUrl puts the
        // key in the query string.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }
    
    @Override
    public String buildRequestBody(String systemPrompt, List<JsonObject> conversation,
                                   List<JsonObject> tools, String model, boolean forceFunctionCall) {
        JsonObject body = new JsonObject();
        
        // Set system_instruction if provided
        if (systemPrompt != null && !systemPrompt.isBlank()) {
            // The prompt becomes a single text part under system_instruction instead of a turn in
            // contents; a null or blank prompt leaves the key out entirely.
            JsonObject systemInstruction = new JsonObject();
            JsonArray parts = new JsonArray();
            JsonObject textPart = new JsonObject();
            textPart.addProperty("text", systemPrompt);
            parts.add(textPart);
            systemInstruction.add("parts", parts);
            body.add("system_instruction", systemInstruction);
        }
        
        // Build contents array from conversation
        JsonArray contents = buildContents(conversation);
        // contents is always present, even as an empty array when the conversation is null or
        // every message was dropped.
        body.add("contents", contents);
        
        // Add tools if provided
        if (tools != null && !tools.isEmpty()) {
            // Every tool goes into one wrapper object's functionDeclarations array; each is
            // deep-copied, so the caller's list is never shared with the request tree.
            JsonArray toolsArray = new JsonArray();
            JsonObject toolWrapper = new JsonObject();
            JsonArray functionDeclarations = new JsonArray();
            
            for (JsonObject tool : tools) {
                // Tool definitions are already in Gemini function declaration format
                // when converted via convertToolDefinition()
                functionDeclarations.add(tool.deepCopy());
            }
            
            toolWrapper.add("functionDeclarations", functionDeclarations);
            toolsArray.add(toolWrapper);
            body.add("tools", toolsArray);
            
            // Add tool_config to force function calling when required
            if (forceFunctionCall) {
                // This is reachable only inside the tools branch, so forceFunctionCall has no
                // effect when no tools are passed.
                JsonObject toolConfig = new JsonObject();
                JsonObject functionCallingConfig = new JsonObject();
                // Gemini's "ANY" mode forces the model to call one of the provided functions
                functionCallingConfig.addProperty("mode", "ANY");
                toolConfig.add("functionCallingConfig", functionCallingConfig);
                body.add("toolConfig", toolConfig);
            }
        }
        
        // Add generation config favoring deterministic outputs
        JsonObject generationConfig = new JsonObject();
        // Every request uses these fixed values: temperature 0 for repeatable output and a cap of
        // 400 output tokens.
        generationConfig.addProperty("temperature", 0.0);
        generationConfig.addProperty("maxOutputTokens", 400);
        body.add("generationConfig", generationConfig);
        
        return GSON.toJson(body);
    }
    
    /**
     * Builds the contents array for Gemini API format.
     * Maps roles: "assistant"/"model" -> "model", "system" -> "model", others -> "user".
     */
    private JsonArray buildContents(List<JsonObject> conversation) {
        JsonArray contents = new JsonArray();
        
        if (conversation == null) {
            return contents;
        }
        
        for (JsonObject msg : conversation) {
            if (msg == null) {
                continue;
            }
            
            // A message with no role counts as user; a role that is not a JSON primitive makes
            // getAsString throw, and buildRequestBody does not catch it.
            String role = msg.has("role") ? msg.get("role").getAsString() : "user";
            
            // Map roles to Gemini format
            // Gemini only accepts "user" and "model" roles
            String apiRole;
            switch (role) {
                // A system message in the history is sent as a model turn, since Gemini accepts
                // only user and model here; for example {"role":"system","content":"hi"} becomes
                // {"role":"model","parts":[{"text":"hi"}]}.
                case "assistant", "system", "model" -> apiRole = "model";
                default -> apiRole = "user";
            }
            
            // Build parts array
            JsonArray turnParts = new JsonArray();
            
            // An existing parts array takes precedence over content, and each element is
            // deep-copied so the caller's message is not shared with the request.
            if (msg.has("parts") && msg.get("parts").isJsonArray()) {
                // Already in Gemini format with parts - deep copy to avoid mutation
                for (JsonElement element : msg.getAsJsonArray("parts")) {
                    if (element != null) {
                        turnParts.add(element.deepCopy());
                    }
                }
            } else if (msg.has("content")) {
                JsonElement content = msg.get("content");
                // Primitive content becomes one text part; a number or boolean is turned into its
                // string form by getAsString.
                if (content.isJsonPrimitive()) {
                    JsonObject textPart = new JsonObject();
                    textPart.addProperty("text", content.getAsString());
                    turnParts.add(textPart);
                } else if (content.isJsonObject()) {
                    JsonObject contentObj = content.getAsJsonObject();
                    // Handle functionCall / functionResponse / text formats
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
            
            // Messages that produced no parts are skipped, so contents may hold fewer turns than
            // the conversation has messages.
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
        if (rawResponse == null || rawResponse.isBlank()) {
            return AiResponse.error("Empty response from Gemini", rawResponse);
        }
        
        try {
            // Malformed JSON, or JSON that is not an object, throws here and ends up in the catch
            // below as an error response.
            JsonObject root = GSON.fromJson(rawResponse, JsonObject.class);
            
            // Check for API error
            if (root.has("error")) {
                JsonObject error = root.getAsJsonObject("error");
                String message = error.has("message") ? error.get("message").getAsString() : "Unknown error";
                return AiResponse.error(message, rawResponse);
            }
            
            // Parse candidates
            if (!root.has("candidates")) {
                return AiResponse.error("No candidates in response", rawResponse);
            }
            
            JsonArray candidates = root.getAsJsonArray("candidates");
            if (candidates.isEmpty()) {
                return AiResponse.error("Empty candidates array", rawResponse);
            }
            
            // Only the first candidate is read; any others are ignored.
            JsonObject firstCandidate = candidates.get(0).getAsJsonObject();
            
            // Parse content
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
            
            // Text and function calls are collected from the same parts list, so one response can
            // carry both.
            for (JsonElement partElement : parts) {
                if (partElement == null || !partElement.isJsonObject()) {
                    continue;
                }
                
                JsonObject part = partElement.getAsJsonObject();
                
                // Handle text parts
                if (part.has("text")) {
                    // Each non-blank text part is trimmed and joined with single spaces; parts "
                    // Hello " and "world" give "Hello world".
                    String text = part.get("text").getAsString();
                    if (!text.isBlank()) {
                        if (!textBuilder.isEmpty()) {
                            textBuilder.append(" ");
                        }
                        textBuilder.append(text.trim());
                    }
                }
                
                // Handle function call parts
                if (part.has("functionCall")) {
                    JsonObject functionCall = part.getAsJsonObject("functionCall");
                    String name = functionCall.has("name") ? functionCall.get("name").getAsString() : null;
                    // A missing or non-object args becomes an empty object, and a call with no
                    // name is dropped; calls are made without an ID because Gemini's reply carries
                    // none.
                    JsonObject args = functionCall.has("args") && functionCall.get("args").isJsonObject()
                            ? functionCall.getAsJsonObject("args")
                            : new JsonObject();
                    
                    if (name != null) {
                        functionCalls.add(AiResponse.FunctionCall.of(name, args));
                    }
                }
            }
            
            // Empty text maps to null so hasTextContent is false; the result can be a non-error
            // response with neither text nor calls.
            String textContent = textBuilder.isEmpty() ? null : textBuilder.toString();
            return AiResponse.withFunctionCalls(textContent, functionCalls, rawResponse);
            
        } catch (Exception e) {
            // Any runtime failure, such as getAsJsonObject on a field of the wrong type, becomes
            // an error response that keeps the raw text.
            return AiResponse.error("Failed to parse response: " + e.getMessage(), rawResponse);
        }
    }
    
    @Override
    public JsonObject buildFunctionResponseMessage(String functionName, String callId, JsonObject result) {
        // Gemini uses functionResponse parts with name and response fields
        JsonObject response = new JsonObject();
        // callId is ignored because Gemini matches a response to its call by name; a null result
        // is sent as an empty object.
        response.addProperty("name", functionName);
        response.add("response", result != null ? result.deepCopy() : new JsonObject());
        
        JsonObject content = new JsonObject();
        content.add("functionResponse", response);
        
        JsonObject msg = new JsonObject();
        // The user role and the functionResponse key inside content match the branches in
        // buildContents that turn this into a user turn holding a functionResponse part.
        msg.addProperty("role", "user");
        msg.add("content", content);
        return msg;
    }
    
    @Override
    public JsonObject buildAssistantFunctionCallMessage(List<AiResponse.FunctionCall> functionCalls) {
        // Gemini uses functionCall parts; only the first call is included
        JsonObject wrappedCall = new JsonObject();
        // Only the first call is kept. An empty list leaves content as {}, which buildContents
        // drops as having no parts; a null list throws.
        if (!functionCalls.isEmpty()) {
            AiResponse.FunctionCall first = functionCalls.get(0);
            JsonObject functionCall = new JsonObject();
            functionCall.addProperty("name", first.name());
            functionCall.add("args", first.args() != null ? first.args().deepCopy() : new JsonObject());
            wrappedCall.add("functionCall", functionCall);
        }

        JsonObject msg = new JsonObject();
        // The role is assistant rather than model; buildContents maps it to model.
        msg.addProperty("role", "assistant");
        msg.add("content", wrappedCall);
        return msg;
    }
    
    @Override
    public JsonObject convertToolDefinition(JsonObject toolDefinition) {
        // Tool definitions are passed through unchanged
        return toolDefinition.deepCopy();
    }
}

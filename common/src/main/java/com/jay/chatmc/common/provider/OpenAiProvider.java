/*
 * Converts between the application's stored conversation messages and the JSON used by
 * OpenAI-style chat-completion hosts, with the exact shape chosen by the ProviderType fixed at
 * construction. A caller builds a request from buildEndpointUrl, buildHeaders and
 * buildRequestBody. It then passes the host's reply text to parseResponse, which yields text and
 * function calls. buildAssistantFunctionCallMessage and buildFunctionResponseMessage produce the
 * follow-up turns for a tool round-trip. Outgoing history and incoming replies go through the same
 * convertToOpenAiMessage, so it accepts internal, OpenAI and Gemini-style shapes alike. The only
 * state is the immutable type and a shared Gson instance.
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
 * Unified provider for OpenAI-compatible APIs.
 * Handles OpenAI, Ollama, LM Studio, and custom endpoints with OpenAI-compatible APIs.
 */
public final class OpenAiProvider implements AiProvider {
    
    /**
     * A single Gson instance serves every call, both for serializing request bodies and for
     * parsing argument strings and replies; Gson instances are thread-safe, so concurrent requests
     * can share it.
     */
    private static final Gson GSON = new GsonBuilder().create();
    
    /**
     * Every host-specific branch below keys off this value: the URL suffix, "functions" versus
     * "tools", whether arguments are sent as a JSON string or an object, and whether tool results
     * are matched by name or by id.
     */
    private final ProviderType type;
    
    /**
     * GOOGLE is rejected with an exception, so no instance ever holds it; every other type is
     * accepted as given.
     */
    public OpenAiProvider(ProviderType type) {
        this.type = type;
        if (type == ProviderType.GOOGLE) {
            throw new IllegalArgumentException("Use GeminiProvider for Google");
        }
    }
    
    // Factory methods for common providers
    public static OpenAiProvider openai() { return new OpenAiProvider(ProviderType.OPENAI); }
    /**
     * Each factory only fixes the type, so none of them can reach the GOOGLE rejection in the
     * constructor.
     */
    public static OpenAiProvider ollama() { return new OpenAiProvider(ProviderType.OLLAMA); }
    public static OpenAiProvider lmStudio() { return new OpenAiProvider(ProviderType.LMSTUDIO); }
    public static OpenAiProvider custom() { return new OpenAiProvider(ProviderType.CUSTOM); }
    
    @Override
    public ProviderType getType() {
        return type;
    }
    
    @Override
    public String buildEndpointUrl(String baseUrl, String model, String apiKey) {
        String base = (baseUrl != null) ? baseUrl : type.defaultEndpoint();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }

        if (type == ProviderType.OLLAMA || type == ProviderType.CUSTOM || type == ProviderType.LMSTUDIO) {
            if (base.contains("/v1/chat/completions") || base.contains("/chat/completions") || base.contains("/api/chat") || base.contains("/api/generate")) {
                return base;
            }

            if (base.contains("/v1")) {
                return base + (base.endsWith("/") ? "" : "/") + "chat/completions";
            }

            if (base.contains("/api")) {
                return base + (base.endsWith("/") ? "" : "/") + "chat";
            }

            return base + (type == ProviderType.OLLAMA || type == ProviderType.LMSTUDIO ? "/v1/chat/completions" : "/chat/completions");
        } else {
            // OPENAI, and any other type, skips path detection and always appends
            // "/chat/completions" to the trimmed base.
            return base + "/chat/completions";
        }
    }
    
    @Override
    public Map<String, String> buildHeaders(String apiKey) {
        // A fresh mutable map is built per call. Authorization is added only for a non-blank key,
        // so keyless local hosts receive just Content-Type.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        
        if (apiKey != null && !apiKey.isBlank()) {
            headers.put("Authorization", "Bearer " + apiKey);
        }
        
        return headers;
    }
    
        @Override
        public String buildRequestBody(String systemPrompt, List<com.google.gson.JsonObject> conversation, List<com.google.gson.JsonObject> tools, String model, boolean forceFunctionCall) {
        // Gson's JsonObject keeps insertion order, so the serialized body reads model, messages,
        // then functions or tools, then any call-forcing key, then the sampling settings.
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        
        JsonArray messages = new JsonArray();
        
        // Add system prompt
        if (systemPrompt != null && !systemPrompt.isBlank()) {
            // The system message is added only when the prompt is non-blank; it then always comes
            // first, ahead of every history entry.
            JsonObject systemMsg = new JsonObject();
            systemMsg.addProperty("role", "system");
            systemMsg.addProperty("content", systemPrompt);
            messages.add(systemMsg);
        }
        
        // Add conversation history
        if (conversation != null) {
            for (JsonObject msg : conversation) {
                // convertToOpenAiMessage returns null only for a null entry, so null items in the
                // history are skipped instead of failing the whole request.
                JsonObject converted = convertToOpenAiMessage(msg);
                if (converted != null) {
                    messages.add(converted);
                }
            }
        }
        
        body.add("messages", messages);
        
        // Add tool definitions: "functions" for OpenAI/custom, "tools" otherwise
        if (tools != null && !tools.isEmpty()) {
            // OPENAI and CUSTOM receive the legacy "functions" array. convertToolDefinition
            // returns bare function objects for these types, which is the shape that array
            // expects.
            if (type == ProviderType.OPENAI || type == ProviderType.CUSTOM) {
                JsonArray functions = new JsonArray();
                for (JsonObject tool : tools) {
                    functions.add(convertToolDefinition(tool));
                }
                body.add("functions", functions);
                if (forceFunctionCall) {
                    // A function is pinned by name only when exactly one named function is
                    // offered. For example, a lone "give_item" tool yields
                    // "function_call":{"name":"give_item"}, while two or more tools fall back to
                    // "auto", which lets the model choose not to call. Without forceFunctionCall,
                    // no function_call key is sent at all.
                    if (functions.size() == 1) {
                        JsonObject only = functions.get(0).getAsJsonObject();
                        String fname = only.has("name") ? only.get("name").getAsString() : null;
                        if (fname != null) {
                            JsonObject fc = new JsonObject();
                            fc.addProperty("name", fname);
                            body.add("function_call", fc);
                        } else {
                            body.addProperty("function_call", "auto");
                        }
                    } else {
                        body.addProperty("function_call", "auto");
                    }
                }
            } else {
                // For every other type the definitions go under "tools"; for OLLAMA and LMSTUDIO,
                // convertToolDefinition wraps each one as {"type":"function","function":{...}}.
                JsonArray toolsArray = new JsonArray();
                for (JsonObject tool : tools) {
                    toolsArray.add(convertToolDefinition(tool));
                }
                body.add("tools", toolsArray);
                // Forcing on this path is applied only for OLLAMA, through tool_choice "required";
                // LMSTUDIO and other types get no choice key even when forceFunctionCall is true.
                if (forceFunctionCall && type == ProviderType.OLLAMA) {
                    body.addProperty("tool_choice", "required");
                }
            }
        }
        
        // Deterministic sampling and a short reply limit
        body.addProperty("temperature", 0.0);
        // Both settings are fixed for every type and are not affected by the method's arguments; a
        // reply longer than 400 tokens is cut short by the host.
        body.addProperty("max_tokens", 400);
        
        return GSON.toJson(body);
    }

    /**
     * Convert a conversation message (internal format) into an OpenAI-compatible message JsonObject.
     */
    private JsonObject convertToOpenAiMessage(JsonObject msg) {
        // Returns null only for a null input; otherwise the result always carries a role. The
        // branches are tried in a fixed order: ready-made tool_calls, then a top-level legacy
        // call, then a top-level function response, then content, then Gemini parts. Each of the
        // first three returns as soon as it matches.
        if (msg == null) return null;

        String role = msg.has("role") ? msg.get("role").getAsString() : "user";
        // Gemini's "model" and "assistant" both map to "assistant". Any other role, including a
        // missing one or "tool", becomes "user"; the branches below then override the role where a
        // call or response is found.
        String openaiRole = switch (role) {
            case "model", "assistant" -> "assistant";
            case "system" -> "system";
            default -> "user";
        };

        JsonObject result = new JsonObject();
        result.addProperty("role", openaiRole);

        // If the incoming message already contains tool_calls, preserve them for the API
        if (msg.has("tool_calls") && msg.get("tool_calls").isJsonArray()) {
            // The stored tool_calls are deep-copied, so later edits to the request cannot alter
            // the caller's history. The role is forced to assistant whatever role was stored.
            result.add("tool_calls", msg.getAsJsonArray("tool_calls").deepCopy());
            result.addProperty("role", "assistant");
            // If content exists, copy it, otherwise ensure empty string for compatibility
            if (msg.has("content") && !msg.get("content").isJsonNull()) {
                JsonElement c = msg.get("content");
                if (c.isJsonPrimitive()) {
                    result.addProperty("content", c.getAsString());
                } else if (c.isJsonObject()) {
                    JsonObject cobj = c.getAsJsonObject();
                    if (cobj.has("text")) result.addProperty("content", cobj.get("text").getAsString());
                    else result.addProperty("content", cobj.toString());
                }
            } else {
                result.addProperty("content", "");
            }
            return result;
        }

        // Handle legacy function_call/functionCall stored in the message (defensive fallback)
        if (msg.has("function_call") || msg.has("functionCall")) {
            // This branch proceeds only when the call value is a JSON object; any other value
            // leaves fc null, and the message falls through to the response and content checks
            // below.
            JsonObject fc = null;
            if (msg.has("function_call") && msg.get("function_call").isJsonObject()) fc = msg.getAsJsonObject("function_call");
            else if (msg.has("functionCall") && msg.get("functionCall").isJsonObject()) fc = msg.getAsJsonObject("functionCall");
            if (fc != null) {
                String name = fc.has("name") ? fc.get("name").getAsString() : "";
                JsonObject args = new JsonObject();
                // Arguments may be an object, used directly, or a string holding JSON. An
                // unparsable string, the string "null", or missing arguments all end up as an
                // empty object.
                if (fc.has("arguments")) {
                    JsonElement raw = fc.get("arguments");
                    if (raw.isJsonObject()) args = raw.getAsJsonObject();
                    else {
                        try { args = GSON.fromJson(raw.getAsString(), JsonObject.class); if (args == null) args = new JsonObject(); } catch (Exception ignored) { args = new JsonObject(); }
                    }
                }
                // LM Studio, OpenAI and custom hosts get a function_call object; other providers get tool_calls only
                if (type == ProviderType.LMSTUDIO || type == ProviderType.OPENAI || type == ProviderType.CUSTOM) {
                    JsonObject fcOut = new JsonObject();
                    fcOut.addProperty("name", name);
                    // OPENAI and CUSTOM expect legacy arguments as a JSON-encoded string, e.g.
                    // "{\"count\":2}", whereas LM Studio gets the object itself. The tool_calls
                    // copy below always carries an object.
                    if (type == ProviderType.OPENAI || type == ProviderType.CUSTOM) fcOut.addProperty("arguments", args.toString());
                    else fcOut.add("arguments", args.deepCopy());
                    result.add("function_call", fcOut);
                    // Also add tool_calls for compatibility
                    JsonArray toolCalls = new JsonArray();
                    JsonObject toolCall = new JsonObject();
                    // A named call gets the id "call_" plus its name, e.g. "call_give_item", which
                    // equals the tool_call_id later built for that function's response, so the
                    // pair matches by name. A blank name falls back to a nanoTime-based id.
                    toolCall.addProperty("id", "call_" + (name != null && !name.isBlank() ? name : System.nanoTime()));
                    toolCall.addProperty("type", "function");
                    JsonObject function = new JsonObject();
                    function.addProperty("name", name);
                    function.add("arguments", args.deepCopy());
                    toolCall.add("function", function);
                    toolCalls.add(toolCall);
                    result.add("tool_calls", toolCalls);
                } else {
                    // Ollama: wrap as tool_calls
                    JsonArray toolCalls = new JsonArray();
                    JsonObject toolCall = new JsonObject();
                    // Ollama ids are always time-based; Ollama pairs a result with its call
                    // through tool_name instead, so the id is never matched here.
                    toolCall.addProperty("id", "call_" + System.nanoTime());
                    toolCall.addProperty("type", "function");
                    JsonObject function = new JsonObject();
                    function.addProperty("name", name);
                    function.add("arguments", args.deepCopy());
                    toolCall.add("function", function);
                    toolCalls.add(toolCall);
                    result.add("tool_calls", toolCalls);
                }
                // Content is emptied and the role set to assistant after the call is built,
                // whatever content or role the stored message had.
                result.addProperty("content", "");
                result.addProperty("role", "assistant");
                return result;
            }
        }

        // Handle function response messages coming from conversation items (functionResponse / function_response)
        if (msg.has("functionResponse") || msg.has("function_response")) {
            // functionResponse takes precedence when both spellings exist. The value must be a
            // JSON object; any other value makes getAsJsonObject throw, and that exception reaches
            // the caller.
            JsonObject fr = msg.has("functionResponse") ? msg.getAsJsonObject("functionResponse") : msg.getAsJsonObject("function_response");
            String name = fr.has("name") ? fr.get("name").getAsString() : "";
            JsonElement responseElement = fr.has("response") ? fr.get("response") : new JsonObject();

            result.addProperty("role", "tool");
            // OLLAMA identifies the result by tool_name. Other types use tool_call_id "call_" plus
            // the name, matching the id produced for a named call; a missing name gives just
            // "call_".
            if (type == ProviderType.OLLAMA) {
                result.addProperty("tool_name", name);
            } else {
                result.addProperty("tool_call_id", "call_" + name);
            }
            // A primitive response is sent as its raw string, e.g. ok. Objects and arrays are
            // serialized, so {"given":true} becomes the string "{\"given\":true}". A missing
            // response is sent as "{}".
            if (responseElement.isJsonPrimitive()) {
                result.addProperty("content", responseElement.getAsString());
            } else {
                result.addProperty("content", GSON.toJson(responseElement));
            }
            return result;
        }

        // This branch runs only when none of the top-level call or response keys matched. Object
        // content is unpacked by the same rules as those keys, except that nested function calls
        // read their arguments from "args" rather than "arguments".
        if (msg.has("content")) {
            JsonElement content = msg.get("content");
            if (content.isJsonPrimitive()) {
                result.addProperty("content", content.getAsString());
            } else if (content.isJsonObject()) {
                JsonObject contentObj = content.getAsJsonObject();
                if (contentObj.has("tool_calls") && contentObj.get("tool_calls").isJsonArray()) {
                    // As in the top-level case, nested tool_calls are deep-copied and force the
                    // assistant role; the text field, if any, becomes the content.
                    result.add("tool_calls", contentObj.getAsJsonArray("tool_calls").deepCopy());
                    result.addProperty("role", "assistant");
                    if (contentObj.has("text")) {
                        result.addProperty("content", contentObj.get("text").getAsString());
                    } else {
                        result.addProperty("content", "");
                    }
                } else if (contentObj.has("functionCall") || contentObj.has("function_call")) {
                    JsonObject functionCall = contentObj.has("functionCall")
                            ? contentObj.getAsJsonObject("functionCall")
                            : contentObj.getAsJsonObject("function_call");

                    String name = functionCall.has("name") ? functionCall.get("name").getAsString() : "";
                    JsonObject args = new JsonObject();
                    // Only "args" is read here, the Gemini field name; a nested call that stores
                    // "arguments" instead is sent with an empty argument object.
                    if (functionCall.has("args")) {
                        JsonElement rawArgs = functionCall.get("args");
                        if (rawArgs.isJsonObject()) {
                            args = rawArgs.getAsJsonObject();
                        } else {
                            try {
                                args = GSON.fromJson(rawArgs.getAsString(), JsonObject.class);
                                if (args == null) args = new JsonObject();
                            } catch (Exception e) {
                                args = new JsonObject();
                            }
                        }
                    }

                    // This uses the same per-type split as the top-level legacy call: a
                    // string-encoded function_call for OPENAI and CUSTOM, an object for LMSTUDIO,
                    // plus a tool_calls copy whose id is built from the name.
                    if (type == ProviderType.OPENAI || type == ProviderType.LMSTUDIO || type == ProviderType.CUSTOM) {
                        JsonObject fcOut = new JsonObject();
                        fcOut.addProperty("name", name);
                        if (type == ProviderType.OPENAI || type == ProviderType.CUSTOM) fcOut.addProperty("arguments", args.toString());
                        else fcOut.add("arguments", args.deepCopy());
                        result.add("function_call", fcOut);
                        // also add tool_calls wrapper for compatibility
                        JsonArray toolCalls = new JsonArray();
                        JsonObject toolCall = new JsonObject();
                        toolCall.addProperty("id", "call_" + (name != null && !name.isBlank() ? name : System.nanoTime()));
                        toolCall.addProperty("type", "function");
                        JsonObject function = new JsonObject();
                        function.addProperty("name", name);
                        function.add("arguments", args.deepCopy());
                        toolCall.add("function", function);
                        toolCalls.add(toolCall);
                        result.add("tool_calls", toolCalls);
                        result.addProperty("content", "");
                        result.addProperty("role", "assistant");
                    } else {
                        JsonArray toolCalls = new JsonArray();
                        JsonObject toolCall = new JsonObject();
                        // Ollama and any other type get only tool_calls, with a time-based id.
                        toolCall.addProperty("id", "call_" + System.nanoTime());
                        toolCall.addProperty("type", "function");

                        JsonObject function = new JsonObject();
                        function.addProperty("name", name);
                        function.add("arguments", args.deepCopy());
                        toolCall.add("function", function);

                        toolCalls.add(toolCall);
                        result.add("tool_calls", toolCalls);
                        result.addProperty("content", "");
                        result.addProperty("role", "assistant");
                    }
                } else if (contentObj.has("functionResponse") || contentObj.has("function_response")) {
                    JsonObject functionResponse = contentObj.has("functionResponse")
                            ? contentObj.getAsJsonObject("functionResponse")
                            : contentObj.getAsJsonObject("function_response");
                    String name = functionResponse.has("name") ? functionResponse.get("name").getAsString() : "";
                    JsonElement response = functionResponse.has("response") ? functionResponse.get("response") : new JsonObject();

                    // This follows the same rules as a top-level function response, including the
                    // tool_name versus tool_call_id choice and string-or-JSON content.
                    result.addProperty("role", "tool");
                    if (type == ProviderType.OLLAMA) {
                        result.addProperty("tool_name", name);
                    } else {
                        result.addProperty("tool_call_id", "call_" + name);
                    }
                    if (response.isJsonPrimitive()) {
                        result.addProperty("content", response.getAsString());
                    } else {
                        result.addProperty("content", GSON.toJson(response));
                    }
                } else if (contentObj.has("text")) {
                    result.addProperty("content", contentObj.get("text").getAsString());
                } else {
                    // An object with no recognized key is kept as its JSON text, so no content is
                    // dropped silently.
                    result.addProperty("content", contentObj.toString());
                }
            }
        } else if (msg.has("parts") && msg.get("parts").isJsonArray()) {
            // Gemini-style parts: map text to content and functionCall parts to tool_calls
            StringBuilder textBuilder = new StringBuilder();
            // This path is reached only when the message has no "content" key. Texts from all
            // parts are joined with no separator, e.g. "Hi " and "there" give "Hi there", and
            // non-object parts are skipped.
            JsonArray toolCalls = new JsonArray();
            for (JsonElement partEl : msg.getAsJsonArray("parts")) {
                if (!partEl.isJsonObject()) continue;
                JsonObject part = partEl.getAsJsonObject();
                if (part.has("text")) {
                    textBuilder.append(part.get("text").getAsString());
                }
                if (part.has("functionCall") || part.has("function_call")) {
                    JsonObject functionCall = part.has("functionCall") ? part.getAsJsonObject("functionCall") : part.getAsJsonObject("function_call");
                    String name = functionCall.has("name") ? functionCall.get("name").getAsString() : "";
                    JsonObject args = new JsonObject();
                    if (functionCall.has("args")) {
                        JsonElement rawArgs = functionCall.get("args");
                        if (rawArgs.isJsonObject()) args = rawArgs.getAsJsonObject();
                        else {
                            // Unparsable or null-valued args become an empty object, so a
                            // malformed part still yields a call.
                            try { args = GSON.fromJson(rawArgs.getAsString(), JsonObject.class); if (args == null) args = new JsonObject(); } catch (Exception ignored) { args = new JsonObject(); }
                        }
                    }
                    JsonObject toolCall = new JsonObject();
                    // These ids are time-based rather than "call_" plus the name, unlike the ids
                    // used for named calls on other paths.
                    toolCall.addProperty("id", "call_" + System.nanoTime());
                    toolCall.addProperty("type", "function");
                    JsonObject function = new JsonObject();
                    function.addProperty("name", name);
                    function.add("arguments", args.deepCopy());
                    toolCall.add("function", function);
                    toolCalls.add(toolCall);
                }
            }
            // Content is always set on this path, possibly as "". The role changes to assistant
            // only when at least one call was found, so a Gemini "user" message with plain text
            // stays a user message.
            result.addProperty("content", textBuilder.toString());
            if (!toolCalls.isEmpty()) {
                result.add("tool_calls", toolCalls);
                result.addProperty("role", "assistant");
            }
        }

        // A message with neither "content" nor "parts", and none of the call keys, comes back
        // carrying only its role.
        return result;
    }
    
    @Override
    public AiResponse parseResponse(String rawResponse) {
        if (rawResponse == null || rawResponse.isBlank()) {
            // Null or blank input is reported before any parsing is attempted.
            return AiResponse.error("Empty response from provider", rawResponse);
        }
        
        // Parsing errors and wrong element types anywhere in this block, including inside the
        // shared converter, are caught at the end and returned as an error response carrying the
        // raw text.
        try {
            JsonObject root = GSON.fromJson(rawResponse, JsonObject.class);
            
            if (root.has("error")) {
                JsonObject error = root.getAsJsonObject("error");
                // The host's own error message is passed through; "Unknown error" is used when the
                // error object has none.
                String message = error.has("message") ? error.get("message").getAsString() : "Unknown error";
                return AiResponse.error(message, rawResponse);
            }

            // Normalize provider-specific shapes to OpenAI-style `message`
            JsonObject message = null;
            // Three reply shapes are recognized, tried in order. A "choices" array is read only at
            // its first entry. Otherwise a top-level "message" object is used, or else a bare
            // "response" value.
            if (root.has("choices") && root.get("choices").isJsonArray()) {
                JsonArray choices = root.getAsJsonArray("choices");
                if (choices.isEmpty()) {
                    return AiResponse.error("Empty choices array", rawResponse);
                }
                JsonObject firstChoice = choices.get(0).getAsJsonObject();
                if (!firstChoice.has("message")) {
                    return AiResponse.error("No message in choice", rawResponse);
                }
                message = firstChoice.getAsJsonObject("message");
            } else if (root.has("message") && root.get("message").isJsonObject()) {
                message = root.getAsJsonObject("message");
            } else if (root.has("response")) {
                // Convert minimal response shapes into a message object
                JsonObject msgObj = new JsonObject();
                msgObj.addProperty("role", "assistant");
                // A non-primitive "response" value is kept as JSON text so that it still becomes
                // readable content.
                msgObj.addProperty("content", root.get("response").isJsonPrimitive() ? root.get("response").getAsString() : root.get("response").toString());
                message = msgObj;
            } else {
                return AiResponse.error("Unsupported provider response format", rawResponse);
            }

            // Use helper to convert provider-shaped message into an OpenAI-style message JsonObject
            JsonObject normalized = convertToOpenAiMessage(message);

            String textContent = null;
            // Blank text is turned into null, so a reply that only calls tools reports no text
            // rather than "".
            if (normalized.has("content") && !normalized.get("content").isJsonNull()) {
                JsonElement contentEl = normalized.get("content");
                if (contentEl.isJsonPrimitive()) {
                    textContent = contentEl.getAsString();
                    if (textContent.isBlank()) textContent = null;
                } else if (contentEl.isJsonObject()) {
                    JsonObject contentObj = contentEl.getAsJsonObject();
                    if (contentObj.has("text")) {
                        textContent = contentObj.get("text").getAsString();
                        if (textContent.isBlank()) textContent = null;
                    } else {
                        textContent = contentObj.toString();
                    }
                }
            }

            List<AiResponse.FunctionCall> functionCalls = new ArrayList<>();
            // Legacy function_call handling (support both OpenAI older and Gemini-style names)
            if (normalized.has("function_call") || normalized.has("functionCall")) {
                // Legacy function calls are collected first, then tool_calls entries in array
                // order, into one list.
                JsonObject fc = normalized.has("function_call") ? normalized.getAsJsonObject("function_call") : normalized.getAsJsonObject("functionCall");
                String name = fc.has("name") ? fc.get("name").getAsString() : null;
                JsonObject args = new JsonObject();
                if (fc.has("arguments")) {
                    // String arguments are parsed as JSON; a parse failure falls back to an empty
                    // object rather than failing the whole reply.
                    try {
                        // Arguments can be a JSON object or a string that contains JSON
                        JsonElement raw = fc.get("arguments");
                        if (raw.isJsonObject()) {
                            args = raw.getAsJsonObject();
                        } else {
                            args = GSON.fromJson(raw.getAsString(), JsonObject.class);
                        }
                    } catch (Exception e) {
                        args = new JsonObject();
                    }
                }
                // A call without a name is dropped instead of being reported.
                if (name != null) functionCalls.add(AiResponse.FunctionCall.of(name, args));
            }

            // tool_calls handling (OpenAI/Ollama style)
            if (normalized.has("tool_calls") && normalized.get("tool_calls").isJsonArray()) {
                JsonArray toolCalls = normalized.getAsJsonArray("tool_calls");
                for (JsonElement toolCallEl : toolCalls) {
                    if (!toolCallEl.isJsonObject()) continue;
                    JsonObject toolCall = toolCallEl.getAsJsonObject();
                    String id = null;
                    // The id comes from "id", else from "index", e.g. {"index":0} gives "index_0",
                    // else it stays null. Ids copied through the converter keep the host's
                    // original values.
                    if (toolCall.has("id")) id = toolCall.get("id").getAsString();
                    else if (toolCall.has("index")) id = "index_" + toolCall.get("index").getAsInt();

                    // tool_calls contain a nested 'function' object (name + arguments)
                    if (toolCall.has("function")) {
                        JsonObject function = toolCall.getAsJsonObject("function");
                        String name = function.has("name") ? function.get("name").getAsString() : null;
                        JsonObject args = new JsonObject();
                        if (function.has("arguments")) {
                            try {
                                // arguments may be a JSON string or object
                                JsonElement raw = function.get("arguments");
                                if (raw.isJsonObject()) {
                                    args = raw.getAsJsonObject();
                                } else {
                                    // If this parse throws, args keeps the empty object it was
                                    // initialized with.
                                    args = GSON.fromJson(raw.getAsString(), JsonObject.class);
                                }
                            } catch (Exception ignored) {
                                // malformed -> empty args
                            }
                        }
                        // Entries lacking a "function" object or a name are skipped, so the list
                        // holds only usable calls.
                        if (name != null) functionCalls.add(AiResponse.FunctionCall.withId(id, name, args));
                    }
                }
            }

            // Text and function calls can both be present; either may be empty.
            return AiResponse.withFunctionCalls(textContent, functionCalls, rawResponse);
            
        } catch (Exception e) {
            return AiResponse.error("Failed to parse response: " + e.getMessage(), rawResponse);
        }
    }
    
    /**
     * Build a function response message for multi-turn conversation.
     */
    @Override
    public JsonObject buildFunctionResponseMessage(String functionName, String callId, JsonObject result) {
        JsonObject msg = new JsonObject();
        // Builds the tool-result turn that answers a call. OLLAMA is keyed by function name. Other
        // types use the given call id, falling back to "call_" plus the name, which is the id this
        // class assigns to named calls that have none.
        msg.addProperty("role", "tool");
        
        if (type == ProviderType.OLLAMA) {
            msg.addProperty("tool_name", functionName);
        } else {
            msg.addProperty("tool_call_id", callId != null ? callId : "call_" + functionName);
        }
        
        // The result is serialized to a JSON string; a null result is sent as "{}".
        msg.addProperty("content", result != null ? GSON.toJson(result) : "{}");
        return msg;
    }
    
    @Override
    public JsonObject buildAssistantFunctionCallMessage(List<AiResponse.FunctionCall> calls) {
        JsonObject msg = new JsonObject();
        msg.addProperty("role", "assistant");
        // Content is always an empty string, never omitted. With null or empty calls, the message
        // holds only the role and that empty content.
        msg.addProperty("content", "");

        if (calls != null && !calls.isEmpty()) {
            // A single call for OpenAI, LM Studio and custom hosts also gets a function_call object
            if (calls.size() == 1 && (type == ProviderType.OPENAI || type == ProviderType.LMSTUDIO || type == ProviderType.CUSTOM)) {
                AiResponse.FunctionCall call = calls.get(0);
                JsonObject fc = new JsonObject();
                fc.addProperty("name", call.name());
                if (call.args() != null) {
                    // As in the converter, OPENAI and CUSTOM get arguments as a JSON string and LM
                    // Studio gets an object; null args become "{}" or an empty object.
                    if (type == ProviderType.OPENAI || type == ProviderType.CUSTOM) {
                        fc.addProperty("arguments", call.args().toString());
                    } else {
                        fc.add("arguments", call.args().deepCopy());
                    }
                } else {
                    if (type == ProviderType.OPENAI || type == ProviderType.CUSTOM) {
                        fc.addProperty("arguments", "{}");
                    } else {
                        fc.add("arguments", new JsonObject());
                    }
                }
                msg.add("function_call", fc);

                // Also include tool_calls for compatibility with hosts that expect tool_calls
                JsonArray toolCalls = new JsonArray();
                JsonObject toolCall = new JsonObject();
                // A call without an id gets "call_" plus its name, which is the same fallback used
                // by buildFunctionResponseMessage, so the two turns pair up.
                toolCall.addProperty("id", call.id() != null ? call.id() : "call_" + call.name());
                toolCall.addProperty("index", 0);
                toolCall.addProperty("type", "function");

                JsonObject function = new JsonObject();
                function.addProperty("name", call.name());
                if (call.args() != null) {
                    function.add("arguments", call.args().deepCopy());
                } else {
                    function.add("arguments", new JsonObject());
                }
                toolCall.add("function", function);
                toolCalls.add(toolCall);

                msg.add("tool_calls", toolCalls);
            } else {
                // Default behavior: provide tool_calls array (OpenAI multi-call or Ollama)
                JsonArray toolCalls = new JsonArray();
                // Indexes run from 0 in list order. Calls without ids fall back to name-based ids,
                // so two calls to the same function, e.g. two "give_item" calls, get the same
                // "call_give_item" id.
                int idx = 0;
                for (AiResponse.FunctionCall call : calls) {
                    JsonObject toolCall = new JsonObject();
                    toolCall.addProperty("id", call.id() != null ? call.id() : "call_" + call.name());
                    toolCall.addProperty("index", idx++);
                    toolCall.addProperty("type", "function");

                    JsonObject function = new JsonObject();
                    function.addProperty("name", call.name());
                    if (call.args() != null) {
                        // Arguments in tool_calls are always objects here, even for OPENAI, unlike
                        // the string form used in the legacy function_call.
                        function.add("arguments", call.args().deepCopy());
                    } else {
                        function.add("arguments", new JsonObject());
                    }
                    toolCall.add("function", function);

                    toolCalls.add(toolCall);
                }

                msg.add("tool_calls", toolCalls);
            }
        }

        return msg;
    }

    @Override
    public JsonObject convertToolDefinition(JsonObject toolDef) {
        // Only name, description and parameters are copied, and parameters are deep-copied so the
        // caller's definition cannot be changed through the request. Other keys are dropped, and
        // missing keys are simply absent.
        JsonObject function = new JsonObject();
        if (toolDef.has("name")) function.addProperty("name", toolDef.get("name").getAsString());
        if (toolDef.has("description")) function.addProperty("description", toolDef.get("description").getAsString());
        if (toolDef.has("parameters")) function.add("parameters", toolDef.get("parameters").deepCopy());
        
        // OLLAMA and LMSTUDIO need the {"type":"function","function":{...}} wrapper; every other
        // type receives the bare function object.
        if (type == ProviderType.OLLAMA || type == ProviderType.LMSTUDIO) {
            JsonObject result = new JsonObject();
            result.addProperty("type", "function");
            result.add("function", function);
            return result;
        }
        return function;
    }
}

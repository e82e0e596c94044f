// Stand-in for the AI proxy service Nexa talks to (chat, action previews, reflection, tool schemas,
// version, feedback) and for the BYOK providers (Gemini generateContent, OpenAI-compatible
// chat/completions). A plain local HTTP server; every answer is computed from the request.
package standin.ai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jay.chatmc.common.ai.byok.ByokToolSchemas;
import com.jay.chatmc.common.core.PlatformCommandContext;
import com.jay.chatmc.common.tool.ToolDefinition;
import com.jay.chatmc.common.tool.ToolRegistry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AiProxyServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** A context allowed every tool: ToolRegistry.toolsForContext asks it only hasCommandPrivileges. */
    private static final PlatformCommandContext EVERY_TOOL = (PlatformCommandContext) Proxy.newProxyInstance(
            AiProxyServer.class.getClassLoader(), new Class<?>[]{PlatformCommandContext.class}, (p, m, a) -> true);

    private final HttpServer server;
    private final String latestVersion;
    private final ToolRegistry registry = new ToolRegistry();
    private final List<String> feedback = new CopyOnWriteArrayList<>();

    private AiProxyServer(HttpServer server, String latestVersion) {
        this.server = server;
        this.latestVersion = latestVersion;
    }

    /** Starts the server on localhost; port 0 takes any free port. */
    public static AiProxyServer start(int port, String latestVersion) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            AiProxyServer proxy = new AiProxyServer(http, latestVersion);
            http.createContext("/", proxy::handle);
            http.start();
            return proxy;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Bodies received on /feedback, oldest first. */
    public List<String> feedback() {
        return List.copyOf(feedback);
    }

    /** Settings: -Dport=8765 -DlatestVersion=9.9.9, or the same two as arguments. */
    public static void main(String[] args) {
        int port = Integer.parseInt(System.getProperty("port", args.length > 0 ? args[0] : "8765"));
        String version = System.getProperty("latestVersion", args.length > 1 ? args[1] : "1.0.0");
        System.out.println("AI service stand-in listening at " + start(port, version).baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JsonObject reply;
        try {
            if (path.endsWith(":generateContent")) {
                // As with the Gemini API, the key may come in the x-goog-api-key header or the key
                // query parameter; unlike the real service, any non-blank key is accepted here.
                String key = exchange.getRequestHeaders().getFirst("x-goog-api-key");
                // GeminiProvider writes "?key=null" when no key is set.
                if (blank(key)) key = queryValue(exchange.getRequestURI().getQuery(), "key");
                if ("null".equals(key)) key = null;
                status = blank(key) ? 401 : 200;
                reply = blank(key) ? geminiRefusal() : gemini(JsonParser.parseString(body).getAsJsonObject());
            } else if (path.endsWith("/chat/completions")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // Under /local/ it answers keyless, as a local Ollama or LM Studio server does.
                boolean keyed = path.startsWith("/local/") || auth != null && auth.startsWith("Bearer ") && !blank(auth.substring(7));
                status = keyed ? 200 : 401;
                reply = keyed ? openAi(JsonParser.parseString(body).getAsJsonObject()) : openAiRefusal();
            } else {
                reply = switch (path) {
                    case "/v6/chat" -> chat(JsonParser.parseString(body).getAsJsonObject());
                    case "/v6/preview" -> preview(JsonParser.parseString(body).getAsJsonObject());
                    case "/v6/reflect" -> reflect(JsonParser.parseString(body).getAsJsonObject());
                    case "/v6/tools" -> tools();
                    case "/version" -> field("latestVersion", latestVersion);
                    case "/feedback" -> {
                        System.out.println("Feedback received: " + body);
                        feedback.add(body);
                        yield field("status", "ok");
                    }
                    default -> null;
                };
                if (reply == null) {
                    status = 404;
                    reply = proxyError("ENDPOINT_NOT_FOUND", "No endpoint " + path);
                }
            }
        } catch (RuntimeException e) {
            // Bodies that are not the JSON shape an endpoint reads.
            status = 400;
            reply = proxyError("INVALID_JSON", String.valueOf(e.getMessage()));
        }
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** /v6/chat: answers the newest history entry, in the candidates shape AgentOrchestrator reads. */
    private JsonObject chat(JsonObject req) {
        JsonArray history = arr(req, "history");
        JsonObject last = history.isEmpty() ? new JsonObject() : history.get(history.size() - 1).getAsJsonObject();
        // NexaService stores {role, content:"text"}, {role, content:{functionCall|functionResponse}} or {role, parts:[..]}.
        JsonArray parts = arr(last, "parts");
        if (last.has("content")) {
            JsonElement content = last.get("content");
            parts.add(content.isJsonObject() ? content : textPart(content.getAsString()));
        }
        List<String> tools = new ArrayList<>();
        arr(req, "tools").forEach(t -> tools.add(t.getAsString()));
        return candidates(answer(parts, tools, obj(req, "telemetry")));
    }

    /** Gemini generateContent: the newest turn of contents, tools from functionDeclarations. */
    private JsonObject gemini(JsonObject req) {
        JsonArray contents = arr(req, "contents");
        // Only the newest turn is read; earlier contents, system instructions and generation
        // settings are ignored, so unlike a real model the reply never depends on conversation
        // history.
        JsonArray parts = contents.isEmpty() ? new JsonArray() : arr(contents.get(contents.size() - 1).getAsJsonObject(), "parts");
        List<String> tools = new ArrayList<>();
        for (JsonElement t : arr(req, "tools")) {
            arr(t.getAsJsonObject(), "functionDeclarations").forEach(d -> tools.add(str(d.getAsJsonObject(), "name")));
        }
        JsonObject reply = candidates(answer(parts, tools, new JsonObject()));
        reply.getAsJsonArray("candidates").get(0).getAsJsonObject().addProperty("finishReason", "STOP");
        return reply;
    }

    /** OpenAI-compatible chat/completions: the newest message, tools from functions or tools. */
    private JsonObject openAi(JsonObject req) {
        JsonArray messages = arr(req, "messages");
        JsonObject last = messages.isEmpty() ? new JsonObject() : messages.get(messages.size() - 1).getAsJsonObject();
        String content = str(last, "content");
        JsonArray parts = new JsonArray();
        if ("tool".equals(str(last, "role"))) {
            JsonObject result = new JsonObject();
            // Tool call ids here are "call_" plus the tool name, so the name can be recovered from
            // the id. OpenAI issues unique ids instead, while here two calls to one tool share an
            // id.
            String name = blank(str(last, "tool_name")) ? str(last, "tool_call_id").replaceFirst("^call_", "") : str(last, "tool_name");
            result.addProperty("name", name);
            result.add("response", content.startsWith("{") ? JsonParser.parseString(content) : field("message", content));
            JsonObject part = new JsonObject();
            part.add("functionResponse", result);
            parts.add(part);
        } else {
            parts.add(textPart(content));
        }
        List<String> tools = new ArrayList<>();
        arr(req, "functions").forEach(f -> tools.add(str(f.getAsJsonObject(), "name")));
        arr(req, "tools").forEach(t -> tools.add(str(obj(t.getAsJsonObject(), "function"), "name")));

        JsonObject part = answer(parts, tools, new JsonObject());
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", str(part, "text"));
        if (part.has("functionCall")) {
            JsonObject call = part.getAsJsonObject("functionCall");
            JsonObject function = new JsonObject();
            function.addProperty("name", str(call, "name"));
            function.addProperty("arguments", call.get("args").toString());
            JsonObject toolCall = new JsonObject();
            toolCall.addProperty("id", "call_" + str(call, "name"));
            toolCall.addProperty("type", "function");
            toolCall.add("function", function);
            JsonArray toolCalls = new JsonArray();
            toolCalls.add(toolCall);
            message.add("tool_calls", toolCalls);
        }
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", part.has("functionCall") ? "tool_calls" : "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject reply = new JsonObject();
        // The reply has no id, model, created or usage fields, which OpenAI chat.completion
        // objects include.
        reply.addProperty("object", "chat.completion");
        reply.add("choices", choices);
        return reply;
    }

    /**
     * One model turn as a Gemini-style part: a tool result is reported; a message with a word that
     * names an offered tool calls it with the message's key=value pairs; anything else is echoed
     * with the telemetry.
     */
    private static JsonObject answer(JsonArray parts, List<String> tools, JsonObject telemetry) {
        String said = "";
        for (JsonElement element : parts) {
            JsonObject part = element.getAsJsonObject();
            if (part.has("functionResponse")) {
                JsonObject result = part.getAsJsonObject("functionResponse");
                JsonObject response = obj(result, "response");
                String status = blank(str(response, "status")) ? "no status" : str(response, "status");
                String message = str(response, "message");
                // The rest of the response (entities, locations, rules, ...) follows as compact JSON.
                JsonObject rest = response.deepCopy();
                rest.remove("status");
                rest.remove("message");
                String detail = (message + (rest.size() == 0 ? "" : " " + GSON.toJson(rest))).trim();
                return textPart(str(result, "name") + " returned " + status + (detail.isEmpty() ? "." : ": " + detail));
            }
            if (part.has("text")) said = str(part, "text");
        }
        String tool = null;
        JsonObject args = new JsonObject();
        for (String word : said.trim().split("\\s+")) {
            int eq = word.indexOf('=');
            if (eq > 0) {
                args.add(word.substring(0, eq), value(word.substring(eq + 1)));
            } else if (tool == null) {
                tool = tools.stream().filter(word::equalsIgnoreCase).findFirst().orElse(null);
            }
        }
        if (tool != null) {
            JsonObject call = new JsonObject();
            call.addProperty("name", tool);
            call.add("args", args);
            JsonObject part = new JsonObject();
            part.add("functionCall", call);
            return part;
        }
        StringBuilder text = new StringBuilder("You said \"" + said.trim() + "\".");
        String where = (telemetry.has("position") ? " at " + str(telemetry, "position") : "")
                + (telemetry.has("dimension") ? " in " + str(telemetry, "dimension") : "");
        if (!where.isEmpty()) text.append(" You are").append(where).append('.');
        for (Map.Entry<String, JsonElement> entry : telemetry.entrySet()) {
            if (!List.of("position", "dimension").contains(entry.getKey())) {
                text.append(' ').append(entry.getKey()).append(": ").append(str(telemetry, entry.getKey())).append('.');
            }
        }
        return textPart(text.toString());
    }

    /** /v6/preview: title from the tool name, summary from description and arguments. */
    private JsonObject preview(JsonObject req) {
        String tool = str(req, "toolName");
        String title = tool.replaceAll("([A-Z])", " $1").toLowerCase();
        String description = blank(str(req, "description")) ? title : str(req, "description");
        JsonObject args = blank(str(req, "argsJson")) ? new JsonObject() : JsonParser.parseString(str(req, "argsJson")).getAsJsonObject();
        StringBuilder hint = new StringBuilder(tool);
        args.entrySet().forEach(e -> hint.append(' ').append(e.getKey()).append('=').append(str(args, e.getKey())));
        JsonArray notes = new JsonArray();
        for (String key : List.of("playerName", "dimension", "agentMode", "latestUserMessage", "additionalContext")) {
            if (!blank(str(req, key))) notes.add(key + ": " + str(req, key));
        }
        boolean privileged = registry.find(tool).map(ToolDefinition::isPrivileged).orElse(false);
        JsonObject out = field("title", title.isEmpty() ? "" : Character.toUpperCase(title.charAt(0)) + title.substring(1));
        out.addProperty("summary", "Nexa wants to " + description + " (arguments " + args + ").");
        out.addProperty("riskLevel", privileged ? "HIGH" : "LOW");
        out.add("notes", notes);
        out.addProperty("commandHint", hint.toString());
        return out;
    }

    /** /v6/reflect: no retry; the reason quotes the error the tool gave. */
    private static JsonObject reflect(JsonObject req) {
        JsonObject error = obj(req, "errorResult");
        String message = blank(str(error, "message")) ? (blank(str(error, "error")) ? error.toString() : str(error, "error")) : str(error, "message");
        JsonObject out = new JsonObject();
        out.addProperty("shouldRetry", false);
        String status = blank(str(error, "status")) ? "" : " with " + str(error, "status");
        out.addProperty("reflection", str(req, "toolName") + " failed" + status + " on attempt " + str(req, "attempt") + ".");
        out.addProperty("suggestedCorrection", str(error, "suggestedFix"));
        out.add("correctedArgs", new JsonObject());
        out.addProperty("reason", "No correction known for \"" + message + "\"");
        return out;
    }

    /** /v6/tools: the declarations of every registered tool, from ByokToolSchemas. */
    private JsonObject tools() {
        JsonArray list = new JsonArray();
        for (ByokToolSchemas.Decl decl : ByokToolSchemas.forNames(registry.getAvailableToolNames(EVERY_TOOL))) {
            JsonObject tool = field("name", decl.name());
            tool.addProperty("description", decl.description());
            tool.add("parameters", decl.parameters().deepCopy());
            list.add(tool);
        }
        JsonObject out = new JsonObject();
        out.add("tools", list);
        return out;
    }

    private static JsonObject geminiRefusal() {
        JsonObject error = field("message", "Method doesn't allow unregistered callers. Please use an API key.");
        error.addProperty("code", 401);
        error.addProperty("status", "UNAUTHENTICATED");
        JsonObject out = new JsonObject();
        out.add("error", error);
        return out;
    }

    private static JsonObject openAiRefusal() {
        JsonObject error = field("message", "You didn't provide an API key. Send it in the Authorization header as Bearer YOUR_KEY.");
        error.addProperty("type", "invalid_request_error");
        JsonObject out = new JsonObject();
        out.add("error", error);
        return out;
    }

    private static JsonObject proxyError(String code, String message) {
        JsonObject out = field("code", code);
        out.addProperty("message", message);
        return out;
    }

    private static JsonObject candidates(JsonObject part) {
        JsonArray parts = new JsonArray();
        parts.add(part);
        JsonObject content = field("role", "model");
        content.add("parts", parts);
        JsonObject candidate = new JsonObject();
        candidate.add("content", content);
        JsonArray list = new JsonArray();
        list.add(candidate);
        JsonObject out = new JsonObject();
        out.add("candidates", list);
        return out;
    }

    /** Numbers as numbers, true/false as booleans, anything else as a string. */
    private static JsonPrimitive value(String raw) {
        if (raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false")) return new JsonPrimitive(Boolean.parseBoolean(raw));
        if (raw.matches("-?\\d+(\\.\\d+)?")) return new JsonPrimitive(new BigDecimal(raw));
        return new JsonPrimitive(raw);
    }

    private static JsonObject textPart(String text) {
        return field("text", text);
    }

    private static JsonObject field(String key, String value) {
        JsonObject out = new JsonObject();
        out.addProperty(key, value);
        return out;
    }

    private static String queryValue(String query, String key) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.get(key) instanceof JsonObject child ? child : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.get(key) instanceof JsonArray child ? child : new JsonArray();
    }
}

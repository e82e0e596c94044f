/*
 * Sends a player's /chatmc message, along with a prompt built from their current game state and
 * stored conversation, to a remote text-generation endpoint on a worker pool, then answers in
 * chat. handleChatMC builds the prompt on the command thread and hands the rest to API_EXECUTOR.
 * There, callGeminiAPI tries each entry of MODEL_PRIORITY until one returns text, and
 * parseAIResponse splits off an optional JSON action. processCommand then applies that action to
 * WorldLocationData on the server thread. Per-player history lives in conversationMap, which
 * logSystemMessage and the clearchat subcommand also use. limitConversationHistory compresses that
 * history into one summary entry once it passes MAX_HISTORY_SIZE.
 */
package com.jay.chatmc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state and methods are static, so one set of histories and caches serves every player on the
 * server.
 */
public class ModCommands {

    /**
     * Conversation lists are synchronized lists shared between the command thread, the API pool and
     * server-thread callbacks; iteration and compound edits also lock the list.
     */
    public static ConcurrentHashMap<UUID, List<JsonObject>> conversationMap = new ConcurrentHashMap<>();
    /**
     * Pairs the text shown to the player with the parsed action object. The object is null when
     * the reply has no marker block in the right order or the JSON inside fails to parse.
     */
    private record ChatResponse(String finalChatText, JsonObject commandObj) {}
    public static final Logger LOGGER = LoggerFactory.getLogger("ChatMC");
    /**
     * Tried in this order for each chat request. A later model is only contacted when an earlier
     * one throws, answers with a non-200 status, or returns no text part.
     */
    private static final String[] MODEL_PRIORITY = {
            "gemini-2.0-flash",
            "gemini-1.5-flash",
            "gemini-2.0-flash-lite"
    };
    private static final Gson gson = new GsonBuilder().create();
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
    /**
     * Allows at most four requests to run at once, and further ones wait in the pool's queue. Each
     * blocking HTTP call, including the summary request made inside limitConversationHistory,
     * holds one of these threads while it waits.
     */
    private static final ExecutorService API_EXECUTOR = Executors.newFixedThreadPool(4);
    /**
     * The prompt tells the model to wrap its JSON action in these markers, and parseAIResponse
     * looks for the first occurrence of each.
     */
    private static final String CMD_START_MARKER = "##CMD_START##";
    private static final String CMD_END_MARKER = "##CMD_END##";
    /**
     * Once a history exceeds 30 entries, all but the newest RAW_MESSAGE_LIMIT are folded into one
     * summary. For example, 31 entries keep the last 10 and replace the first 21 with one system
     * entry, leaving 11.
     */
    private static final int MAX_HISTORY_SIZE = 30;
    private static final int RAW_MESSAGE_LIMIT = 10;
    /**
     * Holds the instruction text and player name per UUID. Entries are added on first use and are
     * not removed anywhere in this class.
     */
    private static final ConcurrentHashMap<UUID, String> staticContextCache = new ConcurrentHashMap<>();

    /**
     * Registers two branches under /chatmc: a greedy message argument that takes the rest of the
     * line, and the literal clearchat.
     */
    @SubscribeEvent
    public static void onCommandRegister(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("chatmc")
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(ModCommands::handleChatMC)
                        .suggests((context, builder) -> {
                            // Only when nothing has been typed yet, offers an empty suggestion
                            // whose tooltip serves as a hint. Once any text exists, no suggestions
                            // are produced.
                            if (builder.getRemaining().isEmpty()) {
                                builder.suggest("", Component.literal("Type your message")
                                        .withStyle(ChatFormatting.GRAY));
                            }
                            return builder.buildFuture();
                        }))
                .then(Commands.literal("clearchat")
                        .executes(ModCommands::clearChatHistory))
        );
    }

    /**
     * Always returns 1 as soon as the task is handed off. The reply arrives later from
     * API_EXECUTOR, so the command result says nothing about whether the request succeeded.
     */
    private static int handleChatMC(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String message = StringArgumentType.getString(context, "message");

        try {
            // Throws for non-player sources such as the console, which the outer catch turns into
            // the players-only message.
            ServerPlayer player = source.getPlayerOrException();
            UUID playerUUID = player.getUUID();
            source.getServer().execute(() -> {
                source.sendSuccess(() -> Component.literal(player.getName().getString() + ": " + message).withStyle(ChatFormatting.WHITE), false);
            });

            // The list is looked up once and captured by the async task. If the map entry is
            // removed before the task ends, later appends go to this detached list, and the next
            // request creates a fresh one.
            List<JsonObject> conversation = conversationMap.computeIfAbsent(playerUUID, k -> Collections.synchronizedList(new ArrayList<>()));
            // Built before the hand-off, so the worker task only handles strings and the history
            // list.
            String systemContent = buildSystemContent(player);

            CompletableFuture.runAsync(() -> {
                try {
                    // The new message is passed separately and stored only after a reply arrives,
                    // so a failed request leaves the history unchanged.
                    String aiResponse = callGeminiAPI(systemContent, message, conversation);
                    if (aiResponse == null || aiResponse.isEmpty()) {
                        source.sendFailure(Component.literal("AI service unavailable"));
                        return;
                    }

                    // Parsed before anything is stored, so the history keeps only the chat text
                    // and never the raw marker block.
                    ChatResponse chatResponse = parseAIResponse(aiResponse);

                    JsonObject userMsg = new JsonObject();
                    userMsg.addProperty("role", "user");
                    userMsg.addProperty("content", message);
                    // The user entry is stored before the assistant entry, and the list is trimmed
                    // after each append. A trim can block this worker on a second HTTP call for
                    // the summary.
                    conversation.add(userMsg);
                    limitConversationHistory(conversation);

                    final JsonObject commandToExecute = chatResponse.commandObj();
                    // A parsed object without an action field is treated as no action at all.
                    final boolean doExecute = commandToExecute != null && commandToExecute.has("action");

                    JsonObject assistantMsg = new JsonObject();
                    assistantMsg.addProperty("role", "assistant");
                    assistantMsg.addProperty("content", chatResponse.finalChatText());
                    conversation.add(assistantMsg);
                    limitConversationHistory(conversation);

                    // Actions are queued to the server thread before the chat reply; their own
                    // confirmations are queued from there.
                    if (doExecute && commandToExecute != null) {
                        source.getServer().execute(() -> {
                            try {
                                // The action object is read here on the server thread, after the
                                // worker has already moved on to queue the chat reply.
                                processCommand(player, commandToExecute, source);
                            } catch (Exception ex) {
                                source.sendFailure(Component.literal("Error processing request: " + ex.getMessage()));
                                LOGGER.error("Error in handling chatmc command", ex);
                            }
                        });
                    }

                    final String chatToSend = chatResponse.finalChatText();
                    source.getServer().execute(() -> {
                        // Blank text is not shown, for example when the reply was nothing but a
                        // marker block. The blank assistant entry is still stored in the history.
                        if (chatToSend != null && !chatToSend.trim().isEmpty()) {
                            source.sendSuccess(() -> Component.literal("ChatMC: " + chatToSend)
                                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC), false);
                        }
                    });
                } catch (Exception ex) {
                    source.sendFailure(Component.literal("Error processing request: " + ex.getMessage()));
                    LOGGER.error("Error in handling chatmc command", ex);
                }
            }, API_EXECUTOR);

        } catch (Exception e) {
            // Any exception before the hand-off is reported with this message, including one
            // thrown while building the system content.
            source.sendFailure(Component.literal("Command can only be used by players"));
        }

        return 1;
    }

    // Splits the reply into chat text and an optional JSON command placed between the markers.
    private static ChatResponse parseAIResponse(String aiResponse) {
        // Both lookups find the first occurrence, so a second marker block in the same reply is
        // ignored.
        int cmdStartIndex = aiResponse.indexOf(CMD_START_MARKER);
        int cmdEndIndex = aiResponse.indexOf(CMD_END_MARKER);

        if (cmdStartIndex != -1 && cmdEndIndex != -1 && cmdEndIndex > cmdStartIndex) {
            // For "Saved! ##CMD_START## {...} ##CMD_END## bye", the chat text is "Saved!" and the
            // JSON is the middle part. Text after the end marker is dropped.
            String jsonPart = aiResponse.substring(cmdStartIndex + CMD_START_MARKER.length(), cmdEndIndex).trim();
            String finalChatText = aiResponse.substring(0, cmdStartIndex).trim();
            JsonObject commandObj = null;
            try {
                // A parse failure keeps the chat text and leaves commandObj null, so no action
                // runs.
                commandObj = gson.fromJson(jsonPart, JsonObject.class);
            } catch (Exception e) {
                LOGGER.error("Failed to parse command JSON: {}", e.getMessage());
            }
            return new ChatResponse(finalChatText, commandObj);
        } else {
            // Covers a missing marker and also an end marker that appears before the start marker.
            // The whole reply is then shown as chat.
            return new ChatResponse(aiResponse, null);
        }
    }

    // Replaces all but the most recent messages with a single summary entry once the history grows too long.
    private static void limitConversationHistory(List<JsonObject> conversation) {
        int summaryCutoff;
        List<JsonObject> toSummarize;
        // The size check and the snapshot are taken under the list lock. The lock is released for
        // the network call, so other threads can keep appending while the summary is fetched.
        synchronized (conversation) {
            if (conversation.size() <= MAX_HISTORY_SIZE) return;
            summaryCutoff = conversation.size() - RAW_MESSAGE_LIMIT;
            toSummarize = new ArrayList<>(conversation.subList(0, summaryCutoff));
        }
        {
            // With the current constants this is at least 21 here, because the size is over 30 and
            // 10 entries are kept.
            if (summaryCutoff > 0) {
                String summary = summarizeMessagesWithGemini(toSummarize);
                if (summary != null && !summary.isEmpty()) {
                    JsonObject summaryMsg = new JsonObject();
                    summaryMsg.addProperty("role", "system");
                    summaryMsg.addProperty("content", "Summary of previous conversation: " + summary);

                    synchronized (conversation) {
                        // Replaces entries only if the first summaryCutoff of them still equal the
                        // snapshot; otherwise the summary is discarded. This covers the case where
                        // another thread trimmed the list meanwhile. JsonObject equality compares
                        // contents.
                        if (conversation.size() >= summaryCutoff
                                && conversation.subList(0, summaryCutoff).equals(toSummarize)) {
                            // Removes index 0 repeatedly, then puts the summary at index 0, so the
                            // newest entries follow it in their original order.
                            for (int i = 0; i < summaryCutoff; i++) {
                                conversation.remove(0);
                            }
                            conversation.add(0, summaryMsg);
                        }
                    }
                } else {
                    LOGGER.warn("Summarization failed.");
                }
            }
        }
    }

    /**
     * Sends the rendered history to one fixed model, with no fallback list, and blocks the
     * caller's thread. It returns the first candidate's first text part, or null on a non-200
     * status or any exception.
     */
    private static String summarizeMessagesWithGemini(List<JsonObject> messages) {
        try {
            JsonObject requestBody = new JsonObject();
            JsonArray contents = new JsonArray();
            JsonObject content = new JsonObject();
            JsonArray parts = new JsonArray();

            StringBuilder history = new StringBuilder();
            // Each entry becomes a line such as "[user] hello". An earlier summary entry is
            // included with role system, so older summaries fold into the new one.
            for (JsonObject msg : messages) {
                history.append("[").append(msg.get("role").getAsString()).append("] ")
                        .append(msg.get("content").getAsString()).append("\n");
            }

            JsonObject part = new JsonObject();
            part.addProperty("text", "Summarize this conversation briefly:\n" + history.toString());
            parts.add(part);

            content.add("parts", parts);
            contents.add(content);
            requestBody.add("contents", contents);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create("https://llm-relay.example/gemma-3-27b-it:generateContent"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
                    .build();

            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                LOGGER.warn("Gemini summarization failed. Code: {}", response.statusCode());
                LOGGER.warn("Body: {}", response.body());
                return null;
            }

            JsonObject json = gson.fromJson(response.body(), JsonObject.class);
            JsonArray candidates = json.getAsJsonArray("candidates");
            if (candidates != null && !candidates.isEmpty()) {
                JsonObject candidate = candidates.get(0).getAsJsonObject();
                // Throws if content, parts or text is missing, and the catch below turns that into
                // null.
                JsonObject contentPart = candidate.getAsJsonObject("content").getAsJsonArray("parts").get(0).getAsJsonObject();
                return contentPart.get("text").getAsString();
            }
        } catch (Exception e) {
            LOGGER.error("Error in summarizeMessagesWithGemini", e);
        }
        return null;
    }

    private static String buildSystemContent(ServerPlayer player) {
        // The cached text ends with the Player Context header and name, so the dynamic lines
        // continue that list.
        return getStaticContext(player) + getDynamicContext(player);
    }

    private static String getStaticContext(ServerPlayer player) {
        UUID id = player.getUUID();
        // The containsKey and get pair is not atomic, but a racing put for the same UUID stores
        // text built from the same player.
        if (staticContextCache.containsKey(id)) {
            return staticContextCache.get(id);
        }
        String staticPart = computeStaticContext(player);
        staticContextCache.put(id, staticPart);
        return staticPart;
    }

    /**
     * Spells out the marker and JSON format that parseAIResponse and processCommand expect, with
     * action and parameters.name as the keys read later.
     */
    private static String computeStaticContext(ServerPlayer player) {
        StringBuilder sb = new StringBuilder();
        sb.append("You are ChatMC, an AI assistant for Minecraft. Your responses should be short, friendly, and accurate. ");
        sb.append("When the player's message implies an in-game action (like saving or removing a location), ");
        sb.append("append a JSON command block at the end of your response enclosed between '").append(CMD_START_MARKER).append("' and '").append(CMD_END_MARKER).append("'. ");
        sb.append("The JSON block must be the only content between these markers and follow this format: ");
        sb.append("{\"action\": \"actionName\", \"parameters\": {\"name\": \"<value>\"}}. ");
        sb.append("Only include a JSON command block if the player’s message explicitly requests an action.\n");
        sb.append("Never re-run an action from a previous message. Only produce a command block if the user’s new message explicitly requests it.\n");
        sb.append("Never confirm an action unless you are actually taking it.\n");
        sb.append("\nPlayer Context:\n");
        sb.append("- Name: ").append(player.getName().getString()).append("\n");
        return sb.toString();
    }

    /**
     * Rebuilt on every request, so position, weather, inventory and saved places reflect the
     * moment the command runs.
     */
    private static String getDynamicContext(ServerPlayer player) {
        StringBuilder sb = new StringBuilder();

        sb.append("- Position: ").append(formatBlockPos(player.blockPosition())).append("\n");
        sb.append("- Dimension: ").append(player.level().dimension().location()).append("\n");

        // Sent as the raw day-time tick count, with no conversion to hours.
        long dayTime = player.level().getDayTime();
        boolean isRaining = player.level().isRaining();
        boolean isThundering = player.level().isThundering();
        sb.append("World Conditions:\n");
        sb.append("- Time: ").append(dayTime).append("\n");
        sb.append("- Weather: ");
        // Thunder is reported only alongside rain.
        if (isRaining) {
            sb.append("Raining");
            if (isThundering) {
                sb.append(" (Thundering)");
            }
        } else {
            sb.append("Clear");
        }
        sb.append("\n");

        // Any mode other than creative or spectator, including adventure, is reported as Survival.
        String gameMode = player.isCreative() ? "Creative" : (player.isSpectator() ? "Spectator" : "Survival");
        sb.append("- Game Mode: ").append(gameMode).append("\n");
        sb.append("- Difficulty: ").append(player.level().getDifficulty().toString()).append("\n");

        sb.append(getPlayerDebugInfo(player)).append("\n");
        sb.append(getPlayerInventorySummary(player)).append("\n");

        ServerLevel world = (ServerLevel) player.level();
        WorldLocationData data = WorldLocationData.get(world);
        // A player with no saved map gets an empty one, and the whole Saved Locations section is
        // left out.
        Map<String, BlockPos> locations = data.getPlayerLocations().getOrDefault(player.getUUID(), Collections.emptyMap());
        if (!locations.isEmpty()) {
            sb.append("Saved Locations:\n");
            locations.forEach((name, pos) -> sb.append("- ")
                    .append(name)
                    .append(": ")
                    .append(formatBlockPos(pos))
                    .append("\n"));
        }

        // This position is recorded by PlayerEvents.onPlayerDeath.
        BlockPos deathPos = data.getDeathLocations().get(player.getUUID());
        if (deathPos != null) {
            sb.append("Last Death: ").append(formatBlockPos(deathPos)).append("\n");
        }

        return sb.toString();
    }

    /**
     * Runs on the server thread; the feedback messages are queued to it again.
     */
    private static void processCommand(ServerPlayer player, JsonObject commandObj, CommandSourceStack source) {
        String action = commandObj.get("action").getAsString();
        JsonObject params = commandObj.has("parameters") ? commandObj.getAsJsonObject("parameters") : new JsonObject();
        ServerLevel world = (ServerLevel) player.level();
        UUID playerUUID = player.getUUID();

        switch (action) {
            case "saveLocation" -> {
                if (!params.has("name")) {
                    String errorMsg = "Command error: 'name' parameter is missing for saveLocation.";
                    source.sendFailure(Component.literal(errorMsg));
                    // Errors are also written to the history, so the model sees the outcome on the
                    // next turn.
                    logSystemMessage(playerUUID, errorMsg);
                    return;
                }
                // Saving under an existing name overwrites that name's position.
                String name = params.get("name").getAsString();
                BlockPos pos = player.blockPosition();
                WorldLocationData data = WorldLocationData.get(world);
                data.getPlayerLocations()
                        .computeIfAbsent(playerUUID, k -> new HashMap<>())
                        .put(name, pos);
                data.markDirty();
                String confirmMsg = "Location saved as '" + name + "' at " + formatBlockPos(pos);
                source.getServer().execute(() -> {
                    source.sendSuccess(() -> Component.literal(confirmMsg).withStyle(ChatFormatting.GREEN), false);
                    logSystemMessage(playerUUID, confirmMsg);
                });

            }
            case "removeLocation" -> {
                WorldLocationData data = WorldLocationData.get(world);
                // A player with no map gets a throwaway empty one. A named removal then reports
                // not found, and a clear-all changes nothing that is stored.
                Map<String, BlockPos> playerLocs = data.getPlayerLocations().getOrDefault(playerUUID, new HashMap<>());
                if (params.has("name")) {
                    String name = params.get("name").getAsString();
                    if (!playerLocs.containsKey(name)) {
                        String failMsg = "Location '" + name + "' not found!";
                        source.sendFailure(Component.literal(failMsg));
                        logSystemMessage(playerUUID, failMsg);
                        return;
                    }
                    playerLocs.remove(name);
                    data.markDirty();
                    String removedMsg = "Removed location '" + name + "'";
                    source.getServer().execute(() -> {
                        source.sendSuccess(() -> Component.literal(removedMsg).withStyle(ChatFormatting.RED), false);
                        logSystemMessage(playerUUID, removedMsg);
                    });
                } else if (params.has("scope") && params.get("scope").getAsString().equals("all")) {
                    playerLocs.clear();
                    data.markDirty();
                    String clearAllMsg = "All saved locations removed.";
                    source.getServer().execute(() -> {
                        source.sendSuccess(() -> Component.literal(clearAllMsg).withStyle(ChatFormatting.RED), false);
                        logSystemMessage(playerUUID, clearAllMsg);
                    });
                } else {
                    String errorMsg = "No saved locations to remove.";
                    source.sendFailure(Component.literal(errorMsg));
                    logSystemMessage(playerUUID, errorMsg);
                }
            }
            default -> LOGGER.info("Unhandled command action received: {}", action);
        }
    }

    /**
     * Removes only the conversation; cached static context and saved locations are kept. Returns 0
     * when the source is not a player.
     */
    private static int clearChatHistory(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        try {
            ServerPlayer player = source.getPlayerOrException();
            UUID playerUUID = player.getUUID();
            conversationMap.remove(playerUUID);
            source.sendSuccess(() -> Component.literal("Conversation history cleared.").withStyle(ChatFormatting.GREEN), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Error clearing chat history: " + e.getMessage()));
            return 0;
        }
    }

    // Tries each model in order and returns the first text reply.
    private static String callGeminiAPI(String systemContent, String userMessage, List<JsonObject> conversation) {
        try {
            JsonObject requestBody = new JsonObject();
            JsonArray contents = new JsonArray();
            JsonObject content = new JsonObject();
            JsonArray parts = new JsonArray();

            StringBuilder promptBuilder = new StringBuilder();
            promptBuilder.append(systemContent).append("\n");
            // Iterates under the list lock, as a synchronized list requires for iteration, so
            // appends from other threads cannot interleave with the render.
            synchronized (conversation) {
                for (JsonObject msg : conversation) {
                    promptBuilder.append("[").append(msg.get("role").getAsString()).append("] ")
                            .append(msg.get("content").getAsString()).append("\n");
                }
            }
            // The new message is appended after the stored history as the final [user] line. It is
            // not yet in the list, which prevents it from appearing twice.
            promptBuilder.append("[user] ").append(userMessage);

            JsonObject textPart = new JsonObject();
            textPart.addProperty("text", promptBuilder.toString());
            parts.add(textPart);
            content.add("parts", parts);
            contents.add(content);
            requestBody.add("contents", contents);

            // Every model receives the same body. When all of them fail, the loop ends and the
            // method returns null.
            for (String model : MODEL_PRIORITY) {
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create("https://llm-relay.example/" + model + ":generateContent"))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
                            .build();

                    HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                    if (response.statusCode() == 200) {
                        JsonObject json = gson.fromJson(response.body(), JsonObject.class);
                        JsonArray candidates = json.getAsJsonArray("candidates");
                        if (candidates != null && !candidates.isEmpty()) {
                            JsonObject candidate = candidates.get(0).getAsJsonObject();
                            // Missing content or parts throws here, and the per-model catch below
                            // moves on to the next model.
                            JsonObject contentPart = candidate.getAsJsonObject("content").getAsJsonArray("parts").get(0).getAsJsonObject();
                            if (contentPart.has("text")) {
                                return contentPart.get("text").getAsString();
                            }
                        }
                    } else {
                        LOGGER.warn("Model {} returned non-200 status: {}", model, response.statusCode());
                        LOGGER.warn("Response body: {}", response.body());
                    }
                } catch (Exception e) {
                    LOGGER.error("Error with Gemini model {}: {}", model, e.toString());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Exception in callGeminiAPI", e);
        }
        return null;
    }

    /**
     * Also used for confirmation messages. A position at 10, 64, -5 becomes "[X: 10, Y: 64, Z:
     * -5]".
     */
    public static String formatBlockPos(BlockPos pos) {
        return String.format("[X: %d, Y: %d, Z: %d]", pos.getX(), pos.getY(), pos.getZ());
    }

    private static String getPlayerDebugInfo(ServerPlayer player) {
        StringBuilder sb = new StringBuilder();
        // Health and max health use one decimal place, for example "20.0/20.0". A biome without a
        // registry key is shown as Unknown Biome.
        sb.append("Environment Info:\n")
                .append("Health: ").append(String.format("%.1f", player.getHealth())).append("/")
                .append(String.format("%.1f", player.getMaxHealth())).append("\n")
                .append("Facing: ").append(player.getDirection()).append("\n")
                .append("Biome: ").append(player.level().getBiome(player.blockPosition()).unwrapKey()
                        .map(key -> key.location().toString())
                        .orElse("Unknown Biome"))
                .append("\n");
        return sb.toString();
    }

    private static String getPlayerInventorySummary(ServerPlayer player) {
        StringBuilder sb = new StringBuilder();
        sb.append("Inventory Summary:\n");

        ItemStack mainHand = player.getMainHandItem();
        sb.append("- Main Hand: ")
                .append(mainHand.isEmpty() ? "Empty" : formatItemStack(mainHand))
                .append("\n");

        ItemStack offHand = player.getOffhandItem();
        sb.append("- Off Hand: ")
                .append(offHand.isEmpty() ? "Empty" : formatItemStack(offHand))
                .append("\n");

        sb.append("- Armor:\n");
        // The list index is passed to getArmorSlotName, boots first. Empty slots are skipped, so a
        // player with no armor gets only the header.
        for (int i = 0; i < player.getInventory().armor.size(); i++) {
            ItemStack armor = player.getInventory().armor.get(i);
            if (!armor.isEmpty()) {
                sb.append("  • ").append(getArmorSlotName(i)).append(": ")
                        .append(formatItemStack(armor)).append("\n");
            }
        }

        // Only the first five non-empty slots are listed.
        sb.append("- Inventory Contents:\n");
        int itemsListed = 0;
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            ItemStack stack = player.getInventory().items.get(i);
            if (!stack.isEmpty()) {
                // Slots are numbered from 1 for display, so index 0 appears as Slot 1. Skipped
                // empty slots keep their gaps in the numbering.
                sb.append("  • Slot ").append(i + 1).append(": ")
                        .append(formatItemStack(stack)).append("\n");
                if (++itemsListed >= 5) {
                    break;
                }
            }
        }
        // Printed only when no non-empty slot was found at all, never when the five-item cap
        // stopped the loop.
        if (itemsListed == 0) {
            sb.append("  (Empty)\n");
        }

        return sb.toString();
    }

    private static String formatItemStack(ItemStack stack) {
        if (stack.isEmpty()) return "Empty";
        String name = stack.getDisplayName().getString();
        // A stack of 16 shows as "16x " followed by the name. A single item shows just the name.
        return stack.getCount() > 1 ? stack.getCount() + "x " + name : name;
    }

    private static String getArmorSlotName(int index) {
        // Follows the armor list's order, index 0 to 3. Any other index gives Unknown.
        return switch (index) {
            case 0 -> "Boots";
            case 1 -> "Leggings";
            case 2 -> "Chestplate";
            case 3 -> "Helmet";
            default -> "Unknown";
        };
    }

    /**
     * Stores action results as system entries, so the next prompt shows what really happened.
     * Blank content is ignored. It does not call limitConversationHistory, so these entries can
     * push a list past MAX_HISTORY_SIZE until the next chat trims it.
     */
    private static void logSystemMessage(UUID playerUUID, String content) {
        if (content == null || content.trim().isEmpty()) return;
        JsonObject msg = new JsonObject();
        msg.addProperty("role", "system");
        msg.addProperty("content", content);
        conversationMap.computeIfAbsent(playerUUID, k -> Collections.synchronizedList(new ArrayList<>())).add(msg);
    }
}

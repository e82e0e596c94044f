/*
 * Registers the mod's commands with Brigadier on a Fabric server and turns each matched command
 * into a call on the NexaService passed to register. register only subscribes to Fabric's command
 * registration event; when the event fires, registerCommands builds four roots: /nexa for chat and
 * confirm/cancel, /nexa-gui and /nex-gui for opening the client screen, and /nex-config for
 * settings. Each execute handler reads its arguments, wraps the command source and the player in a
 * FabricCommandContext, and hands both to one service method. Every execute handler needs a player
 * source, so console or command-block senders get a command exception from getPlayerOrException.
 * The service is captured by the lambdas rather than kept in a field.
 */
package com.jay.chatmc.fabric.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.jay.chatmc.common.ai.byok.ByokProvider;
import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.fabric.network.NexaOpenGuiPayload;
import com.jay.chatmc.fabric.util.PrivilegeUtil;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class FabricCommands {
    private FabricCommands() {
    }

    /**
     * Nothing reaches the dispatcher until Fabric fires the event. The registryAccess and
     * environment arguments are ignored, so the same trees are built on dedicated and integrated
     * servers.
     */
    public static void register(NexaService service) {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> registerCommands(service, dispatcher));
    }

    /**
     * Permissions are layered. Every root requires nexa.use. The maxrequests and cooldown nodes,
     * the custom name, prompt and reset nodes, and every byok child except status also require
     * nexa.admin. Brigadier hides a node whose requires check fails from both suggestions and
     * execution. When a word matches a literal child, Brigadier tries only that literal and skips
     * the sibling argument. As a result, "/nexa confirm" and "/nexa cancel" never reach the greedy
     * message argument, and neither does a message whose first word is exactly confirm or cancel.
     */
    private static void registerCommands(NexaService service, com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("nexa")
                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.use"))
                .then(literal("confirm").executes(ctx -> executeControl(service, ctx, true)))
                .then(literal("cancel").executes(ctx -> executeControl(service, ctx, false)))
                .then(argument("message", StringArgumentType.greedyString())
                        .executes(ctx -> executeChat(service, ctx))
                        .suggests((context, builder) -> {
                            // While nothing has been typed after /nexa, an empty suggestion with a
                            // gray tooltip serves as an input hint. Once text exists, no
                            // suggestions are offered.
                            if (builder.getRemaining().isEmpty()) {
                                builder.suggest("", Component.literal("Type your message").withStyle(ChatFormatting.GRAY));
                            }
                            return CompletableFuture.completedFuture(builder.build());
                        })));

        // Both /nexa-gui and /nex-gui point at the same handler, so changes to opening the GUI
        // apply to both.
        dispatcher.register(literal("nexa-gui").requires(source -> PrivilegeUtil.hasPermission(source, "nexa.use"))
                .executes(ctx -> executeOpenGui(service, ctx)));

        dispatcher.register(literal("nex-gui")
                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.use"))
                .executes(ctx -> executeOpenGui(service, ctx)));

        // Several nodes rely on argument ranges that Brigadier checks before any handler runs. For
        // example, maxrequests accepts only 1 to 15, so "maxrequests 20" is rejected as a parse
        // error. cooldown accepts 0 or more seconds with no upper bound. The mode and provider
        // arguments are single words whose suggestions are only hints, since any word parses.
        // Greedy arguments such as name, prompt, key, model, level and url take the rest of the
        // line, spaces included.
        dispatcher.register(literal("nex-config")
                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.use"))
                .then(literal("clearchat").executes(ctx -> executeClear(service, ctx)))
                .then(literal("feedback")
                        .then(argument("message", StringArgumentType.greedyString())
                                .executes(ctx -> executeFeedback(service, ctx))))
                .then(literal("mode")
                        .then(literal("show").executes(ctx -> executeModeShow(service, ctx)))
                        .then(argument("mode", StringArgumentType.word())
                                .suggests((c, builder) -> suggestAgentModes(builder))
                                .executes(ctx -> executeModeSet(service, ctx, false))))
                .then(literal("limits")
                        .then(literal("status").executes(ctx -> executeLimitsStatus(service, ctx)))
                        .then(literal("maxrequests")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(argument("value", IntegerArgumentType.integer(1, 15))
                                        .executes(ctx -> executeLimitsMaxRequests(service, ctx))))
                        .then(literal("cooldown")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(argument("seconds", IntegerArgumentType.integer(0))
                                        .executes(ctx -> executeLimitsCooldown(service, ctx)))))
                .then(literal("custom")
                        .then(literal("name")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> executeCustomName(service, ctx))))
                        .then(literal("prompt")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(argument("prompt", StringArgumentType.greedyString())
                                        .executes(ctx -> executeCustomPrompt(service, ctx))))
                        .then(literal("show")
                                .executes(ctx -> executeCustomShow(service, ctx)))
                        .then(literal("reset")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .executes(ctx -> executeCustomReset(service, ctx))))
                .then(literal("automessages")
                        .then(literal("enable").executes(ctx -> executeAutoMessagesToggle(service, ctx, true)))
                        .then(literal("disable").executes(ctx -> executeAutoMessagesToggle(service, ctx, false)))
                        .then(literal("status").executes(ctx -> executeAutoMessagesStatus(service, ctx))))
                .then(literal("byok")
                        .then(literal("status").executes(ctx -> executeByokStatus(service, ctx)))
                        .then(literal("provider")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(argument("provider", StringArgumentType.word())
                                        .suggests((c, builder) -> suggestByokProviders(builder))
                                        .executes(ctx -> executeByokProvider(service, ctx))))
                        .then(literal("key")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(argument("provider", StringArgumentType.word())
                                        .suggests((c, builder) -> suggestByokKeyedProviders(builder))
                                        .then(argument("key", StringArgumentType.greedyString())
                                                .executes(ctx -> executeByokKey(service, ctx)))))
                        .then(literal("clearkey")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(argument("provider", StringArgumentType.word())
                                        .suggests((c, builder) -> suggestByokKeyedProviders(builder))
                                        .executes(ctx -> executeByokClearKey(service, ctx))))
                        .then(literal("model")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(argument("provider", StringArgumentType.word())
                                        .suggests((c, builder) -> suggestByokKeyedProviders(builder))
                                        .then(argument("model", StringArgumentType.greedyString())
                                                .executes(ctx -> executeByokModel(service, ctx)))))
                        .then(literal("thinking")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(argument("provider", StringArgumentType.word())
                                        .suggests((c, builder) -> suggestByokKeyedProviders(builder))
                                        .then(argument("level", StringArgumentType.greedyString())
                                                .suggests((c, builder) -> suggestByokThinking(c, builder))
                                                .executes(ctx -> executeByokThinking(service, ctx)))))
                        .then(literal("baseurl")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(argument("url", StringArgumentType.greedyString())
                                        .executes(ctx -> executeByokBaseUrl(service, ctx))))
                        .then(literal("mode")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(argument("mode", StringArgumentType.word())
                                        .suggests((c, builder) -> suggestByokModes(builder))
                                        .executes(ctx -> executeByokMode(service, ctx))))));
    }

    /**
     * The service parameter is not used here. The screen opens on the client side once the payload
     * arrives.
     */
    private static int executeOpenGui(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // canSend is true only when the client has registered a receiver for this payload type. A
        // client without the mod therefore takes the failure branch instead of receiving a packet
        // it cannot handle.
        if (ServerPlayNetworking.canSend(player, NexaOpenGuiPayload.TYPE)) {
            ServerPlayNetworking.send(player, new NexaOpenGuiPayload());
            return 1;
        }

        source.sendFailure(Component.literal("Could not open GUI: client does not support Nexa GUI packets."));
        // Returning 0 reports the command as unsuccessful, for example to /execute store success.
        return 0;
    }

    /**
     * The command result follows the service. A true from submitChat yields 1, and a false yields
     * 0, so a rejected message counts as a failed command.
     */
    private static int executeChat(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String message = StringArgumentType.getString(context, "message");
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        return service.submitChat(commandContext, message) ? 1 : 0;
    }

    /**
     * The approved flag is true for /nexa confirm and false for /nexa cancel. The handler returns
     * 1 whatever the service decides, so success here means only that the request was passed on.
     */
    private static int executeControl(NexaService service, CommandContext<CommandSourceStack> context, boolean approved) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.handleControlCommand(commandContext, approved);
        return 1;
    }

    /**
     * Backs /nex-config clearchat. Clearing the history is left entirely to the service.
     */
    private static int executeClear(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.clearChatHistory(commandContext);
        return 1;
    }

    /**
     * The feedback text is the greedy argument, so it holds everything after "feedback", spaces
     * included.
     */
    private static int executeFeedback(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String message = StringArgumentType.getString(context, "message");
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.handleFeedback(commandContext, message);
        return 1;
    }

    /**
     * The mode is parsed before the player is looked up. An unknown mode therefore fails with the
     * mode error even when the sender is not a player.
     */
    private static int executeModeSet(NexaService service, CommandContext<CommandSourceStack> context, boolean serverWide) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        String rawMode = StringArgumentType.getString(context, "mode");
        AgentMode mode = agentModeOrError(context, rawMode);
        FabricCommandContext commandContext = new FabricCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.setPlayerAgentMode(commandContext, mode);
        return 1;
    }

    /**
     * Backs /nex-config mode show, which is a literal. Because of that, the word "show" never
     * reaches the mode argument.
     */
    private static int executeModeShow(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        FabricCommandContext commandContext = new FabricCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.showAgentMode(commandContext);
        return 1;
    }

    /**
     * Backs limits status, which has no nexa.admin requirement, unlike the two limits setters.
     */
    private static int executeLimitsStatus(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        FabricCommandContext commandContext = new FabricCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.showAgentLimits(commandContext);
        return 1;
    }

    /**
     * By the time this runs, Brigadier has already held the value to the range 1 to 15 declared on
     * the argument.
     */
    private static int executeLimitsMaxRequests(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        int value = IntegerArgumentType.getInteger(context, "value");
        FabricCommandContext commandContext = new FabricCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.updateMaxRequests(commandContext, value);
        return 1;
    }

    /**
     * The seconds value is at least 0, and 0 is passed through unchanged to the service.
     */
    private static int executeLimitsCooldown(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        int seconds = IntegerArgumentType.getInteger(context, "seconds");
        FabricCommandContext commandContext = new FabricCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.updateGlobalCooldown(commandContext, seconds);
        return 1;
    }

    /**
     * These are typing hints only. The value actually accepted is decided by AgentMode.parse in
     * agentModeOrError.
     */
    private static CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestAgentModes(com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        builder.suggest("ask");
        builder.suggest("autonomous");
        return CompletableFuture.completedFuture(builder.build());
    }

    /**
     * A null from AgentMode.parse counts as an unknown mode. Brigadier's literalIncorrect template
     * wraps the given text, so the player sees an expected-literal error carrying "Unknown mode: "
     * and the raw input. For example, "fast" becomes "Unknown mode: fast".
     */
    private static AgentMode agentModeOrError(CommandContext<CommandSourceStack> context, String rawMode) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        AgentMode mode = AgentMode.parse(rawMode);
        if (mode == null) {
            throw com.mojang.brigadier.exceptions.CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect().create("Unknown mode: " + rawMode);
        }
        return mode;
    }

    private static int executeCustomName(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String name = StringArgumentType.getString(context, "name");
        // Only a dedicated server counts as multiplayer here. An integrated server, including one
        // opened to LAN, skips the extra admin check below.
        boolean isSingleplayer = !source.getServer().isDedicatedServer();
        // The name node also carries a nexa.admin requirement in registerCommands. On a dedicated
        // server, this check repeats that rule inside the handler.
        if (!isSingleplayer && !PrivilegeUtil.hasPermission(source, "nexa.admin")) {
            source.sendFailure(Component.literal("You need nexa.admin to change custom AI settings."));
            return 0;
        }
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setCustomAiName(commandContext, name);
        return 1;
    }

    /**
     * Uses the same integrated-versus-dedicated gate as executeCustomName. The command result
     * follows the boolean returned by setCustomPersonalityPrompt, so a rejected prompt yields 0.
     */
    private static int executeCustomPrompt(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String prompt = StringArgumentType.getString(context, "prompt");
        boolean isSingleplayer = !source.getServer().isDedicatedServer();
        if (!isSingleplayer && !PrivilegeUtil.hasPermission(source, "nexa.admin")) {
            source.sendFailure(Component.literal("You need nexa.admin to change custom AI settings."));
            return 0;
        }
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        return service.setCustomPersonalityPrompt(commandContext, prompt) ? 1 : 0;
    }

    /**
     * Uses the same permission gate as the other custom setters, with nothing to parse before
     * calling resetCustomSettings.
     */
    private static int executeCustomReset(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        boolean isSingleplayer = !source.getServer().isDedicatedServer();
        if (!isSingleplayer && !PrivilegeUtil.hasPermission(source, "nexa.admin")) {
            source.sendFailure(Component.literal("You need nexa.admin to change custom AI settings."));
            return 0;
        }
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.resetCustomSettings(commandContext);
        return 1;
    }

    /**
     * Showing the custom settings has no nexa.admin requirement, either in the tree or here, so
     * any nexa.use holder can read them.
     */
    private static int executeCustomShow(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.showCustomSettings(commandContext);
        return 1;
    }

    /**
     * One handler serves both the enable and disable literals. The flag comes from the node that
     * matched, not from parsed text.
     */
    private static int executeAutoMessagesToggle(NexaService service, CommandContext<CommandSourceStack> context, boolean enable) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setAutoMessagesEnabled(commandContext, enable);
        return 1;
    }

    /**
     * Backs automessages status and only reports state through the service.
     */
    private static int executeAutoMessagesStatus(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.showAutoMessagesStatus(commandContext);
        return 1;
    }

    /**
     * Shared by every byok handler. It builds the context the same way the other handlers do, and
     * it throws when the source is not a player.
     */
    private static FabricCommandContext byokContext(CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return new FabricCommandContext(context.getSource(), context.getSource().getPlayerOrException());
    }

    /**
     * byok status is the only byok child without a nexa.admin requirement.
     */
    private static int executeByokStatus(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        service.showByokStatus(byokContext(context));
        return 1;
    }

    /**
     * The provider word is passed raw, so checking that it names a known provider is left to
     * setByokProvider. The result is 1 in every case.
     */
    private static int executeByokProvider(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        service.setByokProvider(byokContext(context), StringArgumentType.getString(context, "provider"));
        return 1;
    }

    /**
     * Provider is a single word and key is greedy. For "key groq abc def", provider is "groq" and
     * key is "abc def".
     */
    private static int executeByokKey(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        service.setByokKey(byokContext(context), StringArgumentType.getString(context, "provider"),
                StringArgumentType.getString(context, "key"));
        return 1;
    }

    /**
     * Passes only the raw provider word. Any check on it happens in clearByokKey.
     */
    private static int executeByokClearKey(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        service.clearByokKey(byokContext(context), StringArgumentType.getString(context, "provider"));
        return 1;
    }

    /**
     * The model name is greedy, so spaces and any following words become part of it.
     */
    private static int executeByokModel(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        service.setByokModel(byokContext(context), StringArgumentType.getString(context, "provider"),
                StringArgumentType.getString(context, "model"));
        return 1;
    }

    /**
     * The level text arrives as typed. The suggestions from suggestByokThinking do not restrict
     * what setByokThinking receives.
     */
    private static int executeByokThinking(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        service.setByokThinking(byokContext(context), StringArgumentType.getString(context, "provider"),
                StringArgumentType.getString(context, "level"));
        return 1;
    }

    /**
     * The whole remainder of the line becomes the URL, with no parsing or validation before
     * setByokBaseUrl.
     */
    private static int executeByokBaseUrl(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        service.setByokBaseUrl(byokContext(context), StringArgumentType.getString(context, "url"));
        return 1;
    }

    /**
     * The mode word is passed raw. The chat and responses suggestions are hints only.
     */
    private static int executeByokMode(NexaService service, CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        service.setByokMode(byokContext(context), StringArgumentType.getString(context, "mode"));
        return 1;
    }

    /**
     * Used only by the provider node. This list is the one that includes "proxy".
     */
    private static CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestByokProviders(com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        builder.suggest("proxy");
        builder.suggest("gemini");
        builder.suggest("ollama");
        builder.suggest("groq");
        builder.suggest("custom");
        return CompletableFuture.completedFuture(builder.build());
    }

    /**
     * Used by the key, clearkey, model and thinking nodes.
     */
    private static CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestByokKeyedProviders(com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        // Same as the provider list, without "proxy".
        builder.suggest("gemini");
        builder.suggest("ollama");
        builder.suggest("groq");
        builder.suggest("custom");
        return CompletableFuture.completedFuture(builder.build());
    }

    /**
     * Suggestions depend on the provider word already typed. If the provider argument is not in
     * the context yet, getString throws and the empty catch leaves provider null. Likewise, a null
     * from ByokProvider.parse or from thinkingLevels leaves the list empty. Only when parse
     * recognizes the word and returns levels does, for example, "thinking gemini " list those
     * levels.
     */
    private static CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestByokThinking(CommandContext<CommandSourceStack> context, com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        ByokProvider provider = null;
        try {
            provider = ByokProvider.parse(StringArgumentType.getString(context, "provider"));
        } catch (Exception ignored) {
        }
        // Both null checks are needed, because either an unrecognized provider or one without
        // thinking levels would otherwise throw here.
        if (provider != null && provider.thinkingLevels() != null) {
            for (String level : provider.thinkingLevels()) {
                builder.suggest(level);
            }
        }
        return CompletableFuture.completedFuture(builder.build());
    }

    /**
     * These words are hints only, since any single word parses and reaches setByokMode.
     */
    private static CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggestByokModes(com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        builder.suggest("chat");
        builder.suggest("responses");
        return CompletableFuture.completedFuture(builder.build());
    }

}

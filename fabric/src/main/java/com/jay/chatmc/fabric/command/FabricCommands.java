/*
 * Registers the chat-assistant commands on a Fabric server and turns each command into a call on
 * one shared NexaService. register hooks Fabric's command registration event, and registerCommands
 * builds five command trees, each gated by a "nexa.use" permission check, with some leaves also
 * requiring "nexa.admin". Every executor resolves the calling player, wraps the source and player
 * in a FabricCommandContext, and passes it to the service, which does the real work and sends the
 * player feedback. Executors return 1 on success and 0 on failure, which Brigadier reports as the
 * command result.
 */
package com.jay.chatmc.fabric.command;

import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.common.provider.ProviderType;
import com.jay.chatmc.fabric.network.NexaOpenGuiPayload;
import com.jay.chatmc.fabric.util.PrivilegeUtil;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FabricCommands {
    /**
     * Not instantiable; every member is static and receives the service as a parameter instead of
     * holding it in a field.
     */
    private FabricCommands() {}

    /**
     * Registration runs inside the event callback because a dispatcher only exists once Fabric
     * fires the event. The registry access and environment arguments are ignored, so the same
     * trees are registered in every environment, and each lambda captures this one service
     * instance.
     */
    public static void register(NexaService service) {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                registerCommands(service, dispatcher));
    }

    /**
     * Builds the trees /nexa, /nexa-gui, /nex-gui, /nex-config and /nex-byok. A requires clause on
     * a node hides that node and everything under it from sources that fail the check, so a
     * "nexa.admin" gate on a sub-literal removes only that branch. The literals "confirm" and
     * "cancel" sit beside the greedy "message" argument, so typing exactly one of those words runs
     * the control handler instead of sending it as chat.
     */
    private static void registerCommands(NexaService service, CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("nexa")
                        .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.use"))
                        .then(Commands.literal("confirm").executes(ctx -> executeControl(service, ctx, true)))
                        .then(Commands.literal("cancel").executes(ctx -> executeControl(service, ctx, false)))
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(ctx -> executeChat(service, ctx))
                                .suggests((context, builder) -> {
                                    // The hint is shown only while nothing has been typed after
                                    // "/nexa ": it suggests an empty string with a gray "Type your
                                    // message" tooltip. Once any character is typed,
                                    // builder.build() returns no suggestions.
                                    if (builder.getRemaining().isEmpty()) {
                                        builder.suggest("", Component.literal("Type your message").withStyle(ChatFormatting.GRAY));
                                    }
                                    return CompletableFuture.completedFuture(builder.build());
                                }))
        );

        // /nexa-gui and /nex-gui are registered separately with identical permission checks and
        // executors, so either name opens the same GUI.
        dispatcher.register(
                Commands.literal("nexa-gui")
                        .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.use"))
                        .executes(ctx -> executeOpenGui(service, ctx))
        );

        // Alias short command
        dispatcher.register(
                Commands.literal("nex-gui")
                        .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.use"))
                        .executes(ctx -> executeOpenGui(service, ctx))
        );

        // The integer bounds are enforced by Brigadier before any executor runs. For example,
        // "limits maxrequests 20" fails to parse because the range is 1 to 15, while "limits
        // cooldown" accepts 0 or any larger int. The mode, limits-status, custom-show and
        // automessages branches need only "nexa.use".
        dispatcher.register(
                Commands.literal("nex-config")
                        .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.use"))
                        .then(Commands.literal("clearchat").executes(ctx -> executeClear(service, ctx)))
                        .then(Commands.literal("feedback")
                                .then(Commands.argument("message", StringArgumentType.greedyString())
                                        .executes(ctx -> executeFeedback(service, ctx))))
                        .then(Commands.literal("mode")
                                .then(Commands.literal("show").executes(ctx -> executeModeShow(service, ctx)))
                                .then(Commands.argument("mode", StringArgumentType.word())
                                        .suggests((c, builder) -> suggestAgentModes(builder))
                                        .executes(ctx -> executeModeSet(service, ctx, false))))
                        .then(Commands.literal("limits")
                                .then(Commands.literal("status").executes(ctx -> executeLimitsStatus(service, ctx)))
                                .then(Commands.literal("maxrequests")
                                        .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                        .then(Commands.argument("value", IntegerArgumentType.integer(1, 15))
                                                .executes(ctx -> executeLimitsMaxRequests(service, ctx))))
                                .then(Commands.literal("cooldown")
                                        .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                        .then(Commands.argument("seconds", IntegerArgumentType.integer(0))
                                                .executes(ctx -> executeLimitsCooldown(service, ctx)))))
                        .then(Commands.literal("custom")
                            .then(Commands.literal("name")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> executeCustomName(service, ctx))))
                            .then(Commands.literal("prompt")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .then(Commands.argument("prompt", StringArgumentType.greedyString())
                                        .executes(ctx -> executeCustomPrompt(service, ctx))))
                            .then(Commands.literal("show").executes(ctx -> executeCustomShow(service, ctx)))
                            .then(Commands.literal("reset")
                                .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.admin"))
                                .executes(ctx -> executeCustomReset(service, ctx))))
                        .then(Commands.literal("automessages")
                            .then(Commands.literal("enable").executes(ctx -> executeAutoMessagesToggle(service, ctx, true)))
                            .then(Commands.literal("disable").executes(ctx -> executeAutoMessagesToggle(service, ctx, false)))
                            .then(Commands.literal("status").executes(ctx -> executeAutoMessagesStatus(service, ctx))))
        );

        // None of the BYOK branches adds a "nexa.admin" check, so any player with "nexa.use" can
        // reach them. Model suggestions read the configuration stored under the calling player's
        // UUID.
        dispatcher.register(
                Commands.literal("nex-byok")
                        .requires(source -> PrivilegeUtil.hasPermission(source, "nexa.use"))
                        .then(Commands.literal("status").executes(ctx -> executeByokStatus(service, ctx)))
                        .then(Commands.literal("toggle")
                                .then(Commands.literal("enable").executes(ctx -> executeByokToggle(service, ctx, true)))
                                .then(Commands.literal("disable").executes(ctx -> executeByokToggle(service, ctx, false))))
                        .then(Commands.literal("provider")
                                .then(Commands.argument("provider", StringArgumentType.word())
                                        .suggests((c, builder) -> suggestByokProviders(builder))
                                        .executes(ctx -> executeByokProvider(service, ctx))))
                        .then(Commands.literal("apikey")
                                .then(Commands.argument("key", StringArgumentType.greedyString())
                                        .executes(ctx -> executeByokApiKey(service, ctx))))
                        .then(Commands.literal("endpoint")
                                .then(Commands.argument("url", StringArgumentType.greedyString())
                                        .executes(ctx -> executeByokEndpoint(service, ctx))))
                        .then(Commands.literal("model")
                                .then(Commands.argument("model", StringArgumentType.greedyString())
                                        .suggests((c, builder) -> suggestByokModels(service, c, builder))
                                        .executes(ctx -> executeByokModel(service, ctx))))
                        .then(Commands.literal("tools")
                                .then(Commands.literal("enable").executes(ctx -> executeByokTools(service, ctx, true)))
                                .then(Commands.literal("disable").executes(ctx -> executeByokTools(service, ctx, false))))
                        .then(Commands.literal("test").executes(ctx -> executeByokTest(service, ctx)))
        );
    }

    /**
     * The service parameter is not used here: the GUI is opened client-side by sending a payload.
     * canSend is true only if the client has declared that it can receive this payload type.
     * Otherwise the player gets a failure message and the command returns 0. getPlayerOrException
     * throws a CommandSyntaxException for non-player sources such as the console, and Brigadier
     * reports it as a command error.
     */
    private static int executeOpenGui(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        if (ServerPlayNetworking.canSend(player, NexaOpenGuiPayload.TYPE)) {
            ServerPlayNetworking.send(player, new NexaOpenGuiPayload());
            return 1;
        }
        source.sendFailure(Component.literal("Could not open GUI: client does not support Nexa GUI packets."));
        return 0;
    }

    /**
     * The whole remainder of the input is the message. The result depends on the service: 1 if
     * submitChat accepted the message, 0 otherwise.
     */
    private static int executeChat(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        String message = StringArgumentType.getString(context, "message");
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        return service.submitChat(commandContext, message) ? 1 : 0;
    }

    /**
     * Shared by "confirm" (approved = true) and "cancel" (approved = false). It always returns 1,
     * leaving any feedback about whether something was waiting for approval to the service.
     */
    private static int executeControl(NexaService service, CommandContext<CommandSourceStack> context, boolean approved) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.handleControlCommand(commandContext, approved);
        return 1;
    }

    /**
     * Handles "/nex-config clearchat" by passing the player's context to the service.
     */
    private static int executeClear(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.clearChatHistory(commandContext);
        return 1;
    }

    /**
     * The feedback text is a greedy argument, so it includes every word after "feedback".
     */
    private static int executeFeedback(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        String message = StringArgumentType.getString(context, "message");
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.handleFeedback(commandContext, message);
        return 1;
    }

    /**
     * The mode word is validated before the player is resolved, so an unknown mode fails with a
     * syntax error and the service is never called.
     */
    private static int executeModeSet(NexaService service, CommandContext<CommandSourceStack> context, boolean serverWide) throws CommandSyntaxException {
        String rawMode = StringArgumentType.getString(context, "mode");
        AgentMode mode = agentModeOrError(context, rawMode);
        FabricCommandContext commandContext = new FabricCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.setPlayerAgentMode(commandContext, mode);
        return 1;
    }

    /**
     * Shows the current mode to the caller only; no arguments are read.
     */
    private static int executeModeShow(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        FabricCommandContext commandContext = new FabricCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.showAgentMode(commandContext);
        return 1;
    }

    /**
     * Readable by anyone with "nexa.use"; changing limits goes through the admin-gated handlers
     * below.
     */
    private static int executeLimitsStatus(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        FabricCommandContext commandContext = new FabricCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.showAgentLimits(commandContext);
        return 1;
    }

    /**
     * Brigadier has already limited the value to 1 to 15, so the service never sees a number
     * outside that range from this command.
     */
    private static int executeLimitsMaxRequests(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        int value = IntegerArgumentType.getInteger(context, "value");
        FabricCommandContext commandContext = new FabricCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.updateMaxRequests(commandContext, value);
        return 1;
    }

    /**
     * Only the lower bound of 0 is enforced here; any upper limit on the cooldown is left to the
     * service.
     */
    private static int executeLimitsCooldown(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        int seconds = IntegerArgumentType.getInteger(context, "seconds");
        FabricCommandContext commandContext = new FabricCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.updateGlobalCooldown(commandContext, seconds);
        return 1;
    }

    /**
     * Offers the same two fixed words whatever has been typed. The argument is a plain word, so
     * other text still parses and is rejected later by agentModeOrError.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestAgentModes(SuggestionsBuilder builder) {
        builder.suggest("ask");
        builder.suggest("autonomous");
        return java.util.concurrent.CompletableFuture.completedFuture(builder.build());
    }

    /**
     * AgentMode.parse returns null for a word it does not recognize. That case is turned into a
     * CommandSyntaxException from Brigadier's literal-incorrect type, carrying "Unknown mode: "
     * plus the raw word, so the player sees an error instead of the service receiving a null mode.
     */
    private static AgentMode agentModeOrError(CommandContext<CommandSourceStack> context, String rawMode) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        AgentMode mode = AgentMode.parse(rawMode);
        if (mode == null) {
            throw com.mojang.brigadier.exceptions.CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect()
                    .create("Unknown mode: " + rawMode);
        }
        return mode;
    }

    /**
     * The name is read before the permission check, but nothing is done with it when the check
     * fails.
     */
    private static int executeCustomName(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        String name = StringArgumentType.getString(context, "name");

        // Singleplayer check - allow without permission check
        MinecraftServer server = source.getServer();
        // isDedicatedServer is false for an integrated server, so every caller there passes this
        // check without "nexa.admin".
        boolean isSingleplayer = !server.isDedicatedServer();
        if (!isSingleplayer && !PrivilegeUtil.hasPermission(source, "nexa.admin")) {
            source.sendFailure(Component.literal("You need nexa.admin to change custom AI settings."));
            return 0;
        }

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setCustomAiName(commandContext, name);
        return 1;
    }

    /**
     * Uses the same dedicated-server permission rule as executeCustomName. Unlike that method, it
     * returns the service's boolean, so a prompt the service refuses yields 0.
     */
    private static int executeCustomPrompt(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        String prompt = StringArgumentType.getString(context, "prompt");

        // Singleplayer check - allow without permission check
        MinecraftServer server = source.getServer();
        boolean isSingleplayer = !server.isDedicatedServer();
        if (!isSingleplayer && !PrivilegeUtil.hasPermission(source, "nexa.admin")) {
            source.sendFailure(Component.literal("You need nexa.admin to change custom AI settings."));
            return 0;
        }

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        return service.setCustomPersonalityPrompt(commandContext, prompt) ? 1 : 0;
    }

    /**
     * Same permission rule as the other custom setters. On success the service resets both the
     * custom name and the custom prompt state it keeps.
     */
    private static int executeCustomReset(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();

        // Singleplayer check - allow without permission check
        MinecraftServer server = source.getServer();
        boolean isSingleplayer = !server.isDedicatedServer();
        if (!isSingleplayer && !PrivilegeUtil.hasPermission(source, "nexa.admin")) {
            source.sendFailure(Component.literal("You need nexa.admin to change custom AI settings."));
            return 0;
        }

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.resetCustomSettings(commandContext);
        return 1;
    }

    /**
     * Read-only view of the custom settings; it needs no "nexa.admin" and has no in-method
     * permission check.
     */
    private static int executeCustomShow(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.showCustomSettings(commandContext);
        return 1;
    }

    /**
     * Shared by "enable" and "disable" through the boolean flag, which is passed straight to the
     * service.
     */
    private static int executeAutoMessagesToggle(NexaService service, CommandContext<CommandSourceStack> context, boolean enable) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setAutoMessagesEnabled(commandContext, enable);
        return 1;
    }

    /**
     * Reports whether automatic messages are on, as decided by the service.
     */
    private static int executeAutoMessagesStatus(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.showAutoMessagesStatus(commandContext);
        return 1;
    }

    // BYOK Command Handlers
    private static int executeByokStatus(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Shows the caller's BYOK configuration. What is included is decided by the service.
        var source = context.getSource();
        var player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.showByokStatus(commandContext);
        return 1;
    }

    /**
     * "toggle enable" and "toggle disable" both reach this method. The flag is forwarded as is, so
     * calling "enable" twice passes true twice.
     */
    private static int executeByokToggle(NexaService service, CommandContext<CommandSourceStack> context, boolean enable) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.toggleByok(commandContext, enable);
        return 1;
    }

    /**
     * The provider is a single word and is not checked here against ProviderType; any word typed
     * reaches the service, which decides how to handle an unknown one.
     */
    private static int executeByokProvider(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        String provider = StringArgumentType.getString(context, "provider");
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setByokProvider(commandContext, provider);
        return 1;
    }

    /**
     * The greedy argument takes everything after "apikey", spaces included, and passes it to the
     * service without trimming or checking it.
     */
    private static int executeByokApiKey(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        String key = StringArgumentType.getString(context, "key");
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setByokApiKey(commandContext, key);
        return 1;
    }

    /**
     * The endpoint URL is taken as the rest of the line and is not parsed or validated in this
     * class.
     */
    private static int executeByokEndpoint(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        String url = StringArgumentType.getString(context, "url");
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setByokEndpoint(commandContext, url);
        return 1;
    }

    /**
     * The model name is free text. Suggestions from suggestByokModels are only hints, so names
     * outside the predefined list are still passed to the service.
     */
    private static int executeByokModel(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        String model = StringArgumentType.getString(context, "model");
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setByokModel(commandContext, model);
        return 1;
    }

    /**
     * Enables or disables tool use for the caller's BYOK setup through the service, using the same
     * boolean-flag pattern as the other toggles.
     */
    private static int executeByokTools(NexaService service, CommandContext<CommandSourceStack> context, boolean enable) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setByokToolsEnabled(commandContext, enable);
        return 1;
    }

    /**
     * Starts a connection test through the service and returns 1 right away. A failed test is not
     * reported through this return value.
     */
    private static int executeByokTest(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        var player = source.getPlayerOrException();
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.testByokConnection(commandContext);
        return 1;
    }

    /**
     * Produces one suggestion per ProviderType constant, using its id as the inserted text and its
     * display name as a gray tooltip, so a new constant appears here without changing this method.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestByokProviders(SuggestionsBuilder builder) {
        for (ProviderType type : ProviderType.values()) {
            builder.suggest(type.id(), Component.literal(type.displayName()).withStyle(ChatFormatting.GRAY));
        }
        return java.util.concurrent.CompletableFuture.completedFuture(builder.build());
    }

    /**
     * Suggests the predefined models of the provider in the caller's saved configuration. If there
     * is no configuration or no provider, nothing is suggested. Any exception, including the one
     * getPlayerOrException throws for non-player sources, is swallowed, so the builder's current
     * suggestions are returned instead of the suggestion request failing.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestByokModels(NexaService service, CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        try {
            var source = context.getSource();
            var player = source.getPlayerOrException();
            FabricCommandContext commandContext = new FabricCommandContext(context.getSource(), player);
            // The configuration is looked up by the player's UUID in the world data exposed
            // through the command context, so each player sees suggestions for their own provider.
            com.jay.chatmc.common.provider.ByokConfig config = commandContext.worldData().getByokConfig(player.getUUID());
            if (config != null && config.providerType() != null) {
                for (String model : config.providerType().getPredefinedModels()) {
                    builder.suggest(model);
                }
            }
        } catch (Exception e) {
            // Ignore errors during suggestion generation
        }
        return java.util.concurrent.CompletableFuture.completedFuture(builder.build());
    }
}

/*
 * Registers the mod's Forge chat commands with Brigadier and turns each executed command into one
 * NexaService call. registerCommands builds five roots, /nexa, /nexa-gui, /nex-gui, /nex-config
 * and /nex-byok, each gated by ForgePrivilegeUtil's nexa.use check, with nexa.admin added on the
 * limits setters and the custom-AI edits. Every handler gets the caller through
 * getPlayerOrException and wraps source and player in a ForgeCommandContext, so each command needs
 * a player source. Handlers return 1 on success and 0 when they report a failure themselves, and
 * the custom-AI handlers repeat the admin check at run time, skipping it on a non-dedicated
 * server.
 */
package com.jay.chatmc.forge.command;

import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.common.provider.ByokConfig;
import com.jay.chatmc.common.provider.ProviderType;
import com.jay.chatmc.forge.network.NexaNetworkForge;
import com.jay.chatmc.forge.network.NexaOpenGuiPacket;
import com.jay.chatmc.forge.util.ForgePrivilegeUtil;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * The class has only static members, and the private constructor keeps instances from being made.
 */
public final class ForgeCommands {

    private ForgeCommands() {}

    /**
     * Register all NexaAI commands.
     *
     * @param dispatcher The command dispatcher
     * @param service The platform-agnostic service
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, NexaService service) {
        // Delegates to registerCommands; every handler lambda captures this one service, so all
        // commands act on the same NexaService.
        registerCommands(service, dispatcher);
    }

    /**
     * Under /nexa, the literals confirm and cancel sit beside a greedy message argument. Brigadier
     * prefers a matching literal child, so /nexa confirm runs the control handler instead of being
     * sent as chat, while any other text becomes the message.
     */
    private static void registerCommands(NexaService service, CommandDispatcher<CommandSourceStack> dispatcher) {
        // /nexa command
        dispatcher.register(Commands.literal("nexa")
            .requires(source -> ForgePrivilegeUtil.hasPermission(source, "nexa.use"))

            .then(Commands.literal("confirm")
                .executes(context -> executeControl(service, context, true)))

            .then(Commands.literal("cancel")
                .executes(context -> executeControl(service, context, false)))

            .then(Commands.argument("message", StringArgumentType.greedyString())
                .executes(context -> executeChat(service, context))
                .suggests((context, builder) -> {
                    // An empty suggestion with a grey tooltip acts as a typing hint only while
                    // nothing has been entered; after the first character, no suggestions are
                    // offered.
                    if (builder.getRemaining().isEmpty()) {
                        builder.suggest("", Component.literal("Type your message").withStyle(ChatFormatting.GRAY));
                    }
                    // Suggestions are built synchronously, so an already completed future is
                    // returned.
                    return CompletableFuture.completedFuture(builder.build());
                }))
        );

        // /nexa-gui and /nex-gui command
        dispatcher.register(Commands.literal("nexa-gui")
            .requires(source -> ForgePrivilegeUtil.hasPermission(source, "nexa.use"))
            .executes(context -> executeOpenGui(service, context))
        );

        // A second root with the same permission and handler as /nexa-gui, registered on its own
        // rather than as a redirect.
        dispatcher.register(Commands.literal("nex-gui")
            .requires(source -> ForgePrivilegeUtil.hasPermission(source, "nexa.use"))
            .executes(context -> executeOpenGui(service, context))
        );

        // /nex-config command
        dispatcher.register(Commands.literal("nex-config")
            .requires(source -> ForgePrivilegeUtil.hasPermission(source, "nexa.use"))

            .then(Commands.literal("clearchat")
                .executes(context -> executeClear(service, context)))

            .then(Commands.literal("feedback")
                .then(Commands.argument("message", StringArgumentType.greedyString())
                    .executes(context -> executeFeedback(service, context))))

            .then(Commands.literal("mode")
                .then(Commands.literal("show")
                    .executes(context -> executeModeShow(service, context)))
                .then(Commands.argument("mode", StringArgumentType.word())
                    .suggests((c, builder) -> suggestAgentModes(builder))
                    .executes(context -> executeModeSet(service, context, false))))

            .then(Commands.literal("limits")
                .then(Commands.literal("status")
                    .executes(context -> executeLimitsStatus(service, context)))
                .then(Commands.literal("maxrequests")
                    .requires(source -> ForgePrivilegeUtil.hasPermission(source, "nexa.admin"))
                    .then(Commands.argument("value", IntegerArgumentType.integer(1, 15))
                        .executes(context -> executeLimitsMaxRequests(service, context))))
                .then(Commands.literal("cooldown")
                    .requires(source -> ForgePrivilegeUtil.hasPermission(source, "nexa.admin"))
                    .then(Commands.argument("seconds", IntegerArgumentType.integer(0))
                        .executes(context -> executeLimitsCooldown(service, context)))))

            .then(Commands.literal("custom")
                .then(Commands.literal("name")
                    .requires(source -> ForgePrivilegeUtil.hasPermission(source, "nexa.admin"))
                    .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(context -> executeCustomName(service, context))))
                .then(Commands.literal("prompt")
                    .requires(source -> ForgePrivilegeUtil.hasPermission(source, "nexa.admin"))
                    .then(Commands.argument("prompt", StringArgumentType.greedyString())
                        .executes(context -> executeCustomPrompt(service, context))))
                .then(Commands.literal("reset")
                    .requires(source -> ForgePrivilegeUtil.hasPermission(source, "nexa.admin"))
                    .executes(context -> executeCustomReset(service, context)))
                .then(Commands.literal("show")
                    .executes(context -> executeCustomShow(service, context))))

            .then(Commands.literal("automessages")
                .then(Commands.literal("enable")
                    .executes(context -> executeAutoMessagesToggle(service, context, true)))
                .then(Commands.literal("disable")
                    .executes(context -> executeAutoMessagesToggle(service, context, false)))
                .then(Commands.literal("status")
                    .executes(context -> executeAutoMessagesStatus(service, context))))
        );

        // /nex-byok command
        dispatcher.register(Commands.literal("nex-byok")
            .requires(source -> ForgePrivilegeUtil.hasPermission(source, "nexa.use"))

            .then(Commands.literal("status")
                .executes(context -> executeByokStatus(service, context)))

            .then(Commands.literal("toggle")
                .then(Commands.literal("enable")
                    .executes(context -> executeByokToggle(service, context, true)))
                .then(Commands.literal("disable")
                    .executes(context -> executeByokToggle(service, context, false))))

            .then(Commands.literal("provider")
                .then(Commands.argument("provider", StringArgumentType.word())
                    .suggests((c, builder) -> suggestByokProviders(builder))
                    .executes(context -> executeByokProvider(service, context))))

            .then(Commands.literal("apikey")
                .then(Commands.argument("key", StringArgumentType.greedyString())
                    .executes(context -> executeByokApiKey(service, context))))

            .then(Commands.literal("endpoint")
                .then(Commands.argument("url", StringArgumentType.greedyString())
                    .executes(context -> executeByokEndpoint(service, context))))

            .then(Commands.literal("model")
                .then(Commands.argument("model", StringArgumentType.greedyString())
                    .suggests((c, builder) -> suggestByokModels(service, c, builder))
                    .executes(context -> executeByokModel(service, context))))

            .then(Commands.literal("tools")
                .then(Commands.literal("enable")
                    .executes(context -> executeByokTools(service, context, true)))
                .then(Commands.literal("disable")
                    .executes(context -> executeByokTools(service, context, false))))

            .then(Commands.literal("test")
                .executes(context -> executeByokTest(service, context)))
        );
    }

    /**
     * Asks the caller's client to open the chat screen by sending an empty NexaOpenGuiPacket over
     * the Forge channel to that player alone.
     */
    private static int executeOpenGui(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        // For a non-player source, getPlayerOrException throws a CommandSyntaxException, which
        // Brigadier reports as the command's error, so nothing is sent.
        ServerPlayer player = source.getPlayerOrException();

        try {
            // Sending the packet only asks the client to open the screen; the server does not
            // track whether it actually opened.
            NexaNetworkForge.CHANNEL.send(new NexaOpenGuiPacket(), PacketDistributor.PLAYER.with(player));
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Could not open GUI: networking error."));
            return 0;
        }
    }

    /**
     * The greedy argument passes the whole rest of the line to the service; the result is 1 only
     * when submitChat returns true, so a rejected message counts as a failed command.
     */
    private static int executeChat(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String message = StringArgumentType.getString(context, "message");
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        return service.submitChat(commandContext, message) ? 1 : 0;
    }

    /**
     * approved is true for /nexa confirm and false for /nexa cancel; the service decides what it
     * applies to, and the command always returns 1.
     */
    private static int executeControl(NexaService service, CommandContext<CommandSourceStack> context, boolean approved) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.handleControlCommand(commandContext, approved);
        return 1;
    }

    private static int executeClear(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        // The clearing itself is done by the service for this caller's context, and the command
        // always returns 1.
        service.clearChatHistory(commandContext);
        return 1;
    }

    /**
     * The feedback text is the rest of the line after the feedback literal, passed on unchanged.
     */
    private static int executeFeedback(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String message = StringArgumentType.getString(context, "message");
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.handleFeedback(commandContext, message);
        return 1;
    }

    /**
     * The mode text is parsed before the player is looked up, so an unknown mode is rejected even
     * for a non-player source; the mode is then set only for the calling player through
     * setPlayerAgentMode.
     */
    private static int executeModeSet(NexaService service, CommandContext<CommandSourceStack> context, boolean serverWide) throws CommandSyntaxException {
        String rawMode = StringArgumentType.getString(context, "mode");
        AgentMode mode = agentModeOrError(context, rawMode);
        // The same source supplies both the command stack and the player, so the context always
        // names the caller.
        ForgeCommandContext commandContext = new ForgeCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.setPlayerAgentMode(commandContext, mode);
        return 1;
    }

    /**
     * This only asks the service to show the mode, and nothing is changed here.
     */
    private static int executeModeShow(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ForgeCommandContext commandContext = new ForgeCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.showAgentMode(commandContext);
        return 1;
    }

    /**
     * status has no admin requirement at registration, unlike the maxrequests and cooldown setters
     * beside it.
     */
    private static int executeLimitsStatus(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ForgeCommandContext commandContext = new ForgeCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.showAgentLimits(commandContext);
        return 1;
    }

    /**
     * value is bounded to 1 through 15 by IntegerArgumentType at registration, so Brigadier
     * rejects 0 or 16 before this runs, and the service only sees that range.
     */
    private static int executeLimitsMaxRequests(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        int value = IntegerArgumentType.getInteger(context, "value");
        ForgeCommandContext commandContext = new ForgeCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.updateMaxRequests(commandContext, value);
        return 1;
    }

    /**
     * seconds has a lower bound of 0 and no upper bound, so 0 is accepted and any int up to
     * Integer.MAX_VALUE reaches the service.
     */
    private static int executeLimitsCooldown(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        int seconds = IntegerArgumentType.getInteger(context, "seconds");
        ForgeCommandContext commandContext = new ForgeCommandContext(context.getSource(), context.getSource().getPlayerOrException());
        service.updateGlobalCooldown(commandContext, seconds);
        return 1;
    }

    /**
     * Offers ask and autonomous as hints only; what a typed word means is decided by
     * AgentMode.parse in agentModeOrError, not by this list.
     */
    private static CompletableFuture<Suggestions> suggestAgentModes(SuggestionsBuilder builder) {
        builder.suggest("ask");
        builder.suggest("autonomous");
        return CompletableFuture.completedFuture(builder.build());
    }

    /**
     * Turns a null from AgentMode.parse into a CommandSyntaxException, built from Brigadier's
     * literalIncorrect type with the raw text in it, so the service never receives a null mode.
     */
    private static AgentMode agentModeOrError(CommandContext<CommandSourceStack> context, String rawMode) throws CommandSyntaxException {
        AgentMode mode = AgentMode.parse(rawMode);
        if (mode != null) {
            return mode;
        }
        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect().create("Unknown mode: " + rawMode);
    }

    private static int executeCustomName(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String name = StringArgumentType.getString(context, "name");
        // Check if singleplayer - players can always edit their own custom AI there
        boolean isSingleplayer = !source.getServer().isDedicatedServer();
        // An integrated server, including one opened to LAN, is not dedicated and skips this
        // check; on a dedicated server, a caller without nexa.admin gets a failure message and 0
        // instead of an exception.
        if (!isSingleplayer && !ForgePrivilegeUtil.hasPermission(source, "nexa.admin")) {
            source.sendFailure(Component.literal("You need nexa.admin to change custom AI settings."));
            return 0;
        }
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        // This is reached only after the check passes, and the name may contain spaces because it
        // is a greedy argument.
        service.setCustomAiName(commandContext, name);
        return 1;
    }

    private static int executeCustomPrompt(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String prompt = StringArgumentType.getString(context, "prompt");
        // Check if singleplayer - players can always edit their own custom AI there
        boolean isSingleplayer = !source.getServer().isDedicatedServer();
        // Same dedicated-server rule and failure message as in executeCustomName.
        if (!isSingleplayer && !ForgePrivilegeUtil.hasPermission(source, "nexa.admin")) {
            source.sendFailure(Component.literal("You need nexa.admin to change custom AI settings."));
            return 0;
        }
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        // Unlike the name setter, the result follows the service's boolean, so a prompt the
        // service refuses gives 0.
        return service.setCustomPersonalityPrompt(commandContext, prompt) ? 1 : 0;
    }

    private static int executeCustomReset(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        // Check if singleplayer - players can always edit their own custom AI there
        boolean isSingleplayer = !source.getServer().isDedicatedServer();
        // Same rule again; on an integrated server, anyone who reaches this node can reset the
        // custom settings.
        if (!isSingleplayer && !ForgePrivilegeUtil.hasPermission(source, "nexa.admin")) {
            source.sendFailure(Component.literal("You need nexa.admin to change custom AI settings."));
            return 0;
        }
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        // The reset itself is done by the service; this handler only gates it and always returns 1
        // after the call.
        service.resetCustomSettings(commandContext);
        return 1;
    }

    /**
     * Showing the custom settings has no admin requirement, either at registration or here.
     */
    private static int executeCustomShow(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.showCustomSettings(commandContext);
        return 1;
    }

    /**
     * enable comes from which literal was used, enable or disable, not from an argument.
     */
    private static int executeAutoMessagesToggle(NexaService service, CommandContext<CommandSourceStack> context, boolean enable) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.setAutoMessagesEnabled(commandContext, enable);
        return 1;
    }

    /**
     * The read-only counterpart of the toggle above.
     */
    private static int executeAutoMessagesStatus(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.showAutoMessagesStatus(commandContext);
        return 1;
    }

    /**
     * Shows the caller's BYOK state; like the other BYOK handlers, it adds no check of its own
     * beyond the root's nexa.use.
     */
    private static int executeByokStatus(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.showByokStatus(commandContext);
        return 1;
    }

    /**
     * enable is fixed by the literal that was used, toggle enable or toggle disable.
     */
    private static int executeByokToggle(NexaService service, CommandContext<CommandSourceStack> context, boolean enable) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.toggleByok(commandContext, enable);
        return 1;
    }

    /**
     * The provider word is passed through as typed; unlike modes, it is not parsed here, and the
     * listed suggestions do not limit what may be entered.
     */
    private static int executeByokProvider(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String provider = StringArgumentType.getString(context, "provider");
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.setByokProvider(commandContext, provider);
        return 1;
    }

    /**
     * greedyString keeps the rest of the line, spaces included, as the key, which is handed to the
     * service unchanged.
     */
    private static int executeByokApiKey(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String key = StringArgumentType.getString(context, "key");
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.setByokApiKey(commandContext, key);
        return 1;
    }

    /**
     * The URL is likewise the whole rest of the line and is not checked for form here.
     */
    private static int executeByokEndpoint(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String url = StringArgumentType.getString(context, "url");
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.setByokEndpoint(commandContext, url);
        return 1;
    }

    /**
     * The model is free text; suggestByokModels only offers hints, so names outside a provider's
     * predefined list still reach setByokModel.
     */
    private static int executeByokModel(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String model = StringArgumentType.getString(context, "model");
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.setByokModel(commandContext, model);
        return 1;
    }

    /**
     * Turns BYOK tool use on or off according to the literal that was used.
     */
    private static int executeByokTools(NexaService service, CommandContext<CommandSourceStack> context, boolean enable) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.setByokToolsEnabled(commandContext, enable);
        return 1;
    }

    /**
     * Returns 1 whatever testByokConnection goes on to report, so the command's result does not
     * show whether the connection works.
     */
    private static int executeByokTest(NexaService service, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ForgeCommandContext commandContext = new ForgeCommandContext(source, player);
        service.testByokConnection(commandContext);
        return 1;
    }

    /**
     * Suggests every ProviderType id in enum order, each with its display name as a grey tooltip.
     */
    private static CompletableFuture<Suggestions> suggestByokProviders(SuggestionsBuilder builder) {
        for (ProviderType type : ProviderType.values()) {
            builder.suggest(type.id(),
                Component.literal(type.displayName()).withStyle(ChatFormatting.GRAY));
        }
        return CompletableFuture.completedFuture(builder.build());
    }

    /**
     * Suggests the predefined models of the provider in the caller's saved BYOK config, which is
     * looked up by the player's UUID.
     */
    private static CompletableFuture<Suggestions> suggestByokModels(NexaService service, CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        try {
            ServerPlayer player = context.getSource().getPlayerOrException();
            ForgeCommandContext commandContext = new ForgeCommandContext(context.getSource(), player);
            ByokConfig config = commandContext.worldData().getByokConfig(player.getUUID());
            // A null config, or a config with no provider type, leaves the builder empty.
            if (config != null && config.providerType() != null) {
                // The models are suggested in the order getPredefinedModels returns them, one
                // suggestion per entry.
                String[] models = config.providerType().getPredefinedModels();
                for (String model : models) {
                    builder.suggest(model);
                }
            }
        } catch (Exception ignored) {
            // Best-effort suggestions
        }
        // Any exception, including one from a non-player source, still yields a completed result
        // with whatever was added, so typing never shows an error.
        return CompletableFuture.completedFuture(builder.build());
    }
}

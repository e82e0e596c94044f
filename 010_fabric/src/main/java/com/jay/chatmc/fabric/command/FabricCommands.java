/*
 * Wires three chat command trees (/nexa, /nex-config, /nex-byok) into Fabric command registration
 * and turns each executed command into one NexaService call. register hooks a callback that builds
 * the trees in registerCommands, and each leaf's executes lambda routes to a private handler. A
 * handler reads its typed argument from the Brigadier context, wraps the source and its player in
 * a FabricCommandContext and hands off, leaving replies to the service. Handlers return 1 after
 * handing off and 0 when they refuse locally. Suggestion providers fill the builder synchronously
 * and return an already completed future.
 */
package com.jay.chatmc.fabric.command;

import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.common.provider.ByokConfig;
import com.jay.chatmc.common.provider.ProviderType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Registers Brigadier commands for Fabric and connects them to the shared NexaService.
 */
public final class FabricCommands {
    /**
     * Private constructor with no body; every member is static, so the class is never
     * instantiated.
     */
    private FabricCommands() {
    }

    /**
     * Nothing is added to a dispatcher here. registerCommands runs each time Fabric fires
     * CommandRegistrationCallback, using the service captured by the lambda. This must therefore
     * be called before that event fires, or the commands never appear.
     */
    public static void register(NexaService service) {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            registerCommands(service, dispatcher));
    }

    /**
     * method_9247 is given only a keyword, while method_9244 is given a name plus an argument
     * type. The string read by each handler must match that name exactly. Every greedyString
     * argument takes the rest of the line, spaces included, so it is always the last node of its
     * branch. Under "mode", the literal "show" sits beside the word argument; Brigadier prefers a
     * matching literal, so "mode show" runs executeModeShow and is never parsed as a mode.
     */
    private static void registerCommands(NexaService service, CommandDispatcher<class_2168> dispatcher) {
        // /nexa <message>
        dispatcher.register(class_2170.method_9247("nexa")
            .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                .executes(ctx -> executeChat(service, ctx))
                .suggests((context, builder) -> {
                    // Nothing is typed yet here, so the builder's remaining text is empty.
                    String remaining = builder.getRemaining();
                    // The hint is offered only while nothing has been typed; once the player
                    // starts the message, no suggestions are offered at all.
                    if (remaining.isEmpty()) {
                        // An empty suggestion whose tooltip is the hint text, so the client shows
                        // guidance without inserting anything into the message.
                        builder.suggest("", class_2561.method_43470("Type your message").method_27692(class_124.field_1080));
                    }
                    return java.util.concurrent.CompletableFuture.completedFuture(builder.build());
                })));

        // /nex-config <subcommand>
        dispatcher.register(class_2170.method_9247("nex-config")
            .then(class_2170.method_9247("clearchat")
                .executes(ctx -> executeClear(service, ctx)))
            .then(class_2170.method_9247("feedback")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                    .executes(ctx -> executeFeedback(service, ctx))))
            .then(class_2170.method_9247("mode")
                .then(class_2170.method_9247("show")
                    .executes(ctx -> executeModeShow(service, ctx)))
                .then(class_2170.method_9244("mode", StringArgumentType.word())
                    .suggests((c, builder) -> suggestAgentModes(builder))
                    .executes(ctx -> executeModeSet(service, ctx, false))))
            .then(class_2170.method_9247("limits")
                .then(class_2170.method_9247("status")
                    .executes(ctx -> executeLimitsStatus(service, ctx)))
                .then(class_2170.method_9247("maxrequests")
                    .then(class_2170.method_9244("value", IntegerArgumentType.integer(1, 15))
                        .executes(ctx -> executeLimitsMaxRequests(service, ctx))))
                .then(class_2170.method_9247("cooldown")
                    .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(0))
                        .executes(ctx -> executeLimitsCooldown(service, ctx)))))
            .then(class_2170.method_9247("custom")
                .then(class_2170.method_9247("name")
                    .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                        .executes(ctx -> executeCustomName(service, ctx))))
                .then(class_2170.method_9247("prompt")
                    .then(class_2170.method_9244("prompt", StringArgumentType.greedyString())
                        .executes(ctx -> executeCustomPrompt(service, ctx))))
                .then(class_2170.method_9247("reset")
                    .executes(ctx -> executeCustomReset(service, ctx)))
                .then(class_2170.method_9247("show")
                    .executes(ctx -> executeCustomShow(service, ctx)))));

        // /nex-byok <subcommand>
        dispatcher.register(class_2170.method_9247("nex-byok")
            .then(class_2170.method_9247("status")
                .executes(ctx -> executeByokStatus(service, ctx)))
            .then(class_2170.method_9247("toggle")
                .then(class_2170.method_9247("enable")
                    .executes(ctx -> executeByokToggle(service, ctx, true)))
                .then(class_2170.method_9247("disable")
                    .executes(ctx -> executeByokToggle(service, ctx, false))))
            .then(class_2170.method_9247("provider")
                .then(class_2170.method_9244("provider", StringArgumentType.word())
                    .suggests((c, builder) -> suggestByokProviders(builder))
                    .executes(ctx -> executeByokProvider(service, ctx))))
            .then(class_2170.method_9247("apikey")
                .then(class_2170.method_9244("key", StringArgumentType.greedyString())
                    .executes(ctx -> executeByokApiKey(service, ctx))))
            .then(class_2170.method_9247("endpoint")
                .then(class_2170.method_9244("url", StringArgumentType.greedyString())
                    .executes(ctx -> executeByokEndpoint(service, ctx))))
            .then(class_2170.method_9247("model")
                .then(class_2170.method_9244("model", StringArgumentType.greedyString())
                    .suggests((c, builder) -> suggestByokModels(service, c, builder))
                    .executes(ctx -> executeByokModel(service, ctx))))
            .then(class_2170.method_9247("tools")
                .then(class_2170.method_9247("enable")
                    .executes(ctx -> executeByokTools(service, ctx, true)))
                .then(class_2170.method_9247("disable")
                    .executes(ctx -> executeByokTools(service, ctx, false))))
            .then(class_2170.method_9247("test")
                .executes(ctx -> executeByokTest(service, ctx))));
    }

    // ===== Chat Commands =====

    private static int executeChat(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();
        String message = StringArgumentType.getString(context, "message");

        // The request gate is keyed by the player's method_5667 value and runs before handleChat,
        // so a refused message never reaches the service. On refusal the player gets a warning and
        // the handler returns 0 instead of 1.
        if (!service.tryStartRequest(player.method_5667())) {
            source.method_9213(class_2561.method_43470("Please wait for Nexa to respond before sending another message.")
                    .method_27692(class_124.field_1054));
            return 0;
        }

        // The context is built only after the gate passes, pairing the command source with its
        // player for the service.
        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.handleChat(commandContext, message);

        return 1;
    }

    private static int executeClear(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        // Clearing is delegated entirely to the service; this handler has no checks of its own and
        // always returns 1.
        service.clearChatHistory(commandContext);

        return 1;
    }

    private static int executeFeedback(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();
        // The feedback text comes from a greedy argument, so it holds the whole rest of the line,
        // spaces included.
        String message = StringArgumentType.getString(context, "message");

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.handleFeedback(commandContext, message);

        return 1;
    }

    // ===== Mode/Limits Commands =====

    private static int executeModeSet(NexaService service, CommandContext<class_2168> context, boolean serverScope)
            throws CommandSyntaxException {
        // The raw word is whatever the player typed; the suggestions listed by suggestAgentModes
        // do not restrict it.
        String rawMode = StringArgumentType.getString(context, "mode");
        // Parsing happens before the service context is built, so an unknown mode throws here and
        // setPlayerAgentMode is never reached.
        AgentMode mode = agentModeOrError(context, rawMode);

        FabricCommandContext commandContext = new FabricCommandContext(
                context.getSource(),
                context.getSource().method_9207()
        );
        service.setPlayerAgentMode(commandContext, mode);

        return 1;
    }

    private static int executeModeShow(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        FabricCommandContext commandContext = new FabricCommandContext(
            context.getSource(),
            context.getSource().method_9207()
        );
        // Showing the mode needs no argument; the service reads the state for the player in the
        // context.
        service.showAgentMode(commandContext);
        return 1;
    }

    private static int executeLimitsStatus(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        FabricCommandContext commandContext = new FabricCommandContext(
            context.getSource(),
            context.getSource().method_9207()
        );
        // Only the player's context is passed; reading and formatting the limits is left to the
        // service.
        service.showAgentLimits(commandContext);
        return 1;
    }

    private static int executeLimitsMaxRequests(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        // The argument node is bounded to 1..15, so Brigadier rejects input such as 0 or 16 at
        // parse time. This handler therefore only ever sees values in that range.
        int value = IntegerArgumentType.getInteger(context, "value");
        FabricCommandContext commandContext = new FabricCommandContext(
            context.getSource(),
            context.getSource().method_9207()
        );
        service.updateMaxRequests(commandContext, value);
        return 1;
    }

    private static int executeLimitsCooldown(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        // The bound here is a minimum of 0 with no maximum, so 0 is accepted and any value up to
        // Integer.MAX_VALUE reaches updateGlobalCooldown unchanged.
        int seconds = IntegerArgumentType.getInteger(context, "seconds");
        FabricCommandContext commandContext = new FabricCommandContext(
            context.getSource(),
            context.getSource().method_9207()
        );
        service.updateGlobalCooldown(commandContext, seconds);
        return 1;
    }

    /**
     * Offers exactly two fixed words. Typing anything else still reaches agentModeOrError, which
     * does the real validation.
     */
    private static CompletableFuture<Suggestions> suggestAgentModes(SuggestionsBuilder builder) {
        builder.suggest("ask");
        builder.suggest("autonomous");
        return java.util.concurrent.CompletableFuture.completedFuture(builder.build());
    }

    private static AgentMode agentModeOrError(CommandContext<class_2168> context, String rawMode)
            throws CommandSyntaxException {
        // A null result from AgentMode.parse is treated as an unknown mode.
        AgentMode mode = AgentMode.parse(rawMode);
        if (mode == null) {
            // Throwing a CommandSyntaxException makes Brigadier report the failure to the player
            // as a command error. The rejected text is included in the message, for example
            // "Unknown mode: fast".
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect().create("Unknown mode: " + rawMode);
        }
        return mode;
    }

    // ===== Custom Settings Commands =====

    private static int executeCustomName(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();
        String name = StringArgumentType.getString(context, "name");

        // isSingleplayer is the negation of method_3816 on the source's method_9211 result. The
        // operator rule below is applied only when this flag is false.
        boolean isSingleplayer = !source.method_9211().method_3816();
        // A non-singleplayer source must pass method_9259(2), or the change is refused with 0.
        // executeCustomPrompt and executeCustomReset repeat this same check, so any change to the
        // rule must be made in all three. executeCustomShow has no such check.
        if (!isSingleplayer && !source.method_9259(2)) {
            source.method_9213(class_2561.method_43470("Only operators can change custom AI settings on servers."));
            return 0;
        }

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        // The name comes from a greedy argument, so a multi-word name such as "Red Fox" arrives as
        // one string.
        service.setCustomAiName(commandContext, name);

        return 1;
    }

    private static int executeCustomPrompt(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();
        String prompt = StringArgumentType.getString(context, "prompt");

        // Same permission gate as executeCustomName, checked before the service context is
        // created.
        boolean isSingleplayer = !source.method_9211().method_3816();
        if (!isSingleplayer && !source.method_9259(2)) {
            source.method_9213(class_2561.method_43470("Only operators can change custom AI settings on servers."));
            return 0;
        }

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        // Unlike the other handlers, the result comes from the service. If
        // setCustomPersonalityPrompt returns false, the command reports 0, not 1.
        return service.setCustomPersonalityPrompt(commandContext, prompt) ? 1 : 0;
    }

    private static int executeCustomReset(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();

        // Same permission gate again; a refused reset never touches the stored settings.
        boolean isSingleplayer = !source.method_9211().method_3816();
        if (!isSingleplayer && !source.method_9259(2)) {
            source.method_9213(class_2561.method_43470("Only operators can change custom AI settings on servers."));
            return 0;
        }

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.resetCustomSettings(commandContext);

        return 1;
    }

    private static int executeCustomShow(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        // Read-only display, so it runs without the operator check used by the other custom
        // subcommands.
        service.showCustomSettings(commandContext);

        return 1;
    }

    // ===== BYOK Commands =====

    private static int executeByokStatus(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        // Status display is fully delegated; this handler only supplies the player context.
        service.showByokStatus(commandContext);

        return 1;
    }

    private static int executeByokToggle(NexaService service, CommandContext<class_2168> context, boolean enable)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        // A single handler serves both the "enable" and "disable" literals; the boolean is fixed
        // by the lambda in registerCommands.
        service.toggleByok(commandContext, enable);

        return 1;
    }

    private static int executeByokProvider(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();
        // The provider word is passed on as typed. The suggestions list ProviderType ids, but this
        // handler does not check the input against them.
        String provider = StringArgumentType.getString(context, "provider");

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setByokProvider(commandContext, provider);

        return 1;
    }

    private static int executeByokApiKey(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();
        // The key is a greedy argument, so everything after "apikey" is passed on as one string,
        // spaces included.
        String key = StringArgumentType.getString(context, "key");

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setByokApiKey(commandContext, key);

        return 1;
    }

    private static int executeByokEndpoint(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();
        // The endpoint is taken greedily as the rest of the line and handed over without any
        // parsing here.
        String url = StringArgumentType.getString(context, "url");

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setByokEndpoint(commandContext, url);

        return 1;
    }

    private static int executeByokModel(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();
        // The model is free text; the suggestions from suggestByokModels are only hints and do not
        // limit what reaches setByokModel.
        String model = StringArgumentType.getString(context, "model");

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        service.setByokModel(commandContext, model);

        return 1;
    }

    private static int executeByokTools(NexaService service, CommandContext<class_2168> context, boolean enable)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        // As with toggle, the enable flag comes from which literal matched, not from a parsed
        // argument.
        service.setByokToolsEnabled(commandContext, enable);

        return 1;
    }

    private static int executeByokTest(NexaService service, CommandContext<class_2168> context)
            throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();

        FabricCommandContext commandContext = new FabricCommandContext(source, player);
        // The connection test is started by the service; this handler returns 1 as soon as the
        // call returns.
        service.testByokConnection(commandContext);

        return 1;
    }

    private static CompletableFuture<Suggestions> suggestByokProviders(SuggestionsBuilder builder) {
        // Adds one suggestion per ProviderType constant, in declaration order. The suggested text
        // is the type's id, and its display name is shown as the tooltip.
        for (ProviderType type : ProviderType.values()) {
            builder.suggest(type.id(), class_2561.method_43470(type.displayName()).method_27692(class_124.field_1080));
        }
        return java.util.concurrent.CompletableFuture.completedFuture(builder.build());
    }

    /**
     * Suggestions depend on the player's saved BYOK configuration, looked up through the world
     * data by the same method_5667 value used for chat requests. So the list changes after the
     * provider is changed.
     */
    private static CompletableFuture<Suggestions> suggestByokModels(NexaService service, CommandContext<class_2168> context, SuggestionsBuilder builder) {
        // Get server and player for context
        try {
            class_2168 source = context.getSource();
            class_3222 player = source.method_9207();
            FabricCommandContext commandContext = new FabricCommandContext(source, player);
            
            // Get the player's configured provider to suggest appropriate models
            ByokConfig config = commandContext.worldData().getByokConfig(player.method_5667());
            // With no stored config, or a config with no provider yet, nothing is suggested and
            // the builder is returned empty.
            if (config != null && config.providerType() != null) {
                // Each predefined model of the configured provider becomes one plain suggestion
                // with no tooltip.
                String[] models = config.providerType().getPredefinedModels();
                for (String model : models) {
                    builder.suggest(model);
                }
            }
        } catch (Exception e) {
            // If anything goes wrong (e.g., command not run by player), just return empty suggestions
        }
        // Reached on success and after any caught exception alike, so the future always completes,
        // holding whatever suggestions were added before a failure.
        return java.util.concurrent.CompletableFuture.completedFuture(builder.build());
    }
}

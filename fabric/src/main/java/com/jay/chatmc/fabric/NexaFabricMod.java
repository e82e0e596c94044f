/*
 * Sets up the server-side half of the mod at load time. It reads the mod version, registers four
 * clientbound and two serverbound payload types, and attaches receivers for both serverbound ones.
 * A screenshot response completes the future waiting under its request id in
 * FabricCommandContext.PENDING_SCREENSHOTS. A config update runs its command line as the sending
 * player. It then builds one AiClient and one NexaService that share a logger adapter, and passes
 * them to command and player-event registration; the static getters expose these instances
 * afterwards.
 */
package com.jay.chatmc.fabric;

import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.fabric.command.FabricCommandContext;
import com.jay.chatmc.fabric.command.FabricCommands;
import com.jay.chatmc.fabric.event.FabricPlayerEvents;
import com.jay.chatmc.fabric.network.NexaActionPayload;
import com.jay.chatmc.fabric.network.NexaChatPayload;
import com.jay.chatmc.fabric.network.NexaConfigUpdatePayload;
import com.jay.chatmc.fabric.network.NexaOpenGuiPayload;
import com.jay.chatmc.fabric.network.NexaScreenshotRequestPayload;
import com.jay.chatmc.fabric.network.NexaScreenshotResponsePayload;
import com.jay.chatmc.fabric.util.FabricLogger;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric entrypoint for the Nexa integration module.
 *
 * <p>This class wires the common Nexa service with the Fabric networking and command systems. Networking
 * payload types and their receivers are registered here.
 */
public final class NexaFabricMod implements ModInitializer {
    public static final String MOD_ID = "nexa";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * These static fields stay null until onInitialize runs, so the getters below return null if
     * called earlier.
     */
    private static NexaService service;
    private static AiClient aiClient;
    private static String modVersion;

    public static NexaService getService() {
        return service;
    }

    public static AiClient getAiClient() {
        return aiClient;
    }

    public static String getModVersion() {
        return modVersion;
    }

    @Override
    public void onInitialize() {
        // Falls back to "unknown" when the loader has no container for MOD_ID.
        modVersion = FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        // Register custom payload types for S2C communication
        PayloadTypeRegistry.clientboundPlay().register(NexaChatPayload.TYPE, NexaChatPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NexaActionPayload.TYPE, NexaActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NexaScreenshotRequestPayload.TYPE, NexaScreenshotRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NexaOpenGuiPayload.TYPE, NexaOpenGuiPayload.CODEC);

        // Register custom payload types for C2S communication
        PayloadTypeRegistry.serverboundPlay().register(NexaScreenshotResponsePayload.TYPE, NexaScreenshotResponsePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(NexaScreenshotResponsePayload.TYPE, (payload, context) -> {
            // Removing the entry rather than reading it means each request id completes at most
            // once; a reply with an unknown or already-used id finds null and is dropped.
            CompletableFuture<String> future = FabricCommandContext.PENDING_SCREENSHOTS.remove(payload.requestId());
            if (future != null) {
                future.complete(payload.base64Image());
            }
        });
        // Register config update receiver (C2S)
        PayloadTypeRegistry.serverboundPlay().register(
                NexaConfigUpdatePayload.TYPE,
                NexaConfigUpdatePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                NexaConfigUpdatePayload.TYPE,
                (payload, context) -> {
                    // Run the received command line as the sending player, with chat output suppressed,
                    // so the regular command permission checks and validation apply
                    context.server().execute(() -> {
                        CommandSourceStack source = context.player()
                                .createCommandSourceStack()
                                .withSuppressedOutput();
                        // performPrefixedCommand accepts the line with or without a leading slash.
                        context.server().getCommands().performPrefixedCommand(source, payload.commandLine());
                    });
                });

        // One adapter wraps LOGGER and is shared by the AI client and the service.
        FabricLogger loggerAdapter = new FabricLogger(LOGGER);
        aiClient = new AiClient(loggerAdapter);
        // The service is built after aiClient because it takes that client as a constructor
        // argument.
        service = new NexaService(loggerAdapter, aiClient);

        // Commands and player events are registered only after both objects exist, so their
        // handlers receive non-null instances.
        FabricCommands.register(service);
        FabricPlayerEvents.register(service, aiClient);

        LOGGER.info("Nexa Fabric module initialized for version {}", modVersion);
    }
}

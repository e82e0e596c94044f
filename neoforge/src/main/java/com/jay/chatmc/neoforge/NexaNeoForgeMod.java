/*
 * Starts the mod on NeoForge. The constructor records the mod version and adds listeners to the
 * mod event bus for common setup, client-only key and screen setup, and payload registration.
 * Common setup then builds the shared AiClient and NexaService. Game-bus handlers and other
 * classes read these from static fields, so they stay null until that setup has run.
 */
package com.jay.chatmc.neoforge;

import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.neoforge.client.NexaClientNeoForge;
import com.jay.chatmc.neoforge.client.NexaNeoForgeKeyMappings;
import com.jay.chatmc.neoforge.command.NeoForgeCommands;
import com.jay.chatmc.neoforge.event.NeoForgePlayerEvents;
import com.jay.chatmc.neoforge.network.NexaNetworkNeoForge;
import com.jay.chatmc.neoforge.util.NeoForgeLogger;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(NexaNeoForgeMod.MOD_ID)
public final class NexaNeoForgeMod {

    public static final String MOD_ID = "nexa";

    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Static so that event handlers and other classes can reach the one service through the
     * getter; it is null before commonSetup.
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

    /**
     * The loader calls this with the mod's own event bus and container; only listeners are
     * attached here, and the real objects are built later in commonSetup.
     */
    public NexaNeoForgeMod(IEventBus modBus, ModContainer container) {
        modVersion = container.getModInfo().getVersion().toString();
        modBus.addListener(FMLCommonSetupEvent.class, NexaNeoForgeMod::commonSetup);

        // The client-only listeners are registered only when running on the client dist.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            modBus.addListener(FMLClientSetupEvent.class, NexaClientNeoForge::onClientSetup);
            modBus.addListener(RegisterKeyMappingsEvent.class, NexaNeoForgeKeyMappings::registerKeys);
        }

        modBus.addListener(RegisterPayloadHandlersEvent.class, NexaNetworkNeoForge::register);
    }

    public static void commonSetup(FMLCommonSetupEvent event) {
        // Both the client and the service get one adapter, so they log through the same mod
        // logger.
        NeoForgeLogger loggerAdapter = new NeoForgeLogger(LOGGER);
        aiClient = new AiClient(loggerAdapter);
        // The service is built after the client because it takes the client as a dependency.
        service = new NexaService(loggerAdapter, aiClient);
        NeoForgePlayerEvents.register(service, aiClient);
        LOGGER.info("Nexa NeoForge module initialized for version {}", modVersion);
    }

    /**
     * The annotation registers this class automatically; its handlers use the static service that
     * commonSetup assigns.
     */
    @EventBusSubscriber(modid = NexaNeoForgeMod.MOD_ID)
    public static class GameEvents {

        @SubscribeEvent
        public static void onRegisterCommands(RegisterCommandsEvent event) {
            // Passes whatever service reference exists now, so this relies on commonSetup having
            // already run; otherwise null is handed to the command registrar.
            NeoForgeCommands.register(event.getDispatcher(), service);
        }

        @SubscribeEvent
        public static void onServerStarting(ServerStartingEvent event) {
            // Only logs; commands are added in onRegisterCommands.
            LOGGER.info("Nexa commands registered for server starting");
        }
    }
}

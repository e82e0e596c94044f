/*
 * The Forge entry point. Its constructor reads the mod version from the mod list, or uses
 * "unknown". Common setup then builds one AiClient and one NexaService that share a ForgeLogger
 * adapter, and registers player events and networking. Results are kept in static fields that
 * other code reads through the getters, which return null until setup has run. A nested subscriber
 * on the Forge bus registers commands with the service.
 */
package com.jay.chatmc.forge;

import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.forge.command.ForgeCommands;
import com.jay.chatmc.forge.event.ForgePlayerEvents;
import com.jay.chatmc.forge.network.NexaNetworkForge;
import com.jay.chatmc.forge.util.ForgeLogger;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(NexaForgeMod.MOD_ID)
@Mod.EventBusSubscriber(modid = NexaForgeMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NexaForgeMod {

    public static final String MOD_ID = "nexa";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Static so the static event handlers and the getters can share the instances that commonSetup
     * creates.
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

    public NexaForgeMod() {
        // In Forge, this constructor is wired via @Mod(NexaForgeMod.MOD_ID).

        // Read the version from the mod metadata.
        // Falls back to "unknown" if the container cannot be found.
        modVersion = ModList.getModContainerById(MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    @SubscribeEvent
    public static void commonSetup(FMLCommonSetupEvent event) {
        ForgeLogger loggerAdapter = new ForgeLogger(LOGGER);
        // The AiClient must be created first because NexaService and the player events take it.
        aiClient = new AiClient(loggerAdapter);
        service = new NexaService(loggerAdapter, aiClient);
        ForgePlayerEvents.register(service, aiClient);
        NexaNetworkForge.register();
        LOGGER.info("Nexa Forge module initialized for version {}", modVersion);
    }

    /**
     * Listens on the Forge bus rather than the mod bus, which is where RegisterCommandsEvent and
     * ServerStartingEvent arrive.
     */
    @Mod.EventBusSubscriber(modid = MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class ForgeEvents {

        @SubscribeEvent
        public static void onRegisterCommands(RegisterCommandsEvent event) {
            // Passes service as it is when the event fires, so it is null if commands register
            // before commonSetup has run.
            ForgeCommands.register(event.getDispatcher(), NexaForgeMod.service);
        }

        @SubscribeEvent
        public static void onServerStarting(ServerStartingEvent event) {
            // Only logs; the commands themselves are registered in onRegisterCommands.
            LOGGER.info("Nexa commands registered for server starting");
        }
    }
}

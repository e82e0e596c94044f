/*
 * Registers the mod's event handlers on NeoForge's game bus when the mod is constructed, then
 * stores the running server in a static field once startup completes.
 */
package com.jay.chatmc;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@Mod("chatmc")
public class ChatMC {
    public static final String MODID = "chatmc";

    /**
     * Null until ServerStartedEvent fires, so readers must handle null before then.
     */
    public static MinecraftServer serverInstance = null; // ← globalny dostęp
    
    public ChatMC(IEventBus modEventBus) {
        modEventBus.addListener(this::setup);
        
        // Registering this instance lets the instance method onServerStarted receive events.
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(new PlayerEvents());
        // Passing the class rather than an instance means only its static subscriber methods are
        // registered.
        NeoForge.EVENT_BUS.register(ModCommands.class);
        
        System.out.println("ChatMC v2.5-beta ported to NeoForge with enhanced features!");
    }
    
    private void setup(final FMLCommonSetupEvent event) {
    }

    @SubscribeEvent
public void onServerStarted(ServerStartedEvent event) {
    serverInstance = event.getServer();
    System.out.println("✅ Server instance captured in ChatMC!");
}

}

package com.jay.chatmc.forge.client;

import com.jay.chatmc.client.screen.NexaConfigScreen;
import com.jay.chatmc.client.state.NexaClientState;
import com.jay.chatmc.forge.network.NexaConfigUpdatePacket;
import com.jay.chatmc.forge.network.NexaNetworkForge;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Forge client-side initialization for Nexa.
 * Handles client-only setup like the config screen, networking and the chat keybinding.
 */
@Mod.EventBusSubscriber(modid = "nexa", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class NexaClientForge {
    
    /**
     * Bound to N by default; it sits on the mod bus holder class but is registered with Controls
     * by NexaForgeKeyMappings.
     */
    public static final KeyMapping chatKeyBinding = new KeyMapping("key.nexa.chat", GLFW.GLFW_KEY_N, KeyMapping.Category.MISC);
    
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Register the config screen factory using Forge's ExtensionPoint system
        ModList.getModContainerById("nexa").ifPresent(container -> {
            // The factory ignores the Minecraft instance and passes only the parent screen, so
            // closing the config screen can return to it.
            container.registerExtensionPoint(
                // Pass the expected class explicitly
                ConfigScreenHandler.ConfigScreenFactory.class,
                // The second argument is the Supplier that provides the ConfigScreenFactory instance
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                    // The ConfigScreenFactory constructor takes a lambda/BiFunction here
                    (mc, parent) -> NexaConfigScreen.createScreen(parent)
                )
            );
        });
        
        // Register network packets
        NexaNetworkForge.register();
        
        // Set up the config sender
        NexaClientState.configSender = command -> {
            // Every config command goes to the server as a packet; this sender exists only after
            // client setup has run and the network is registered above.
            NexaNetworkForge.CHANNEL.send(
                new NexaConfigUpdatePacket(command),
                PacketDistributor.SERVER.noArg()
            );
        };
    }
}

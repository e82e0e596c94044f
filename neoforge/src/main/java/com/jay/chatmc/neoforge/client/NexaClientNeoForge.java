/*
 * Sets up the client side: it defines the chat key mapping, exposes a config screen through the
 * mod container, and routes config commands from shared client code to the server as network
 * payloads.
 */
package com.jay.chatmc.neoforge.client;

import com.jay.chatmc.client.screen.NexaConfigScreen;
import com.jay.chatmc.client.state.NexaClientState;
import com.jay.chatmc.neoforge.network.NexaConfigUpdatePayload;
import com.jay.chatmc.neoforge.network.NexaNetworkNeoForge;

import net.minecraft.client.KeyMapping;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

public class NexaClientNeoForge {

    /**
     * Defaults to the N key in the misc category; NexaNeoForgeKeyMappings registers it, and the
     * client tick handler polls it.
     */
    public static final KeyMapping chatKeyBinding = new KeyMapping(
        "key.nexa.chat",
        GLFW.GLFW_KEY_N,
        KeyMapping.Category.MISC
    );

    public static void onClientSetup(FMLClientSetupEvent event) {
        // The literal id must match MOD_ID; if no container is found, no config screen is offered.
        ModList.get().getModContainerById("nexa").ifPresent(container -> {
            container.registerExtensionPoint(
                IConfigScreenFactory.class,
                (mc, parent) -> NexaConfigScreen.createScreen(parent)
            );
        });

        NexaNetworkNeoForge.register();
        // Each command the shared client state sends is wrapped in a config update payload and
        // sent to the server.
        NexaClientState.configSender = cmd -> ClientPacketDistributor.sendToServer(new NexaConfigUpdatePayload(cmd));
    }
}

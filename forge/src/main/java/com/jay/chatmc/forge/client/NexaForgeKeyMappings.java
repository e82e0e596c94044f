/*
 * Hands the chat key binding owned by NexaClientForge to Forge's key mapping registration event on
 * the client mod bus. The class holds only this static listener, so its constructor is private.
 */
package com.jay.chatmc.forge.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers Nexa keybindings so they appear in Controls.
 */
@Mod.EventBusSubscriber(modid = "nexa", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NexaForgeKeyMappings {

    private NexaForgeKeyMappings() {
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(NexaClientForge.chatKeyBinding);
    }
}

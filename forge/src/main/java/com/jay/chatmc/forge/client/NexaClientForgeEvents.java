/*
 * Polls the chat key after each client tick and opens a new NexaChatScreen for every press it
 * finds.
 */
package com.jay.chatmc.forge.client;

import com.jay.chatmc.client.screen.NexaChatScreen;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reads the chat key registered by NexaForgeKeyMappings; without it pressing the key opens nothing.
 */
@Mod.EventBusSubscriber(modid = "nexa", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NexaClientForgeEvents {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        // consumeClick is drained in a loop, so every press queued since the last tick is used up
        // and none carries over to a later tick.
        while (NexaClientForge.chatKeyBinding.consumeClick()) {
            Minecraft.getInstance().setScreenAndShow(new NexaChatScreen());
        }
    }
}

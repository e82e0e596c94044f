/*
 * Opens the chat screen from the client tick each time the chat key has been pressed.
 */
package com.jay.chatmc.neoforge.client;

import com.jay.chatmc.client.screen.NexaChatScreen;
import com.jay.chatmc.neoforge.NexaNeoForgeMod;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = NexaNeoForgeMod.MOD_ID, value = Dist.CLIENT)
public class NexaClientNeoForgeEvents {

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Loops until consumeClick returns false, clearing every queued press; two presses in one
        // tick open a fresh screen twice.
        while (NexaClientNeoForge.chatKeyBinding.consumeClick()) {
            Minecraft.getInstance().setScreenAndShow(new NexaChatScreen());
        }
    }
}

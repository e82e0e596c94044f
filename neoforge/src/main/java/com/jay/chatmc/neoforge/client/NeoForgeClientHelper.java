/*
 * Opens a new chat screen on the client, replacing whatever screen is shown.
 */
package com.jay.chatmc.neoforge.client;

import com.jay.chatmc.client.screen.NexaChatScreen;

import net.minecraft.client.Minecraft;

public class NeoForgeClientHelper {
    public static void openGui() {
        Minecraft.getInstance().setScreenAndShow(new NexaChatScreen());
    }
}

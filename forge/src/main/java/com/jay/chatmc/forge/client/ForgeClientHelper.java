package com.jay.chatmc.forge.client;

import com.jay.chatmc.client.screen.NexaChatScreen;

import net.minecraft.client.Minecraft;

/**
 * Client-side helper for Forge.
 * Handles GUI screen opening.
 */
public class ForgeClientHelper {
    
    /**
     * Open the Nexa chat screen/GUI.
     */
    public static void openGui() {
        // A new screen instance is built on every call, so no chat screen state survives between
        // openings.
        Minecraft.getInstance().setScreenAndShow(new NexaChatScreen());
    }
}

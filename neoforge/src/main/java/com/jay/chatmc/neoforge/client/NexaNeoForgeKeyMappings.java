/*
 * Registers the chat key mapping during key mapping registration so the game lists it.
 */
package com.jay.chatmc.neoforge.client;

import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public final class NexaNeoForgeKeyMappings {
    private NexaNeoForgeKeyMappings() {}

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(NexaClientNeoForge.chatKeyBinding);
    }
}

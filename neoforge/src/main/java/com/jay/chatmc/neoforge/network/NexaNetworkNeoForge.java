/*
 * Registers the four payload types under the nexa namespace: three travel server to client, and
 * the config update travels client to server.
 */
package com.jay.chatmc.neoforge.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class NexaNetworkNeoForge {
    public static void register() {
        // No-op; payloads are registered through the event overload
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Each registration pairs a type id with its codec and handler, so both sides must
        // register the same id and codec for a payload to decode.
        final PayloadRegistrar registrar = event.registrar("nexa");
        
        registrar.playToClient(
                NexaChatPayload.TYPE,
                NexaChatPayload.CODEC,
                NexaChatPayload::handle
        );

        registrar.playToClient(
                NexaActionPayload.TYPE,
                NexaActionPayload.CODEC,
                NexaActionPayload::handle
        );

        registrar.playToClient(
                NexaOpenGuiPayload.TYPE,
                NexaOpenGuiPayload.CODEC,
                NexaOpenGuiPayload::handle
        );

        // The only payload accepted from clients, and it leads to command execution on the server.
        registrar.playToServer(
                NexaConfigUpdatePayload.TYPE,
                NexaConfigUpdatePayload.CODEC,
                NexaConfigUpdatePayload::handle
        );
    }
}

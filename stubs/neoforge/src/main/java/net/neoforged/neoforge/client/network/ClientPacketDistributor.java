// Stand-in for NeoForge's ClientPacketDistributor: sends client-to-server payloads. The stand-in
// host runs no client yet, so sends are only printed.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        System.out.println("[payload " + payload.type().id() + " -> server]");
    }
}

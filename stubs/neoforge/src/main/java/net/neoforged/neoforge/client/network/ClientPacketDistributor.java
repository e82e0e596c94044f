// Stand-in for NeoForge's ClientPacketDistributor: sends client-to-server payloads to where the stand-in host
// carries them (the game's connection); with no connection they are only printed.
package net.neoforged.neoforge.client.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    public static volatile Consumer<CustomPacketPayload> sink =
            payload -> System.out.println("[payload " + payload.type().id() + " -> server]");

    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        sink.accept(payload);
        for (CustomPacketPayload p : more) sink.accept(p);
    }
}

// Stand-in for NeoForge's PacketDistributor: sends server-to-client payloads. The stand-in host has
// no client, so a registered payload is handed to the report sink (printed by default).
package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> sink =
            (player, payload) -> System.out.println("[payload " + payload.type().id() + " -> " + player.getName().getString() + "]");

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        send(player, payload);
        for (CustomPacketPayload p : more) send(player, p);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (!PayloadRegistrar.TO_CLIENT.containsKey(payload.type())) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent to the client");
        }
        sink.accept(player, payload);
    }
}

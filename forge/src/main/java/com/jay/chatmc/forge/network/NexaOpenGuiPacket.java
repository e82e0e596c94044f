/*
 * An empty packet from the server that tells the client to open the mod's GUI.
 */
package com.jay.chatmc.forge.network;

import com.jay.chatmc.forge.client.ForgeClientHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class NexaOpenGuiPacket {
    public static final StreamCodec<RegistryFriendlyByteBuf, NexaOpenGuiPacket> STREAM_CODEC = StreamCodec.of(NexaOpenGuiPacket::encode, NexaOpenGuiPacket::decode);

    /**
     * The packet has no fields, so nothing is written, and decoding just creates a new instance.
     */
    public static void encode(RegistryFriendlyByteBuf buf, NexaOpenGuiPacket msg) {}
    public static NexaOpenGuiPacket decode(RegistryFriendlyByteBuf buf) { return new NexaOpenGuiPacket(); }

    public static void handle(NexaOpenGuiPacket msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> ClientAccess.openGui());
        ctx.setPacketHandled(true);
    }

    /**
     * `ForgeClientHelper` is reached only through this nested class, so it is resolved only when
     * the queued work first runs on the client.
     */
    private static class ClientAccess {
        private static void openGui() {
            ForgeClientHelper.openGui();
        }
    }
}

/*
 * Defines an empty payload that works as a signal: its arrival is the whole message, and it
 * carries no content.
 */
package com.jay.chatmc.fabric.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server-to-client request to open the chat screen; it carries no data.
 */
public record NexaOpenGuiPayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NexaOpenGuiPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("nexa", "open_gui"));

    /**
     * This hand-written codec writes no bytes, and decode builds a fresh empty record, so the
     * packet is nothing but its id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NexaOpenGuiPayload> CODEC = new StreamCodec<>() {
        @Override
        public NexaOpenGuiPayload decode(RegistryFriendlyByteBuf buf) {
            return new NexaOpenGuiPayload();
        }

        // Nothing is written here, so any field added to the record would also need writing here
        // and reading in decode.
        @Override
        public void encode(RegistryFriendlyByteBuf buf, NexaOpenGuiPayload payload) {
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

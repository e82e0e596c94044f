/*
 * Carries a chat message, its sender and a numeric chat type as a custom packet identified by the
 * nexa:chat_message type.
 */
package com.jay.chatmc.fabric.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Payload containing chat message information: message, sender and type.
 */
public record NexaChatPayload(String message, String sender, int chatType) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NexaChatPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("nexa", "chat_message"));

    /**
     * Encodes message and sender as UTF-8 strings, then chatType as an int, in that order.
     * Decoding reads them in the same order and passes them to the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NexaChatPayload> CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, NexaChatPayload::message, ByteBufCodecs.STRING_UTF8, NexaChatPayload::sender, ByteBufCodecs.INT, NexaChatPayload::chatType, NexaChatPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

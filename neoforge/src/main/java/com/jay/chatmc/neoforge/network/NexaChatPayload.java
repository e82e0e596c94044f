/*
 * Carries one chat line from server to client, with its sender and a numeric type. The handler
 * appends it to the client's message list and uses the type to switch the thinking indicator on or
 * off.
 */
package com.jay.chatmc.neoforge.network;

import com.jay.chatmc.client.state.NexaClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NexaChatPayload(String message, String sender, int chatType) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NexaChatPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("nexa", "chat_message"));

    /**
     * The composite codec writes the fields in the listed order. Each string is capped at 32767
     * characters, and the codec rejects longer ones.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NexaChatPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(32767), NexaChatPayload::message,
            ByteBufCodecs.stringUtf8(32767), NexaChatPayload::sender,
            ByteBufCodecs.INT, NexaChatPayload::chatType,
            NexaChatPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NexaChatPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Type 2 messages are dropped while suppressFeedback is set, before they are stored,
            // so they never touch the indicator. Types outside 0, 1 and 3 are stored but leave the
            // indicator unchanged.
            if (payload.chatType() == 2 && NexaClientState.suppressFeedback) return;
            
            NexaClientState.MESSAGES.add(new NexaClientState.ChatMessage(payload.message(), payload.sender(), payload.chatType()));
            // Type 0 starts the thinking indicator, types 1 and 3 end it
            if (payload.chatType() == 0) {
                NexaClientState.IS_THINKING.set(true);
            } else if (payload.chatType() == 1 || payload.chatType() == 3) {
                NexaClientState.IS_THINKING.set(false);
            }
        });
    }
}

/*
 * Carries one chat line from the server to the client and adds it to the shared message list in
 * `NexaClientState`. Its integer `type` also controls the client's "thinking" flag.
 */
package com.jay.chatmc.forge.network;

import com.jay.chatmc.client.state.NexaClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class NexaChatPacket {
    public String message;
    public String sender;
    public int type;

    public NexaChatPacket(String message, String sender, int type) {
        this.message = message; this.sender = sender; this.type = type;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, NexaChatPacket> STREAM_CODEC = StreamCodec.of(NexaChatPacket::encode, NexaChatPacket::decode);

    public static void encode(RegistryFriendlyByteBuf buf, NexaChatPacket msg) {
        buf.writeUtf(msg.message); buf.writeUtf(msg.sender); buf.writeInt(msg.type);
    }
    public static NexaChatPacket decode(RegistryFriendlyByteBuf buf) {
        return new NexaChatPacket(buf.readUtf(), buf.readUtf(), buf.readInt());
    }

    public static void handle(NexaChatPacket msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            // Type 2 lines are dropped completely while `suppressFeedback` is on; they are not
            // added to the list at all.
            if (msg.type == 2 && NexaClientState.suppressFeedback) return;
            NexaClientState.MESSAGES.add(new NexaClientState.ChatMessage(msg.message, msg.sender, msg.type));
            // Type 0 turns the thinking flag on and types 1 or 3 turn it off. Type 2 lines and any
            // other values leave the flag as it is.
            if (msg.type == 0) NexaClientState.IS_THINKING.set(true);
            else if (msg.type == 1 || msg.type == 3) NexaClientState.IS_THINKING.set(false);
        });
        ctx.setPacketHandled(true);
    }
}

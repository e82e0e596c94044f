/*
 * Carries a pending action from the server to the client, or a signal to clear it. `handle` stores
 * the title, summary, risk level and timeout in `NexaClientState` on the client's main thread.
 * `forAction` and `createCleared` build the two kinds of packet.
 */
package com.jay.chatmc.forge.network;

import com.jay.chatmc.client.state.NexaClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class NexaActionPacket {
    public String title;
    public String summary;
    public String riskLevel;
    public int timeoutSeconds;
    /**
     * When true, `handle` ignores the other fields and clears the pending action.
     */
    public boolean isCleared;

    public NexaActionPacket(String title, String summary, String riskLevel, int timeoutSeconds, boolean isCleared) {
        this.title = title; this.summary = summary; this.riskLevel = riskLevel; this.timeoutSeconds = timeoutSeconds; this.isCleared = isCleared;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, NexaActionPacket> STREAM_CODEC = StreamCodec.of(NexaActionPacket::encode, NexaActionPacket::decode);

    public static void encode(RegistryFriendlyByteBuf buf, NexaActionPacket msg) {
        // `decode` reads the fields in this exact order, so adding or reordering a field means
        // changing both methods together.
        buf.writeUtf(msg.title); buf.writeUtf(msg.summary); buf.writeUtf(msg.riskLevel); buf.writeInt(msg.timeoutSeconds); buf.writeBoolean(msg.isCleared);
    }

    public static NexaActionPacket decode(RegistryFriendlyByteBuf buf) {
        return new NexaActionPacket(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readInt(), buf.readBoolean());
    }

    public static void handle(NexaActionPacket msg, CustomPayloadEvent.Context ctx) {
        // The state update is queued onto the client main thread instead of running on the network
        // thread.
        ctx.enqueueWork(() -> {
            if (msg.isCleared) {
                NexaClientState.clearPendingAction();
            } else {
                NexaClientState.setPendingAction(msg.title, msg.summary, msg.riskLevel, msg.timeoutSeconds);
            }
        });
        ctx.setPacketHandled(true);
    }

    public static NexaActionPacket forAction(String title, String summary, String riskLevel, int timeoutSeconds) {
        return new NexaActionPacket(title, summary, riskLevel, timeoutSeconds, false);
    }

    public static NexaActionPacket createCleared() {
        // The empty strings and zero are filled in only because the writes in `encode` need
        // values; `handle` never reads them when `isCleared` is set.
        return new NexaActionPacket("", "", "", 0, true);
    }
}

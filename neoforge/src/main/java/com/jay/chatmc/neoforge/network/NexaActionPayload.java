/*
 * Carries a pending-action preview from server to client: a title, summary, risk level and timeout
 * in seconds, or a cleared flag telling the client to drop the preview. The hand-written codec
 * sends the fields in a fixed order, and handle applies the result to client state.
 */
package com.jay.chatmc.neoforge.network;

import com.jay.chatmc.client.state.NexaClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NexaActionPayload(String title, String summary, String riskLevel, int timeoutSeconds, boolean isCleared) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NexaActionPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("nexa", "action_preview"));

    /**
     * decode must read in exactly the order encode writes: three strings, an int, then a boolean.
     * Changing one side without the other breaks the wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NexaActionPayload> CODEC = new StreamCodec<>() {
        @Override
        public NexaActionPayload decode(RegistryFriendlyByteBuf buf) {
            String title = buf.readUtf();
            String summary = buf.readUtf();
            String riskLevel = buf.readUtf();
            int timeoutSeconds = buf.readInt();
            boolean isCleared = buf.readBoolean();
            return new NexaActionPayload(title, summary, riskLevel, timeoutSeconds, isCleared);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, NexaActionPayload payload) {
            buf.writeUtf(payload.title);
            buf.writeUtf(payload.summary);
            buf.writeUtf(payload.riskLevel);
            buf.writeInt(payload.timeoutSeconds);
            buf.writeBoolean(payload.isCleared);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static NexaActionPayload forAction(String title, String summary, String riskLevel, int timeoutSeconds) {
        return new NexaActionPayload(title, summary, riskLevel, timeoutSeconds, false);
    }

    public static NexaActionPayload createCleared() {
        // The empty strings and zero are placeholders; handle looks only at isCleared for this
        // payload.
        return new NexaActionPayload("", "", "", 0, true);
    }

    public static void handle(NexaActionPayload payload, IPayloadContext context) {
        // enqueueWork moves the state change off the network thread onto the main game thread.
        context.enqueueWork(() -> {
            if (payload.isCleared()) {
                NexaClientState.clearPendingAction();
            } else {
                NexaClientState.setPendingAction(payload.title(), payload.summary(), payload.riskLevel(), payload.timeoutSeconds());
            }
        });
    }
}

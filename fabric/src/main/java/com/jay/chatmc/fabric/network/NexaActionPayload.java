/*
 * A custom network packet that carries a pending action preview (title, summary, risk level,
 * timeout in seconds) to the client, or a cleared marker that tells the client to drop the
 * preview. TYPE registers it under the nexa:action_preview id, and CODEC turns it to and from
 * bytes.
 */
package com.jay.chatmc.fabric.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record NexaActionPayload(
        String title,
        String summary,
        String riskLevel,
        int timeoutSeconds,
        boolean isCleared
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NexaActionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("nexa", "action_preview"));

    /**
     * decode must read fields in exactly the order encode writes them: three UTF strings, an int,
     * then a boolean; reordering either side garbles every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NexaActionPayload> CODEC = new StreamCodec<>() {
        @Override
        public NexaActionPayload decode(final RegistryFriendlyByteBuf buf) {
            final String title = buf.readUtf();
            final String summary = buf.readUtf();
            final String riskLevel = buf.readUtf();
            final int timeoutSeconds = buf.readInt();
            final boolean isCleared = buf.readBoolean();
            return new NexaActionPayload(title, summary, riskLevel, timeoutSeconds, isCleared);
        }

        @Override
        public void encode(final RegistryFriendlyByteBuf buf, final NexaActionPayload payload) {
            buf.writeUtf(payload.title());
            buf.writeUtf(payload.summary());
            buf.writeUtf(payload.riskLevel());
            buf.writeInt(payload.timeoutSeconds());
            buf.writeBoolean(payload.isCleared());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static NexaActionPayload forAction(
            final String title,
            final String summary,
            final String riskLevel,
            final int timeoutSeconds
    ) {
        // Real previews always carry isCleared false.
        return new NexaActionPayload(title, summary, riskLevel, timeoutSeconds, false);
    }

    /**
     * The content fields are filled with placeholders, and only isCleared marks this as a clear
     * request rather than a preview.
     */
    public static NexaActionPayload createCleared() {
        return new NexaActionPayload("", "", "", 0, true);
    }
}

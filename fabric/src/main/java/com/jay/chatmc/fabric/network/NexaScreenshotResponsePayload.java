package com.jay.chatmc.fabric.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client-to-server screenshot for a request id, as a base64 image. The whole packet must stay
 * under the 32767-byte serverbound limit, so the client sends a small enough image.
 */
public record NexaScreenshotResponsePayload(String requestId, String base64Image) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NexaScreenshotResponsePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("nexa", "screenshot_response"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NexaScreenshotResponsePayload> CODEC = new StreamCodec<>() {
        @Override
        public NexaScreenshotResponsePayload decode(RegistryFriendlyByteBuf buf) {
            // The read order must match encode: request id first, then image. Swapping either side
            // corrupts both fields.
            String requestId = buf.readUtf();
            // readUtf with no argument rejects strings over 32767 characters, so a larger base64
            // image fails to decode.
            String base64Image = buf.readUtf();
            return new NexaScreenshotResponsePayload(requestId, base64Image);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, NexaScreenshotResponsePayload payload) {
            // Fields are written in the same order decode reads them.
            buf.writeUtf(payload.requestId);
            buf.writeUtf(payload.base64Image);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries a request id from server to client to ask for a frame; the id is the only field on the
 * wire.
 */
package com.jay.chatmc.fabric.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server-to-client request for a screenshot; the client answers with the same request id.
 */
public record NexaScreenshotRequestPayload(String requestId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NexaScreenshotRequestPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("nexa", "screenshot_request"));

    /**
     * The id is a single UTF-8 string limited to 32767 characters, and composite feeds it directly
     * to the record's constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NexaScreenshotRequestPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(32767), NexaScreenshotRequestPayload::requestId,
            NexaScreenshotRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

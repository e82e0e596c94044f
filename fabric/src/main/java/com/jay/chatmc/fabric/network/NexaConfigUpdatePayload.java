/*
 * Carries one command line from the client's config screen to the server, and its wire form is a
 * single UTF-8 string.
 */
package com.jay.chatmc.fabric.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client-to-server command line from the config screen, run on the server as the sending player.
 */
public record NexaConfigUpdatePayload(String commandLine) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NexaConfigUpdatePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("nexa", "config_update"));

    /**
     * The one field is encoded as a UTF-8 string limited to 32767 characters, and composite maps
     * it straight to the record's constructor when decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NexaConfigUpdatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(32767), NexaConfigUpdatePayload::commandLine,
            NexaConfigUpdatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

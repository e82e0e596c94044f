/*
 * Sends a command line from client to server, where it runs as the sending player with its
 * feedback hidden.
 */
package com.jay.chatmc.neoforge.network;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NexaConfigUpdatePayload(String commandLine) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NexaConfigUpdatePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("nexa", "config_update"));

    /**
     * The one string field is capped at 32767 characters by the codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NexaConfigUpdatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(32767), NexaConfigUpdatePayload::commandLine,
            NexaConfigUpdatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NexaConfigUpdatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // context.player() is checked for ServerPlayer so that the command is run only when
            // the handler has a server-side player.
            if (player instanceof ServerPlayer serverPlayer) {
                // The source comes from the player, so the command runs with that player's
                // permission level. withSuppressedOutput keeps command feedback from being sent
                // back to the player.
                CommandSourceStack source = serverPlayer.createCommandSourceStack().withSuppressedOutput();
                // performPrefixedCommand accepts the line with or without a leading slash.
                source.getServer().getCommands().performPrefixedCommand(source, payload.commandLine());
            }
        });
    }
}

/*
 * Sent from the client to the server with one command line. The server runs that line as a command
 * for the sending player, with chat feedback turned off.
 */
package com.jay.chatmc.forge.network;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class NexaConfigUpdatePacket {
    public final String commandLine;

    public NexaConfigUpdatePacket(String commandLine) {
        this.commandLine = commandLine;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, NexaConfigUpdatePacket> STREAM_CODEC = StreamCodec.of(NexaConfigUpdatePacket::encode, NexaConfigUpdatePacket::decode);

    public static void encode(RegistryFriendlyByteBuf buf, NexaConfigUpdatePacket msg) {
        buf.writeUtf(msg.commandLine);
    }

    public static NexaConfigUpdatePacket decode(RegistryFriendlyByteBuf buf) {
        return new NexaConfigUpdatePacket(buf.readUtf());
    }

    public static void handle(NexaConfigUpdatePacket msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> {
            // `getSender` gives the player who sent the packet; when it is null, the packet is
            // ignored.
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                // The command runs with the sending player's own source and permissions. Its
                // output is suppressed so no feedback shows in chat.
                CommandSourceStack source = player.createCommandSourceStack().withSuppressedOutput();
                // `performPrefixedCommand` accepts the line with or without a leading slash.
                source.getServer().getCommands().performPrefixedCommand(source, msg.commandLine);
            }
        });
        ctx.setPacketHandled(true);
    }
}

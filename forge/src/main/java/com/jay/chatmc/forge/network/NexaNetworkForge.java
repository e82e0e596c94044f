/*
 * Builds the single `nexa:chat_message` channel in a static initializer. The chat, action and
 * open-GUI packets are registered to go to the client, and the config-update packet to go to the
 * server.
 */
package com.jay.chatmc.forge.network;

import net.minecraft.resources.Identifier;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.SimpleChannel;

public class NexaNetworkForge {

    /**
     * Both sides accept only this exact version, so raising it means the client and server must be
     * updated together.
     */
    private static final int PROTOCOL_VERSION = 2;

    public static final SimpleChannel CHANNEL = ChannelBuilder
            .named(Identifier.fromNamespaceAndPath("nexa", "chat_message"))
            .networkProtocolVersion(PROTOCOL_VERSION)
            .clientAcceptedVersions(Channel.VersionTest.exact(PROTOCOL_VERSION))
            .serverAcceptedVersions(Channel.VersionTest.exact(PROTOCOL_VERSION))
            .simpleChannel()
            .play().clientbound()
            .addMain(NexaChatPacket.class, NexaChatPacket.STREAM_CODEC, NexaChatPacket::handle)
            .addMain(NexaActionPacket.class, NexaActionPacket.STREAM_CODEC, NexaActionPacket::handle)
            .addMain(NexaOpenGuiPacket.class, NexaOpenGuiPacket.STREAM_CODEC, NexaOpenGuiPacket::handle)
            .serverbound()
            .addMain(NexaConfigUpdatePacket.class, NexaConfigUpdatePacket.STREAM_CODEC, NexaConfigUpdatePacket::handle)
            .build();

    /**
     * Calling this static method makes the JVM initialize the class, which builds `CHANNEL`, even
     * though the body is empty.
     */
    public static void register() {
    }
}

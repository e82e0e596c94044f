// Stand-in for Forge's ChannelBuilder: names a channel and opens a SimpleChannel on it; version settings are kept
// only for show.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

public final class ChannelBuilder {
    private final Identifier name;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    public ChannelBuilder networkProtocolVersion(int version) {
        return this;
    }

    public ChannelBuilder clientAcceptedVersions(Channel.VersionTest test) {
        return this;
    }

    public ChannelBuilder serverAcceptedVersions(Channel.VersionTest test) {
        return this;
    }

    public SimpleChannel simpleChannel() {
        return new SimpleChannel(name);
    }
}

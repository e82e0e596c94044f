// Stand-in for Forge's PacketDistributor: picks where a SimpleChannel packet goes (one player, or the server).
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(false);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(true);

    private final boolean toServer;

    private PacketDistributor(boolean toServer) {
        this.toServer = toServer;
    }

    public PacketTarget with(T target) {
        return new PacketTarget(toServer, target);
    }

    public PacketTarget noArg() {
        return new PacketTarget(toServer, null);
    }

    public record PacketTarget(boolean toServer, Object target) {
    }
}

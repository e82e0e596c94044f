// Stand-in for Minecraft's PlayerList: the players currently online.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private volatile NameAndId firstJoined;

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getName().getString().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<ServerPlayer> getPlayers() {
        // A copy here, unlike the game, which hands out its live list.
        return List.copyOf(players);
    }

    /** Stand-in: the first player placed since the server started, the owner of an integrated server. */
    public NameAndId firstJoined() {
        return firstJoined;
    }

    /** Stand-in for placing a newly connected player: puts it in the list and in its level. */
    public void add(ServerPlayer player) {
        if (firstJoined == null) firstJoined = player.nameAndId();
        player.setRemoved(false);
        players.add(player);
        player.level().addFreshEntity(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().removeEntity(player);
        player.discard();
    }
}

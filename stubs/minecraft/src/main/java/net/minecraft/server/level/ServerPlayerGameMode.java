// Stand-in for Minecraft's ServerPlayerGameMode: holds the player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private volatile GameType gameType = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    /**
     * Only stores the mode; Minecraft also updates abilities.
     */
    public boolean changeGameModeForPlayer(GameType gameType) {
        boolean changed = this.gameType != gameType;
        this.gameType = gameType;
        return changed;
    }
}

// Stand-in for Bukkit's Player.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends LivingEntity, CommandSender {
    GameMode getGameMode();

    PlayerInventory getInventory();

    /** Runs a command (no leading slash) as this player. */
    boolean performCommand(String command);

    boolean isOnline();
}

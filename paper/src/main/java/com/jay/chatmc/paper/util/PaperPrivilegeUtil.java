/*
 * Grants command privileges through nexa.admin, operator status, or, for players, creative game
 * mode.
 */
package com.jay.chatmc.paper.util;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PaperPrivilegeUtil {

    private PaperPrivilegeUtil() {
    }

    public static boolean hasCommandPrivileges(CommandSender sender) {
        if (sender.hasPermission("nexa.admin")) {
            return true;
        }
        if (sender instanceof Player player) {
            if (player.isOp()) {
                return true;
            }
            return player.getGameMode() == GameMode.CREATIVE;
        }
        // Non-player senders such as the console fall back to their own operator flag.
        return sender.isOp();
    }
}

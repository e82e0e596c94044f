package com.jay.chatmc.fabric.util;

import com.jay.chatmc.common.permission.LuckPermsBridge;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * Permission checker for Fabric that handles different server environments.
 * 
 * Handles:
 * - Single-player: the player's own permission check
 * - Dedicated server or no player: permission level check on the source
 */
public final class PrivilegeUtil {
    
    /**
     * Not instantiable; only static helpers.
     */
    private PrivilegeUtil() {
        // Utility class
    }
    
    /**
     * LuckPerms decides when it answers; otherwise nexa.admin needs command privileges and any
     * other node is granted.
     */
    public static boolean hasPermission(CommandSourceStack source, String permission) {
        if (source == null || permission == null || permission.isBlank()) return false;

        ServerPlayer player = source.getPlayer();
        if (player != null) {
            Boolean lp = LuckPermsBridge.checkPermission(player.getUUID(), permission);
            if (lp != null) return lp;
        }

        if ("nexa.admin".equals(permission)) {
            return hasCommandPrivileges(source);
        }

        return true;
    }

    /**
     * Check if the source has command privileges.
     * Works across different server environments.
     * 
     * @param source The command source to check
     * @return true if the source has elevated privileges
     */
    public static boolean hasCommandPrivileges(CommandSourceStack source) {
        // Check if this is a dedicated server environment
        boolean isDedicated = source.getServer().isDedicatedServer();
        
        ServerPlayer player = source.getPlayer();
        // The player's own check applies only to the owner of an integrated (single-player or LAN)
        // server; LAN guests and players on a dedicated server fall through to the source level
        // check below.
        if (!isDedicated && player != null && source.getServer().isSingleplayerOwner(player.nameAndId())) {
            // Single-player game: use the player's own permission check
            return player.isCreative();
        }
        
        // Dedicated server or command block: check permission level
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }
}

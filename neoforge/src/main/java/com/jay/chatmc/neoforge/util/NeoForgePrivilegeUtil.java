package com.jay.chatmc.neoforge.util;

import com.jay.chatmc.common.permission.LuckPermsBridge;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * NeoForge specific privilege check utility.
 */
public final class NeoForgePrivilegeUtil {

    private NeoForgePrivilegeUtil() {}

    /**
     * Null input, a null permission or a blank permission is denied. A LuckPerms answer wins when
     * there is one, and null means it gave none. Without an answer, only nexa.admin is checked
     * further, and every other node is allowed.
     */
    public static boolean hasPermission(CommandSourceStack source, String permission) {
        if (source == null || permission == null || permission.isBlank()) return false;

        // 1. Try LuckPerms first
        ServerPlayer player = source.getPlayer();
        if (player != null) {
            Boolean lp = LuckPermsBridge.checkPermission(player.getUUID(), permission);
            if (lp != null) return lp;
        }

        // 2. Admin check fallback
        if ("nexa.admin".equals(permission)) {
            return hasCommandPrivileges(source);
        }

        // 3. Any other permission is granted by default
        return true;
    }

    /**
     * A missing server is treated as dedicated. In single player, the world's owner is privileged
     * only in creative mode, whatever their command permission. An error while reading the
     * permission level denies.
     */
    public static boolean hasCommandPrivileges(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        boolean isDedicated = server == null || server.isDedicatedServer();
        
        // 1. Try LuckPerms first if it's a player
        ServerPlayer player = source.getPlayer();
        if (player != null) {
            Boolean lp = LuckPermsBridge.checkPermission(player.getUUID(), "nexa.admin");
            if (lp != null) return lp;
        }

        // 2. Client/Single mode - the world's owner is privileged in creative mode
        if (!isDedicated && player != null && server.isSingleplayerOwner(player.nameAndId())) {
            return player.isCreative();
        }

        // 3. Server mode - gamemaster command permission
        try {
            return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        } catch (Exception e) {
            return false;
        }
    }
}

package com.jay.chatmc.forge.util;

import com.jay.chatmc.common.permission.LuckPermsBridge;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * Forge-side permission helper.
 *
 * <p>Resolution order:</p>
 * <ol>
 *   <li>LuckPerms (when it gives an answer)</li>
 *   <li>{@code nexa.admin} special case → fall through to the vanilla
 *       op-level / singleplayer-creative check</li>
 *   <li>Otherwise unrestricted (default-allow)</li>
 * </ol>
 */
public final class ForgePrivilegeUtil {

    private ForgePrivilegeUtil() {}

    public static boolean hasPermission(CommandSourceStack source, String permission) {
        // A null source, a null permission or a blank permission is denied before LuckPerms is
        // consulted.
        if (source == null || permission == null || permission.isBlank()) return false;

        // 1. LuckPerms - authoritative when it returns a result.
        if (source.getEntity() instanceof ServerPlayer player) {
            // A null result means LuckPerms gave no answer, and checking continues. Sources that
            // are not players, such as the console, skip this step.
            Boolean lp = LuckPermsBridge
                    .checkPermission(player.getUUID(), permission);
            if (lp != null) return lp;
        }

        // 2. nexa.admin → use the vanilla op-level / singleplayer fallback.
        if ("nexa.admin".equals(permission)) {
            // nexa.admin is the only node that is not allowed by default.
            return hasCommandPrivileges(source);
        }

        // 3. Any other node without a LuckPerms override → default allow.
        return true;
    }

    /**
     * The source must not be null. Checks run in this order: LuckPerms, then the singleplayer
     * host, then the vanilla op level.
     */
    public static boolean hasCommandPrivileges(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        // Without a server instance, treat the context as dedicated.
        boolean isDedicated = server == null || server.isDedicatedServer();

        // 1. LuckPerms (if present) - authoritative for players when it returns a result.
        ServerPlayer player = source.getPlayer();
        if (player != null) {
            Boolean lp = LuckPermsBridge
                    .checkPermission(player.getUUID(), "nexa.admin");
            if (lp != null) {
                return lp;
            }
        }

        // 2. Singleplayer host has implicit admin privileges only when the
        //    host is in creative mode.
        if (!isDedicated && player != null && server.isSingleplayerOwner(player.nameAndId())) {
            // Reached only with a non-null server, because a null server counts as dedicated. A
            // host outside creative gets false here and never reaches the op check.
            return player.isCreative();
        }

        // 3. Fallback: vanilla op-level check (ops at level 2+).
        try {
            return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        } catch (Exception ignored) {
            // Treat a failing permission evaluation as not privileged.
            return false;
        }
    }
}

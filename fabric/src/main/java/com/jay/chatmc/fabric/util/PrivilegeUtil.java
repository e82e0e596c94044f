package com.jay.chatmc.fabric.util;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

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
     * Check if the source has command privileges.
     * Works across different server environments.
     * 
     * @param source The command source to check
     * @return true if the source has elevated privileges
     */
    public static boolean hasCommandPrivileges(class_2168 source) {
        // Check if this is a dedicated server environment
        boolean isDedicated = source.method_9211().method_3816();
        
        class_3222 player = source.method_44023();
        // The player's own check applies only on an integrated (single-player or LAN) server with
        // a player source; a player on a dedicated server falls through to the source level check
        // below.
        if (!isDedicated && player != null) {
            // Single-player game: use the player's own permission check
            return player.method_68878();
        }
        
        // Dedicated server or command block: check permission level
        return class_2170.field_31839.method_75022(source.method_75037());
    }
}

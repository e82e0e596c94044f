// Stand-in for Bukkit's Material: a few item kinds for the stand-in player's inventory.
package org.bukkit;

public enum Material {
    AIR, DIAMOND_SWORD, SHIELD, IRON_HELMET, OAK_LOG, BREAD, TORCH;

    public boolean isAir() {
        return this == AIR;
    }
}

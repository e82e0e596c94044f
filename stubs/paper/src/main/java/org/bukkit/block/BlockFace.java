// Stand-in for Bukkit's BlockFace: the four horizontal facings.
package org.bukkit.block;

public enum BlockFace {
    NORTH, EAST, SOUTH, WEST
}

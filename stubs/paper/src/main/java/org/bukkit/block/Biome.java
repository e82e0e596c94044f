// Stand-in for Bukkit's Biome: a few biomes, each with its minecraft key.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, DESERT, SNOWY_PLAINS, DARK_FOREST, OCEAN;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}

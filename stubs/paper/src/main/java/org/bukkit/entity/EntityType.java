// Stand-in for Bukkit's EntityType: a few mobs, each with its minecraft key.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER(false), ZOMBIE(true), SKELETON(true), CREEPER(true), PIG(false), COW(false), SHEEP(false);

    private final boolean hostile;

    EntityType(boolean hostile) {
        this.hostile = hostile;
    }

    public boolean isHostile() {
        return hostile;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}

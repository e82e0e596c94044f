// Stand-in for Bukkit's ItemMeta: only Paper's display name.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public class ItemMeta {
    private final Component displayName;

    public ItemMeta(Component displayName) {
        this.displayName = displayName;
    }

    /** Null when the item has no custom name. */
    public Component displayName() {
        return displayName;
    }
}

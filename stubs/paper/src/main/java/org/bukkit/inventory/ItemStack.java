// Stand-in for Bukkit's ItemStack: a material, an amount and optional meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private final ItemMeta meta;

    public ItemStack(Material type, int amount, ItemMeta meta) {
        this.type = type;
        this.amount = amount;
        this.meta = meta;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /**
     * Null without meta; Bukkit creates meta for any non-air item.
     */
    public ItemMeta getItemMeta() {
        return meta;
    }
}

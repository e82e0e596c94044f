// Stand-in for Minecraft's ItemStack: an item id and a count.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air", 0);

    private final Identifier item;
    private final int count;

    /** Stand-in constructor: the item is named by its id, e.g. "torch" or "minecraft:diamond_sword". */
    public ItemStack(String itemId, int count) {
        this.item = Identifier.tryParse(itemId);
        this.count = count;
    }

    public boolean isEmpty() {
        return count <= 0 || item.getPath().equals("air");
    }

    public int getCount() {
        return count;
    }

    public Component getHoverName() {
        // Made from the id, e.g. diamond_sword gives "Diamond Sword".
        StringBuilder sb = new StringBuilder();
        for (String word : item.getPath().split("_")) {
            sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(sb.toString());
    }

    public Component getDisplayName() {
        return Component.literal("[" + getHoverName().getString() + "]");
    }
}

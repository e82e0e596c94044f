// Stand-in for Minecraft's Inventory: slots 0-35 main, 36-39 armor, 40 off hand.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

public class Inventory {
    public static final int SLOT_OFFHAND = 40;

    private final ItemStack[] slots = new ItemStack[41];
    public int selected;

    public Inventory() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    /**
     * An out-of-range slot throws here, while Minecraft returns an empty stack.
     */
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack;
    }
}

// Stand-in for Bukkit's PlayerInventory: 36 main slots, armour and two hands.
package org.bukkit.inventory;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack mainHand;
    private ItemStack offHand;

    /**
     * Null until set, where Bukkit gives an AIR stack for an empty hand.
     */
    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public ItemStack getItemInOffHand() {
        return offHand;
    }

    public void setItemInMainHand(ItemStack stack) {
        mainHand = stack;
    }

    public void setItemInOffHand(ItemStack stack) {
        offHand = stack;
    }

    /** Never null; empty armour slots are null elements. */
    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmor(int slot, ItemStack stack) {
        armor[slot] = stack;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack;
    }
}

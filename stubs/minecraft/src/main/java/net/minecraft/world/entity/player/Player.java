// Stand-in for Minecraft's Player: a living entity with an inventory and a game mode.
package net.minecraft.world.entity.player;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import java.util.UUID;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();

    protected Player(EntityType<?> type, ServerLevel level, UUID uuid) {
        super(type, level, uuid, 20);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getItem(inventory.selected);
    }

    public ItemStack getOffhandItem() {
        return inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public NameAndId nameAndId() {
        return new NameAndId(getUUID(), getName().getString());
    }

    public abstract boolean isCreative();

    public abstract boolean isSpectator();
}

// Stand-in for Minecraft's Monster: a hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class Monster extends Mob implements Enemy {
    public Monster(EntityType<?> type, ServerLevel level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

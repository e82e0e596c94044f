// Stand-in for Minecraft's Mob: a living entity with its own behaviour (animals, villagers, monsters).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

import java.util.UUID;

public class Mob extends LivingEntity {
    public Mob(EntityType<?> type, ServerLevel level, float maxHealth) {
        super(type, level, UUID.randomUUID(), maxHealth);
    }
}

// Stand-in for Minecraft's EntityType: an entity kind that can create entities of itself.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Monster;

public class EntityType<T extends Entity> {
    /** Stand-in: which entity class the type creates. */
    public enum Kind { MONSTER, MOB, OTHER }

    private final Kind kind;
    private final float maxHealth;

    public EntityType(Kind kind, float maxHealth) {
        this.kind = kind;
        this.maxHealth = maxHealth;
    }

    public Entity create(ServerLevel level) {
        return switch (kind) {
            case MONSTER -> new Monster(this, level, maxHealth);
            case MOB -> new Mob(this, level, maxHealth);
            case OTHER -> new Entity(this, level);
        };
    }
}

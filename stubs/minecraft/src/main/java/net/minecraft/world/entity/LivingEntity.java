// Stand-in for Minecraft's LivingEntity: an entity with health and status effects.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class LivingEntity extends Entity {
    private final float maxHealth;
    private volatile float health;
    private final List<MobEffectInstance> effects = new ArrayList<>();

    protected LivingEntity(EntityType<?> type, ServerLevel level, UUID uuid, float maxHealth) {
        super(type, level, uuid);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(maxHealth, health));
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    /**
     * Replaces any effect of the same kind and always returns true, while Minecraft merges the new
     * effect with the active one.
     */
    public synchronized boolean addEffect(MobEffectInstance effect) {
        effects.removeIf(e -> e.effect().equals(effect.effect()));
        return effects.add(effect);
    }

    public synchronized boolean removeAllEffects() {
        boolean had = !effects.isEmpty();
        effects.clear();
        return had;
    }

    public synchronized Collection<MobEffectInstance> getActiveEffects() {
        return List.copyOf(effects);
    }
}

// Stand-in for Minecraft's BuiltInRegistries: the entity types and status effects the stand-in world knows.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = entityTypes();
    public static final Registry<MobEffect> MOB_EFFECT = mobEffects();

    private BuiltInRegistries() {
    }

    private static Registry<EntityType<?>> entityTypes() {
        MappedRegistry<EntityType<?>> r = new MappedRegistry<>(Registries.ENTITY_TYPE);
        // Only these entity types are registered in this stub, while Minecraft registers every
        // vanilla one.
        String[][] types = {
            {"zombie", "MONSTER", "20"}, {"husk", "MONSTER", "20"}, {"skeleton", "MONSTER", "20"}, {"creeper", "MONSTER", "20"},
            {"spider", "MONSTER", "16"}, {"enderman", "MONSTER", "40"}, {"witch", "MONSTER", "26"},
            {"cow", "MOB", "10"}, {"pig", "MOB", "10"}, {"sheep", "MOB", "8"}, {"chicken", "MOB", "4"}, {"horse", "MOB", "22"},
            {"wolf", "MOB", "8"}, {"cat", "MOB", "10"}, {"villager", "MOB", "20"}, {"iron_golem", "MOB", "100"},
            {"item", "OTHER", "0"}, {"arrow", "OTHER", "0"}, {"player", "OTHER", "20"}};
        for (String[] t : types) {
            r.register(Identifier.withDefaultNamespace(t[0]), new EntityType<>(EntityType.Kind.valueOf(t[1]), Float.parseFloat(t[2])));
        }
        return r;
    }

    private static Registry<MobEffect> mobEffects() {
        MappedRegistry<MobEffect> r = new MappedRegistry<>(Registries.MOB_EFFECT);
        // Only these effects are registered here, fewer than vanilla has.
        for (String id : ("speed slowness haste mining_fatigue strength instant_health instant_damage jump_boost nausea "
                + "regeneration resistance fire_resistance water_breathing invisibility blindness night_vision hunger "
                + "weakness poison wither health_boost absorption saturation glowing levitation luck slow_falling "
                + "conduit_power dolphins_grace").split(" ")) {
            r.register(Identifier.withDefaultNamespace(id), new MobEffect());
        }
        return r;
    }
}

// Stand-in for Bukkit's Registry: lookups by key for the three registries the plugin uses.
package org.bukkit;

import java.util.Arrays;

import org.bukkit.entity.EntityType;
import org.bukkit.generator.structure.Structure;
import org.bukkit.potion.PotionEffectType;

import standin.paper.PaperWorld;

public interface Registry<T> {
    Registry<PotionEffectType> POTION_EFFECT_TYPE = PotionEffectType::byKey;
    Registry<EntityType> ENTITY_TYPE = key -> Arrays.stream(EntityType.values())
            .filter(type -> type.getKey().equals(key)).findFirst().orElse(null);
    Registry<Structure> STRUCTURE = key -> key.toString().equals("minecraft:" + key.value())
            && PaperWorld.STRUCTURES.containsKey(key.value()) ? new Structure(key) : null;

    /** Null when nothing is registered under the key. */
    T get(NamespacedKey key);
}

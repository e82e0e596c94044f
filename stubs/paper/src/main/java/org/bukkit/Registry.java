// Stand-in for Bukkit's Registry: lookups by key for the two registries the plugin uses.
package org.bukkit;

import java.util.Arrays;

import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffectType;

public interface Registry<T> {
    Registry<PotionEffectType> POTION_EFFECT_TYPE = PotionEffectType::byKey;
    Registry<EntityType> ENTITY_TYPE = key -> Arrays.stream(EntityType.values())
            .filter(type -> type.getKey().equals(key)).findFirst().orElse(null);

    /** Null when nothing is registered under the key. */
    T get(NamespacedKey key);
}

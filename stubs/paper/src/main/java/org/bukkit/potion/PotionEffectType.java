// Stand-in for Bukkit's PotionEffectType: a few effects, found by key.
package org.bukkit.potion;

import java.util.List;

import org.bukkit.NamespacedKey;

public final class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost");
    /**
     * Only four effects, so byKey gives null for other vanilla effects Bukkit knows.
     */
    private static final List<PotionEffectType> ALL = List.of(SPEED, NIGHT_VISION, REGENERATION, JUMP_BOOST);

    private final NamespacedKey key;

    private PotionEffectType(String value) {
        this.key = NamespacedKey.minecraft(value);
    }

    public static PotionEffectType byKey(NamespacedKey key) {
        return ALL.stream().filter(type -> type.key.equals(key)).findFirst().orElse(null);
    }

    public NamespacedKey getKey() {
        return key;
    }
}

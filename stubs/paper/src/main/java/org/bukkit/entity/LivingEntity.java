// Stand-in for Bukkit's LivingEntity.
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity {
    double getHealth();

    /** Null when the entity has no such attribute. */
    AttributeInstance getAttribute(Attribute attribute);

    boolean addPotionEffect(PotionEffect effect);
}

// Stand-in for Bukkit's Monster: marks hostile mobs.
package org.bukkit.entity;

public interface Monster extends LivingEntity {
}

// Stand-in for Bukkit's Entity.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

public interface Entity {
    Location getLocation();

    EntityType getType();

    UUID getUniqueId();

    World getWorld();

    boolean teleport(Location location);

    List<Entity> getNearbyEntities(double x, double y, double z);

    BlockFace getFacing();
}

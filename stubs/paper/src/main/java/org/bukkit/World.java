// Stand-in for Bukkit's World (Paper flavour: keyed, spawnEntity with a reason).
package org.bukkit;

import java.io.File;

import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;

public interface World {
    File getWorldFolder();

    NamespacedKey getKey();

    <T> T getGameRuleValue(GameRule<T> rule);

    Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason);

    int getMinHeight();

    int getMaxHeight();

    Biome getBiome(int x, int y, int z);

    Biome getBiome(Location location);

    int getHighestBlockYAt(int x, int z);

    long getFullTime();

    void setFullTime(long time);

    boolean hasStorm();

    void setStorm(boolean storm);

    boolean isThundering();

    void setThundering(boolean thundering);

    Difficulty getDifficulty();
}

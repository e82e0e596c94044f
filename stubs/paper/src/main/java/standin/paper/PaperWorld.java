// Stand-in host world for the Paper server: time, weather, game rules, biomes and structures at
// fixed places, and the entities spawned in it.
package standin.paper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.potion.PotionEffect;

/**
 * Keeps time, weather and game rules as plain fields, answers biome and height queries from fixed
 * regions, and lists spawned mobs for the box search.
 */
public class PaperWorld implements World {
    /** Structure id → block position, for the vanilla locate command. */
    public static final Map<String, int[]> STRUCTURES = Map.of(
            "village_plains", new int[] {320, 68, -480},
            "desert_pyramid", new int[] {720, 64, 150},
            "stronghold", new int[] {-1200, 30, 900});
    /** Structure tag id → the structure it finds, for the vanilla locate command. */
    public static final Map<String, String> STRUCTURE_TAGS = Map.of("village", "village_plains");

    private final File folder;
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private long fullTime = 1000;
    private boolean storm;
    private boolean thundering;

    public PaperWorld(File folder) {
        this.folder = folder;
        for (GameRule<Boolean> rule : List.of(GameRule.DO_DAYLIGHT_CYCLE, GameRule.DO_WEATHER_CYCLE, GameRule.DO_MOB_SPAWNING,
                GameRule.DO_FIRE_TICK, GameRule.NATURAL_REGENERATION)) {
            gameRules.put(rule, true);
        }
        gameRules.put(GameRule.KEEP_INVENTORY, false);
        spawnEntity(new Location(this, 4, 64, 3, 0, 0), EntityType.COW, CreatureSpawnEvent.SpawnReason.NATURAL);
        spawnEntity(new Location(this, -6, 64, 8, 0, 0), EntityType.ZOMBIE, CreatureSpawnEvent.SpawnReason.NATURAL);
    }

    public List<Entity> entities() {
        return entities;
    }

    /** Entities other than {@code self} inside the box around {@code center}. */
    List<Entity> near(Entity self, Location center, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (e != self && Math.abs(l.getX() - center.getX()) <= x && Math.abs(l.getY() - center.getY()) <= y
                    && Math.abs(l.getZ() - center.getZ()) <= z) {
                found.add(e);
            }
        }
        return found;
    }

    @Override
    public File getWorldFolder() {
        return folder;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft("overworld");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // Only the six rules set in the constructor have values; any other rule gives null here,
        // where Bukkit gives the world's value.
        return (T) gameRules.get(rule);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        // The spawn reason is ignored and no spawn event fires, unlike Bukkit, where that event
        // can cancel the spawn.
        Mob mob = type.isHostile() ? new HostileMob(type, location) : new Mob(type, location);
        entities.add(mob);
        return mob;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    /** Fixed regions: desert to the east, snowy plains to the north, dark forest to the west, ocean far south. */
    @Override
    public Biome getBiome(int x, int y, int z) {
        if (x >= 600) return Biome.DESERT;
        if (z <= -700) return Biome.SNOWY_PLAINS;
        if (x <= -900) return Biome.DARK_FOREST;
        if (z >= 1500) return Biome.OCEAN;
        return Biome.PLAINS;
    }

    @Override
    public Biome getBiome(Location location) {
        return getBiome(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        return getBiome(x, 64, z) == Biome.OCEAN ? 62 : 64;
    }

    @Override
    public long getFullTime() {
        return fullTime;
    }

    @Override
    public void setFullTime(long time) {
        fullTime = time;
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public Difficulty getDifficulty() {
        // Fixed at NORMAL here; Bukkit returns the world's setting.
        return Difficulty.NORMAL;
    }

    /** A spawned mob with 20 health. */
    public class Mob implements LivingEntity {
        private final EntityType type;
        private final UUID id = UUID.randomUUID();
        private Location location;

        Mob(EntityType type, Location location) {
            this.type = type;
            this.location = location;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public EntityType getType() {
            return type;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public World getWorld() {
            return PaperWorld.this;
        }

        @Override
        public boolean teleport(Location target) {
            location = target;
            return true;
        }

        @Override
        public List<Entity> getNearbyEntities(double x, double y, double z) {
            return near(this, location, x, y, z);
        }

        @Override
        public BlockFace getFacing() {
            // Always SOUTH here, while Bukkit derives facing from the entity's yaw.
            return BlockFace.SOUTH;
        }

        @Override
        public double getHealth() {
            return 20;
        }

        @Override
        public AttributeInstance getAttribute(Attribute attribute) {
            return () -> 20.0;
        }

        @Override
        public boolean addPotionEffect(PotionEffect effect) {
            // The effect is dropped yet true is returned, whereas Bukkit applies it.
            return true;
        }
    }

    /** A hostile mob. */
    public class HostileMob extends Mob implements Monster {
        HostileMob(EntityType type, Location location) {
            super(type, location);
        }
    }
}

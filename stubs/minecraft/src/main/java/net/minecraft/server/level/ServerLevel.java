// Stand-in for Minecraft's ServerLevel: the one stand-in overworld with time, weather, rules, biomes, structures and entities.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.host.WorldLayout;

public class ServerLevel extends Level {
    private static final Biome BIOME = new Biome();

    private final MinecraftServer server;
    private final GameRules gameRules = new GameRules();
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final Registry<Structure> structures = WorldLayout.structureRegistry();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile long dayTime = 1000;
    private volatile boolean raining;
    private volatile boolean thundering;
    private final Difficulty difficulty = Difficulty.NORMAL;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public RegistryAccess registryAccess() {
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
                // Only the structure registry exists in this stub, and any other key throws, while
                // Minecraft serves every registry.
                if (key.equals(Registries.STRUCTURE)) {
                    return (Registry<E>) structures;
                }
                throw new IllegalStateException("Missing registry: " + key);
            }
        };
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return new Holder.Reference<>(ResourceKey.create(Registries.BIOME, WorldLayout.biomeAt(pos.getX(), pos.getZ())), BIOME);
    }

    /** Entities (players included) whose position lies in the box, leaving out {@code except} and removed ones. */
    public List<Entity> getEntities(Entity except, AABB box) {
        // Minecraft tests each entity's bounding box against the box, not just its position.
        return entities.stream().filter(e -> e != except && !e.isRemoved() && box.contains(e.position())).toList();
    }

    public boolean addFreshEntity(Entity entity) {
        // Minecraft refuses an entity whose UUID is already present, but this stub appends it
        // again and returns true.
        return entities.add(entity);
    }

    /** Stand-in: takes an entity out of the level's list. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ResourceKey<Level> dimension() {
        return Level.OVERWORLD;
    }

    public long getOverworldClockTime() {
        return dayTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    /**
     * The clear and rain durations are ignored here, while Minecraft stores them.
     */
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    /** One game tick: the clock moves on when the daylight rule allows it. */
    public void tick() {
        if (gameRules.get(GameRules.ADVANCE_TIME)) {
            dayTime++;
        }
    }
}

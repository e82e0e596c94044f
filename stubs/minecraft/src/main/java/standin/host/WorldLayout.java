// Stand-in world layout: the fixed biomes, structures and starting entities of the stand-in overworld.
package standin.host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.Structure;

import java.util.List;
import java.util.Map;

public final class WorldLayout {
    /** Where players join and respawn. */
    public static final double[] SPAWN = {0.5, 64, 0.5};

    /** A round biome area; everything outside all areas is plains. */
    private record Area(String biome, int x, int z, int radius) {
    }

    /**
     * A fixed list of circles stands in for the game's seeded biome generation, so every world has
     * the same biomes in the same places.
     */
    private static final List<Area> BIOMES = List.of(
            new Area("forest", -400, -300, 200),
            new Area("desert", 600, 200, 250),
            new Area("snowy_plains", -900, 700, 250),
            new Area("ocean", 200, 1400, 400),
            new Area("jungle", 3000, -2500, 300));

    private static final Map<String, List<BlockPos>> STRUCTURES = Map.of(
            "village_plains", List.of(new BlockPos(160, 64, -120), new BlockPos(-700, 66, -900)),
            "village_desert", List.of(new BlockPos(640, 70, 260)),
            "desert_pyramid", List.of(new BlockPos(520, 65, 120)),
            "ruined_portal", List.of(new BlockPos(-250, 63, 180)),
            "mineshaft", List.of(new BlockPos(90, 40, 300)),
            "pillager_outpost", List.of(new BlockPos(-600, 70, -500)),
            "stronghold", List.of(new BlockPos(-1100, 30, 900)),
            "ancient_city", List.of(new BlockPos(1800, -51, -1600)));

    private WorldLayout() {
    }

    public static Identifier biomeAt(int x, int z) {
        for (Area a : BIOMES) {
            long dx = x - a.x();
            long dz = z - a.z();
            if (dx * dx + dz * dz <= (long) a.radius() * a.radius()) {
                return Identifier.withDefaultNamespace(a.biome());
            }
        }
        return Identifier.withDefaultNamespace("plains");
    }

    /** The centre of the nearest area of the biome within maxDistance blocks, or null (plains is never searched). */
    public static BlockPos nearestBiome(Identifier biome, int x, int z, int maxDistance) {
        BlockPos best = null;
        double bestDist = (double) maxDistance * maxDistance;
        for (Area a : BIOMES) {
            double d = Math.pow(a.x() - x, 2) + Math.pow(a.z() - z, 2);
            if (Identifier.withDefaultNamespace(a.biome()).equals(biome) && d <= bestDist) {
                bestDist = d;
                best = new BlockPos(a.x(), 64, a.z());
            }
        }
        return best;
    }

    public static List<BlockPos> structurePlaces(Identifier structure) {
        return structure.getNamespace().equals("minecraft") ? STRUCTURES.getOrDefault(structure.getPath(), List.of()) : List.of();
    }

    /** Every structure above, plus the tags village, eye_of_ender_located, ruined_portal and mineshaft. */
    public static Registry<Structure> structureRegistry() {
        MappedRegistry<Structure> r = new MappedRegistry<>(Registries.STRUCTURE);
        for (String id : STRUCTURES.keySet()) {
            r.register(Identifier.withDefaultNamespace(id), new Structure());
        }
        r.bindTag(Identifier.withDefaultNamespace("village"),
                Identifier.withDefaultNamespace("village_plains"), Identifier.withDefaultNamespace("village_desert"));
        r.bindTag(Identifier.withDefaultNamespace("eye_of_ender_located"), Identifier.withDefaultNamespace("stronghold"));
        r.bindTag(Identifier.withDefaultNamespace("ruined_portal"), Identifier.withDefaultNamespace("ruined_portal"));
        r.bindTag(Identifier.withDefaultNamespace("mineshaft"), Identifier.withDefaultNamespace("mineshaft"));
        return r;
    }

    /** A cow, a sheep and a zombie near spawn. */
    public static void populate(ServerLevel level) {
        spawn(level, "cow", 6.5, 64, 4.5);
        spawn(level, "sheep", -5.5, 64, 7.5);
        spawn(level, "zombie", 14.5, 64, -9.5);
    }

    public static Entity spawn(ServerLevel level, String type, double x, double y, double z) {
        Entity e = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(type)).create(level);
        e.setPos(x, y, z);
        level.addFreshEntity(e);
        return e;
    }
}

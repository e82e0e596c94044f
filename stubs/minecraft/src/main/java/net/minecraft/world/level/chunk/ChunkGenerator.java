// Stand-in for Minecraft's ChunkGenerator: finds the nearest placed structure of a set.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

import standin.host.WorldLayout;

public class ChunkGenerator {
    /** Nearest by horizontal distance within radiusChunks * 16 blocks, or null. */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
            BlockPos origin, int radiusChunks, boolean skipKnownStructures) {
        // This stub ignores level and skipKnownStructures and scans only WorldLayout's fixed
        // places, while the game uses skipKnownStructures to pass over structures already found.
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDist = Math.pow(radiusChunks * 16.0, 2);
        for (Holder<Structure> holder : structures.stream().toList()) {
            for (BlockPos pos : WorldLayout.structurePlaces(holder.unwrapKey().orElseThrow().identifier())) {
                double dx = pos.getX() - origin.getX();
                double dz = pos.getZ() - origin.getZ();
                if (dx * dx + dz * dz <= bestDist) {
                    bestDist = dx * dx + dz * dz;
                    best = Pair.of(pos, holder);
                }
            }
        }
        return best;
    }
}

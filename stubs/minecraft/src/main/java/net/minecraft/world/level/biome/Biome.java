// Stand-in for Minecraft's Biome: a biome kind (its id lives in the holder's key).
package net.minecraft.world.level.biome;

public class Biome {
}

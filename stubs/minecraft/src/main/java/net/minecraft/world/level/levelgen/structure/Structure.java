// Stand-in for Minecraft's Structure: a structure kind (its id lives in the holder's key).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}

// Stand-in for Minecraft's DamageSource: what killed an entity (not read by the project).
package net.minecraft.world.damagesource;

public class DamageSource {
}

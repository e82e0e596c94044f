// Stand-in for Minecraft's MobEffect: a status effect kind (registry entry only).
package net.minecraft.world.effect;

public class MobEffect {
}

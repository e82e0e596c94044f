// Stand-in for Minecraft's MobEffectInstance: an effect on a living entity (duration in ticks).
package net.minecraft.world.effect;

import net.minecraft.resources.Identifier;

public record MobEffectInstance(Identifier effect, int duration, int amplifier, boolean visible) {
}

// Stand-in for Minecraft's RegistryAccess: finds a registry by its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key);
}

// Stand-in for Minecraft's Registry: id-keyed entries and tags.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Optional;

public interface Registry<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Optional<HolderSet.Named<T>> get(TagKey<T> tag);

    boolean containsKey(Identifier id);

    Identifier getKey(T value);

    T getValue(Identifier id);
}

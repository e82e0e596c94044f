// Stand-in for Minecraft's MappedRegistry: the plain map-backed Registry used by the stand-in world.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<Identifier, List<Identifier>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public T register(Identifier id, T value) {
        // A repeated id overwrites the earlier entry here, whereas Minecraft's registry rejects a
        // duplicate key.
        byId.put(id, value);
        return value;
    }

    public void bindTag(Identifier tag, Identifier... members) {
        tags.put(tag, List.of(members));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> resourceKey) {
        return Optional.ofNullable(holder(resourceKey.identifier()));
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        List<Identifier> members = tags.get(tag.location());
        if (members == null) {
            return Optional.empty();
        }
        List<Holder<T>> holders = new ArrayList<>();
        for (Identifier id : members) {
            holders.add(holder(id));
        }
        return Optional.of(new HolderSet.Named<>(holders));
    }

    private Holder.Reference<T> holder(Identifier id) {
        T value = byId.get(id);
        return value == null ? null : new Holder.Reference<>(ResourceKey.create(key, id), value);
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public Identifier getKey(T value) {
        for (Map.Entry<Identifier, T> e : byId.entrySet()) {
            if (e.getValue() == value) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public T getValue(Identifier id) {
        return byId.get(id);
    }
}

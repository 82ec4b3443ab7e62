// Stand-in for Minecraft's MappedRegistry: a registry filled by register calls, keeping registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @SafeVarargs
    public final Holder.Reference<T> register(ResourceKey<T> key, T value, TagKey<T>... tags) {
        Holder.Reference<T> holder = new Holder.Reference<>(key, value, Set.of(tags));
        if (byKey.putIfAbsent(key, holder) != null) {
            throw new IllegalStateException("Registered twice: " + key);
        }
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return Optional.ofNullable(byKey.get(key));
    }
}

// Stand-in for Minecraft's MappedRegistry: a registry filled by register calls, keeping registration order as numeric ids.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.jspecify.annotations.Nullable;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final List<Holder.Reference<T>> byNumber = new ArrayList<>();
    private final Map<T, Integer> numbers = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @SafeVarargs
    public final synchronized Holder.Reference<T> register(ResourceKey<T> key, T value, TagKey<T>... tags) {
        // Tags are fixed at registration here; the game binds them to holders separately, later.
        Holder.Reference<T> holder = new Holder.Reference<>(key, value, Set.of(tags));
        if (byKey.putIfAbsent(key, holder) != null) {
            throw new IllegalStateException("Registered twice: " + key);
        }
        byId.put(key.identifier(), holder);
        // A value already registered under another key is accepted here and gets the new number;
        // the game refuses duplicate values and registration after freezing.
        numbers.put(value, byNumber.size());
        byNumber.add(holder);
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

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Stream<T> stream() {
        return byNumber.stream().map(Holder.Reference::value);
    }

    /** The value's numeric id, or -1 when it is not registered. */
    public int getId(T value) {
        return numbers.getOrDefault(value, -1);
    }

    public @Nullable T byId(int id) {
        return id >= 0 && id < byNumber.size() ? byNumber.get(id).value() : null;
    }

    public @Nullable Identifier getKey(T value) {
        int id = getId(value);
        return id < 0 ? null : byNumber.get(id).unwrapKey().orElseThrow().identifier();
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public @Nullable T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }
}

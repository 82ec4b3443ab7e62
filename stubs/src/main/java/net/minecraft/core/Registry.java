// Stand-in for Minecraft's Registry: named elements with their keys.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only lookup and streaming here, while Minecraft's Registry also has numeric ids, tags and key
 * sets.
 */
public interface Registry<T> {
    Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Optional<Holder.Reference<T>> get(Identifier id);

    /** The values in registration order. */
    Stream<T> stream();

    default Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder::value);
    }

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing " + key));
    }
}

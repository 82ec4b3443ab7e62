// Stand-in for Minecraft's Holder: a value, either direct or registered under a key with its tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(ResourceKey<T> key);

    boolean is(TagKey<T> tag);

    /** Whether this holder is registered under {@code id}. */
    default boolean is(Identifier id) {
        return unwrapKey().map(key -> key.identifier().equals(id)).orElse(false);
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A value outside any registry: no key, no tags. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }

        @Override
        public boolean is(ResourceKey<T> key) {
            return false;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    /** A registered value; made by {@link MappedRegistry#register}. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags;

        Reference(ResourceKey<T> key, T value, Set<TagKey<T>> tags) {
            this.key = key;
            this.value = value;
            this.tags = tags;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean is(ResourceKey<T> key) {
            return this.key == key;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "}";
        }
    }
}

// Stand-in for Minecraft's EnvironmentAttributeProbe: the attribute values where the camera is; unset ones read their default.
package net.minecraft.world.attribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EnvironmentAttributeProbe {
    private final Map<EnvironmentAttribute<?>, Object> values = new ConcurrentHashMap<>();

    public <T> void set(EnvironmentAttribute<T> attribute, T value) {
        values.put(attribute, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTick) {
        return (T) values.getOrDefault(attribute, attribute.defaultValue());
    }
}

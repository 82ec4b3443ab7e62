// Stand-in for Minecraft's EnvironmentAttribute: a named value of the surroundings (sky light, ...) with its default.
package net.minecraft.world.attribute;

public record EnvironmentAttribute<T>(String name, T defaultValue) {
}

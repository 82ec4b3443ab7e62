// Stand-in for Minecraft's Registry: named elements with their keys.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");
}

// Stand-in for Sodium's ConfigEntryPoint: the entrypoint through which a mod registers its pages in Video Settings.
package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

public interface ConfigEntryPoint {
    default void registerConfigLate(ConfigBuilder builder) {
    }
}

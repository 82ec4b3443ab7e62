// Stand-in for Mod Menu's ConfigScreenFactory: makes a mod's config screen over the screen it was opened from.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    @Nullable S create(@Nullable Screen parent);
}

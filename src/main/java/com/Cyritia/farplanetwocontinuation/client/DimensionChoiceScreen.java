/*
 * Shows one full-width button per dimension kind whose hasLod is true. Clicking a button replaces
 * the current screen with whatever the supplied factory builds for that kind, with this picker
 * passed as the parent. The factory is the only part that varies, so the distant and detail
 * settings screens both use this picker. Button labels are translation keys built from each kind's
 * id.
 */
package com.Cyritia.farplanetwocontinuation.client;

import com.Cyritia.farplanetwocontinuation.dimension.DimensionKind;

import java.util.Arrays;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * Picks a dimension before opening its distant LOD / detail settings. Each
 * clicked button is handed to the supplied factory, so the same picker serves
 * both screens.
 */
public class DimensionChoiceScreen extends OptionsSubScreen {
    private static final String PREFIX = "farplanetwocontinuation.options.";

    /**
     * Factory called with (parent screen, chosen kind); the screen it returns becomes the one
     * shown.
     */
    private final BiFunction<Screen, DimensionKind, Screen> settings;

    public DimensionChoiceScreen(Screen lastScreen, Component title, BiFunction<Screen, DimensionKind, Screen> settings) {
        super(lastScreen, Minecraft.getInstance().options, title);
        this.settings = settings;
    }

    /** Dimension kinds with LOD-able geometry. */
    public static DimensionKind[] dimensions() {
        // Keeps the declaration order of DimensionKind.values(), which is also the button order;
        // if no kind has LOD the picker shows no buttons.
        return Arrays.stream(DimensionKind.values()).filter(DimensionKind::hasLod).toArray(DimensionKind[]::new);
    }

    public static Component dimensionName(DimensionKind kind) {
        return Component.translatable(PREFIX + "dimension." + kind.id());
    }

    @Override
    protected void addOptions() {
        // The inherited list can still be null here, and in that case nothing is added.
        if (this.list == null) return;

        for (DimensionKind kind : dimensions()) {
            this.list.addBig(Button.builder(dimensionName(kind),
                    b -> {
                        // The factory is only called when a client instance is attached to the
                        // screen.
                        if (this.minecraft != null) {
                            this.minecraft.gui.setScreen(this.settings.apply(this, kind));
                        }
                    })
                    .build());
        }
    }
}

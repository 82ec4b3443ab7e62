// Stand-in for Minecraft's Gui: holds the open screen; setScreen calls removed() on the old one and init on the new one.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

public class Gui {
    private @Nullable Screen screen;

    public @Nullable Screen screen() {
        return screen;
    }

    /** Opens {@code screen} (null closes the open one): the old screen is told it was removed, the new one builds its widgets. */
    public void setScreen(@Nullable Screen screen) {
        Screen old = this.screen;
        if (old != null) {
            old.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this);
        }
    }
}

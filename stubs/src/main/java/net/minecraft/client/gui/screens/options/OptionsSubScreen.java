// Stand-in for Minecraft's OptionsSubScreen: an options list filled by addOptions() and a Done button; closing returns to the last screen.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public abstract class OptionsSubScreen extends Screen {
    protected final @Nullable Screen lastScreen;
    protected @Nullable OptionsList list;

    /** {@code options} is the game's Options, which nothing here reads. */
    public OptionsSubScreen(@Nullable Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        list = new OptionsList();
        addOptions();
        list.children().forEach(this::addRenderableWidget);
        addRenderableWidget(Button.builder(Component.translatableWithFallback("gui.done", "Done"), b -> onClose()).build());
    }

    protected abstract void addOptions();

    @Override
    public void onClose() {
        if (gui != null) {
            gui.setScreen(lastScreen);
        }
    }
}

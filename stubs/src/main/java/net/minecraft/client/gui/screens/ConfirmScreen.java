// Stand-in for Minecraft's ConfirmScreen: a message with Yes and No buttons that hand the answer to the callback (Escape answers no).
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(new StringWidget(message));
        addRenderableWidget(Button.builder(Component.translatableWithFallback("gui.yes", "Yes"), b -> callback.accept(true)).build());
        addRenderableWidget(Button.builder(Component.translatableWithFallback("gui.no", "No"), b -> callback.accept(false)).build());
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}

// Stand-in for Minecraft's StringWidget: a line of text on a screen, with nothing to click.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    public StringWidget(Component message) {
        super(message);
    }

    @Override
    public String describe() {
        return getMessage().getString();
    }
}

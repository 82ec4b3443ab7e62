// Stand-in for Minecraft's AbstractWidget: a control with a message and a tooltip; press() and setValue() stand for a click and a slider drag.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public abstract class AbstractWidget {
    private Component message;
    private @Nullable Tooltip tooltip;

    protected AbstractWidget(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public @Nullable Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(@Nullable Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** The name a player finds the control by. */
    public String label() {
        return getMessage().getString();
    }

    /** A click on the control. */
    public void press() {
    }

    /** Sets the control's value from text; false when it holds no value or the text names none of its values. */
    public boolean setValue(String text) {
        return false;
    }

    /** One line as a player reads it. */
    public String describe() {
        return "[" + getMessage().getString() + "]";
    }
}

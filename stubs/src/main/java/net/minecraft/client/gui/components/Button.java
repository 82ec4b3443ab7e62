// Stand-in for Minecraft's Button: a labelled control that runs its press handler when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(Component message, OnPress onPress) {
        super(message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public void press() {
        onPress.onPress(this);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    /**
     * Unlike Minecraft's Button.Builder, this one sets no position, size or narration; build()
     * uses only the message, handler and tooltip.
     */
    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private @Nullable Tooltip tooltip;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder tooltip(@Nullable Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            Button button = new Button(message, onPress);
            button.setTooltip(tooltip);
            return button;
        }
    }
}

// Stand-in for Minecraft's Screen: a title and the widgets its init() adds, opened and closed through Gui.setScreen, readable as text.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public abstract class Screen {
    protected final Component title;
    /** The Gui showing this screen, set when it opens. */
    protected @Nullable Gui gui;
    /** The running client, set when the screen opens. */
    protected @Nullable Minecraft minecraft;
    private final List<AbstractWidget> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by Gui.setScreen each time the screen opens: the widgets are built anew. */
    public final void init(Gui gui) {
        this.gui = gui;
        this.minecraft = Minecraft.getInstance();
        children.clear();
        init();
    }

    protected void init() {
    }

    public void removed() {
    }

    /** What Escape does: closes the screen. */
    public void onClose() {
        if (gui != null) {
            gui.setScreen(null);
        }
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(children);
    }

    /** The first widget whose label (or whole message) is {@code label}, ignoring case; null if none. */
    public @Nullable AbstractWidget widget(String label) {
        for (AbstractWidget widget : children) {
            if (widget.label().equalsIgnoreCase(label) || widget.getMessage().getString().equalsIgnoreCase(label)) {
                return widget;
            }
        }
        return null;
    }

    /** The screen as a player reads it: the title, then one line per widget. */
    public String describe() {
        StringBuilder text = new StringBuilder("== ").append(title.getString()).append(" ==");
        for (AbstractWidget widget : children) {
            text.append("\n  ").append(widget.describe());
        }
        return text.toString();
    }
}

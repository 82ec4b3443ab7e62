// Stand-in for Minecraft's OptionsList: the controls of an options screen in order, made from options or given as widgets (rows are not kept).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.OptionInstance;
import org.jspecify.annotations.Nullable;

public class OptionsList {
    private final List<AbstractWidget> children = new ArrayList<>();

    public void addBig(OptionInstance<?> option) {
        children.add(option.createButton());
    }

    public void addBig(AbstractWidget widget) {
        children.add(widget);
    }

    public void addSmall(OptionInstance<?> left, @Nullable OptionInstance<?> right) {
        addSmall(left.createButton(), right == null ? null : right.createButton());
    }

    public void addSmall(AbstractWidget left, @Nullable AbstractWidget right) {
        children.add(left);
        if (right != null) {
            children.add(right);
        }
    }

    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(children);
    }
}

// Stand-in for Sodium's Video Settings screen: lists each registered mod's pages with their options as controls.
package net.caffeinemc.mods.sodium.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class VideoSettingsScreen extends Screen {
    private static final List<ConfigBuilder.ModOptions> MODS = new ArrayList<>();
    private final @Nullable Screen parent;

    public VideoSettingsScreen(@Nullable Screen parent) {
        super(Component.literal("Video Settings"));
        this.parent = parent;
    }

    /** Called by the loader for each Sodium config entrypoint: lets the mod register its options. */
    public static void register(String modId, String modName, ConfigEntryPoint entryPoint) {
        ConfigBuilder builder = new ConfigBuilder(modId, modName);
        entryPoint.registerConfigLate(builder);
        MODS.addAll(builder.registered());
    }

    public static List<ConfigBuilder.ModOptions> mods() {
        return List.copyOf(MODS);
    }

    @Override
    protected void init() {
        // Adds every option of every page as widgets at once, with no layout, unlike Sodium, whose
        // screen shows only the selected page.
        for (ConfigBuilder.ModOptions mod : MODS) {
            for (ConfigBuilder.OptionPage page : mod.pages) {
                addRenderableWidget(new StringWidget(Component.literal(mod.name.getString() + " - " + page.name.getString())));
                for (ConfigBuilder.OptionGroup group : page.groups) {
                    group.options.forEach(option -> addRenderableWidget(option.createWidget(this)));
                }
            }
        }
    }

    @Override
    public void onClose() {
        if (gui != null) {
            gui.setScreen(parent);
        }
    }
}

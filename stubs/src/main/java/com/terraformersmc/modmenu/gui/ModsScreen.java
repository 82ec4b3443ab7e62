// Stand-in for Mod Menu's mods screen: one button per mod registered through its "modmenu" entrypoint, opening that mod's config screen.
package com.terraformersmc.modmenu.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import com.terraformersmc.modmenu.api.ModMenuApi;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class ModsScreen extends Screen {
    private static final Map<String, ModMenuApi> MODS = new LinkedHashMap<>();
    private final @Nullable Screen parent;

    public ModsScreen(@Nullable Screen parent) {
        super(Component.literal("Mods"));
        this.parent = parent;
    }

    /** Called by the loader for each "modmenu" entrypoint, with the mod's name. */
    public static void register(String modName, ModMenuApi api) {
        MODS.put(modName, api);
    }

    @Override
    protected void init() {
        MODS.forEach((name, api) -> addRenderableWidget(Button.builder(Component.literal(name), b -> {
            Screen config = api.getModConfigScreenFactory().create(this);
            if (config != null && gui != null) {
                gui.setScreen(config);
            }
        }).build()));
    }

    @Override
    public void onClose() {
        if (gui != null) {
            gui.setScreen(parent);
        }
    }
}

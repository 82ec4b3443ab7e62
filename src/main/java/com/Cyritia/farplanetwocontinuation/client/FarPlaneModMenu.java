package com.Cyritia.farplanetwocontinuation.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Opens the settings screen from the Mod Menu entry. */
public class FarPlaneModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu supplies its parent screen, which becomes LodConfigScreen's lastScreen.
        return LodConfigScreen::new;
    }
}

/*
 * Toggles two boolean ClientConfig flags, forceLodWithShaders and extendCloudFarPlane, writing
 * each change straight into the manager's shared config object. The config is saved whenever the
 * screen closes. Unlike the distant and root screens, it takes no tile signature and never resets
 * tiles, so these flags are applied without clearing loaded data.
 */
package com.Cyritia.farplanetwocontinuation.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/** Miscellaneous settings: forcing LOD with shaders and extending the cloud far plane. */
public class OtherConfigScreen extends OptionsSubScreen {
    private static final String PREFIX = "farplanetwocontinuation.options.";

    public OtherConfigScreen(Screen lastScreen) {
        super(lastScreen, Minecraft.getInstance().options, Component.translatable(PREFIX + "other.title"));
    }

    @Override
    protected void addOptions() {
        // The inherited list can still be null here, and in that case no options are added.
        if (this.list == null) return;

        // This is the live config, so each setter takes effect at once, before any save.
        ClientConfig config = FarplanetwocontinuationClient.manager().config();

        OptionInstance<Boolean> forceLod = OptionInstance.createBoolean(
                PREFIX + "force_lod_with_shaders",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "force_lod_with_shaders.tooltip")),
                config.forceLodWithShaders,
                v -> config.forceLodWithShaders = v);

        OptionInstance<Boolean> cloudsFarPlane = OptionInstance.createBoolean(
                PREFIX + "cloud_far_plane",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "cloud_far_plane.tooltip")),
                config.extendCloudFarPlane,
                v -> config.extendCloudFarPlane = v);

        // Each toggle gets a full row, in the order added.
        this.list.addBig(forceLod);
        this.list.addBig(cloudsFarPlane);
    }

    @Override
    public void removed() {
        super.removed();
        // Saved on every close, even if neither toggle was changed.
        FarplanetwocontinuationClient.manager().config().save();
    }
}

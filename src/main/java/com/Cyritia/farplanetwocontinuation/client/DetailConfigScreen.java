/*
 * Options screen that edits the detail-terrain settings of one dimension. Each option writes its
 * value straight into that dimension's DetailSettings object, so nothing is applied on confirm.
 * The config's tile signature is captured when the screen is built. When the screen is removed,
 * the config is saved and, if the signature differs, tiles are reset.
 */
package com.Cyritia.farplanetwocontinuation.client;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.dimension.DimensionKind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public class DetailConfigScreen extends OptionsSubScreen {
    private static final String PREFIX = "farplanetwocontinuation.options.detailed.";

    private final String initialSignature;
    private final DimensionKind dimension;

    public DetailConfigScreen(Screen lastScreen, DimensionKind dimension) {
        super(lastScreen, Minecraft.getInstance().options, title(dimension));
        // Captured before any option can change the config, so removed() compares against the
        // state from before this screen was opened.
        this.initialSignature = FarplanetwocontinuationClient.manager().config().tileSignature();
        this.dimension = dimension;
    }

    public static Component title(DimensionKind dimension) {
        return Component.translatable(PREFIX + "title." + dimension.id());
    }

    @Override
    protected void addOptions() {
        // With no list there is nothing to add options to.
        if (this.list == null) {
            return;
        }
        // Looking up the dimension's entry may create it with defaults.
        var config = FarplanetwocontinuationClient.manager().config().detail(dimension);
        OptionInstance<Boolean> enabled = OptionInstance.createBoolean(PREFIX + "enabled",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "enabled.tooltip")),
                config.enabled, value -> config.enabled = value);
        OptionInstance<Boolean> generate = OptionInstance.createBoolean(PREFIX + "generate",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "generate.tooltip")),
                config.generate, value -> config.generate = value);
        OptionInstance<Integer> radius = new OptionInstance<>(PREFIX + "radius",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "radius.tooltip")),
                (caption, value) -> Options.genericValueLabel(caption,
                        Component.translatable(PREFIX + "chunks", value)),
                new OptionInstance.IntRange(0, FarPlaneConstants.MAX_DETAIL_RADIUS_CHUNKS),
                config.radiusChunks, value -> config.radiusChunks = value);
        // The slider moves over indices into GpuMemory.STEPS_MB, not over megabytes.
        // GpuMemory.step maps the stored megabytes to a starting index, and the setter writes the
        // megabytes of the chosen step, so after an edit the stored value is always one of the
        // steps.
        OptionInstance<Integer> memory = new OptionInstance<>(PREFIX + "memory",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "memory.tooltip")),
                (caption, value) -> Options.genericValueLabel(caption,
                        Component.translatable(PREFIX + "megabytes", GpuMemory.STEPS_MB[value])),
                new OptionInstance.IntRange(0, GpuMemory.STEPS_MB.length - 1),
                GpuMemory.step(config.gpuMegabytes), value -> config.gpuMegabytes = GpuMemory.STEPS_MB[value]);
        // The starting value goes through blocks(), so an out-of-range stored index shows as its
        // clamped level.
        OptionInstance<Integer> blocks = new OptionInstance<>(PREFIX + "blocks",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "blocks.tooltip")),
                (caption, value) -> Options.genericValueLabel(caption,
                        Component.translatable(PREFIX + "blocks.level." + value)),
                new OptionInstance.IntRange(0, BlockDetail.values().length - 1),
                config.blocks().ordinal(), value -> config.blockDetail = value);
        // The addBig order sets the on-screen order, so memory appears last even though it is
        // built before blocks.
        this.list.addBig(enabled);
        this.list.addBig(generate);
        this.list.addBig(radius);
        this.list.addBig(blocks);
        this.list.addBig(memory);
    }

    @Override
    public void removed() {
        super.removed();
        ClientConfig config = FarplanetwocontinuationClient.manager().config();
        // save sanitizes before writing, so slider values are clamped and stored before the
        // signature is compared.
        config.save();
        // Every DetailSettings field is part of the signature, so any real change here resets
        // tiles; closing without changes keeps the cache.
        if (!config.tileSignature().equals(initialSignature)) {
            FarplanetwocontinuationClient.manager().resetTiles();
        }
    }
}

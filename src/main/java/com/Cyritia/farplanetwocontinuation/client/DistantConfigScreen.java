/*
 * Edits one dimension's ClientConfig.DistantSettings through sliders and toggles whose setters
 * write straight into the object the manager holds. On close, the screen saves the config and
 * clears loaded tiles if the tile signature changed. The signature is captured in the constructor,
 * so only the net change over the whole visit counts: an edit that is set back triggers no reset.
 * The memory slider converts the tile budget to megabytes with integer division and snaps to the
 * nearest GpuMemory step. For example, 1000 tiles gives 34,188,000 bytes, which is 32 MB and step
 * 2; writing 32 MB back gives 33,554,432 / 34188 = 981 tiles. The fog slider clamps a stored
 * fogStart into 10..98 percent, so 0.05 is shown as 10%.
 */
package com.Cyritia.farplanetwocontinuation.client;

import com.Cyritia.farplanetwocontinuation.dimension.DimensionKind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Settings for a dimension's distant LOD: reach, detail level, sharpness,
 * memory and fog. The view is rebuilt whenever anything that changes the
 * tile signature was edited.
 */
public class DistantConfigScreen extends OptionsSubScreen {
    private static final String PREFIX = "farplanetwocontinuation.options.";

    /** Approximate GPU bytes per tile, used to convert between tiles and megabytes. */
    private static final long TILE_BYTES = 34188L;

    /**
     * Signature before any edit, compared again in removed().
     */
    private final String initialSignature;
    private final DimensionKind dimension;

    public DistantConfigScreen(Screen lastScreen, DimensionKind dimension) {
        super(lastScreen, Minecraft.getInstance().options, title(dimension));
        this.initialSignature = FarplanetwocontinuationClient.manager().config().tileSignature();
        this.dimension = dimension;
    }

    public static Component title(DimensionKind dimension) {
        return Component.translatable(PREFIX + "distant.title." + dimension.id());
    }

    @Override
    protected void addOptions() {
        if (this.list == null) return;

        // This is the live settings object, so each setter below takes effect at once with no
        // separate apply step.
        ClientConfig.DistantSettings s = FarplanetwocontinuationClient.manager().config().distant(this.dimension);

        // The slider holds a position from 0 to DISTANCE_STEPS. Both the label and the setter go
        // through sliderToDistance, so the rounded distance is what gets saved, not the raw
        // position.
        OptionInstance<Integer> distance = new OptionInstance<>(
                PREFIX + "distance",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "distance.tooltip")),
                (caption, v) -> Options.genericValueLabel(caption, Component.translatable(PREFIX + "blocks", LodConfigScreen.formatNumber(LodConfigScreen.sliderToDistance(v)))),
                new OptionInstance.IntRange(0, LodConfigScreen.DISTANCE_STEPS),
                LodConfigScreen.distanceToSlider(s.lodDistance),
                v -> s.lodDistance = LodConfigScreen.sliderToDistance(v));

        // Positions are level numbers 0..MAX_START_LEVEL, stored unchanged, and each level has its
        // own translated label.
        OptionInstance<Integer> start = new OptionInstance<>(
                PREFIX + "start",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "start.tooltip")),
                (caption, v) -> Options.genericValueLabel(caption, startLabel(v)),
                new OptionInstance.IntRange(0, ClientConfig.MAX_START_LEVEL),
                s.startLevel,
                v -> s.startLevel = v);

        // The upper bound of SHARPNESS.length - 1 keeps every position a valid index into that
        // table, and each index has its own translation key.
        OptionInstance<Integer> sharpness = new OptionInstance<>(
                PREFIX + "sharpness",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "sharpness.tooltip")),
                (caption, v) -> Options.genericValueLabel(caption, Component.translatable(PREFIX + "sharpness." + v)),
                new OptionInstance.IntRange(0, ClientConfig.SHARPNESS.length - 1),
                s.sharpness,
                v -> s.sharpness = v);

        // The slider walks GpuMemory's megabyte steps; the tile budget is
        // converted to and from megabytes.
        OptionInstance<Integer> memory = new OptionInstance<>(
                PREFIX + "memory",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "memory.tooltip")),
                (caption, v) -> Options.genericValueLabel(caption, Component.translatable(PREFIX + "memory.value", GpuMemory.STEPS_MB[v])),
                new OptionInstance.IntRange(0, GpuMemory.STEPS_MB.length - 1),
                GpuMemory.step((int) (s.maxGpuTiles * TILE_BYTES / (1024 * 1024))),
                v -> s.maxGpuTiles = (int) (GpuMemory.STEPS_MB[v] * 1024L * 1024L / TILE_BYTES));

        // The fog start slider covers 10%-98%.
        OptionInstance<Integer> fog = new OptionInstance<>(
                PREFIX + "fog",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "fog.tooltip")),
                (caption, v) -> Options.genericValueLabel(caption, Component.literal(v + "%")),
                new OptionInstance.IntRange(10, 98),
                Mth.clamp(Math.round(s.fogStart * 100.0F), 10, 98),
                v -> s.fogStart = v / 100.0F);

        OptionInstance<Boolean> noFog = OptionInstance.createBoolean(
                PREFIX + "no_fog",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "no_fog.tooltip")),
                s.disableFog,
                v -> s.disableFog = v);

        // addBig gives an option the full row, addSmall pairs two options on one row, and the call
        // order is the display order.
        this.list.addBig(distance);
        this.list.addSmall(start, sharpness);
        this.list.addSmall(memory, fog);
        this.list.addBig(noFog);

        // Border smoothing and blur are only offered for the overworld.
        if (this.dimension == DimensionKind.OVERWORLD) {
            // Both buttons open SmoothingConfigScreen on the same s.smoothing object; only the
            // blur flag differs.
            this.list.addSmall(
                    bordersButton("smoothing", s, false),
                    bordersButton("blur", s, true));
        }
    }

    /**
     * The label key and the tooltip key are both built from key. This screen becomes the parent,
     * so closing the smoothing screen comes back here.
     */
    private Button bordersButton(String key, ClientConfig.DistantSettings s, boolean blur) {
        return Button.builder(Component.translatable(PREFIX + key),
                b -> {
                    if (this.minecraft != null) {
                        this.minecraft.gui.setScreen(new SmoothingConfigScreen(this, s.smoothing, blur));
                    }
                })
                .tooltip(Tooltip.create(Component.translatable(PREFIX + key + ".tooltip")))
                .build();
    }

    /**
     * One translation key per level number, for example level 2 uses the key ending in
     * start.level.2.
     */
    static Component startLabel(int level) {
        return Component.translatable(PREFIX + "start.level." + level);
    }

    @Override
    public void removed() {
        super.removed();
        // The save runs on every close, even when nothing was edited.
        ClientConfig config = FarplanetwocontinuationClient.manager().config();
        config.save();
        // Settings that change the tile signature invalidate the loaded tiles.
        if (!config.tileSignature().equals(this.initialSignature)) {
            // Runs only when the signature string differs from the one captured at construction.
            FarplanetwocontinuationClient.manager().resetTiles();
        }
    }
}

package com.Cyritia.farplanetwocontinuation.client;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * Dedicated sub-screen for one smoothing pass - edge smoothing (in steps) or
 * blur, both stored in {@link ClientConfig.Smoothing}. Lists only that pass's
 * sliders.
 *
 * <p>Each slider only records its value; applying is deferred to leaving the
 * screen, so a slider drag never rebuilds the terrain tiles on every change.
 * On save, the tile signature decides whether the tiles actually need
 * rebuilding.
 */
public class SmoothingConfigScreen extends OptionsSubScreen {

	private static final String PREFIX = "farplanetwocontinuation.options.";

	/** Tile signature on entry: differs -> rebuild on exit. */
	private final String initialSignature = FarplanetwocontinuationClient.manager()
		.config().tileSignature();
	private final ClientConfig.Smoothing smoothing;
	/** True for blur options, false for edge smoothing. */
	private final boolean blur;

	public SmoothingConfigScreen(Screen lastScreen, ClientConfig.Smoothing smoothing, boolean blur) {
		super(lastScreen, Minecraft.getInstance().options,
			Component.translatable(PREFIX + (blur ? "blur" : "smoothing") + ".title"));
		this.smoothing = smoothing;
		this.blur = blur;
	}

	@Override
	protected void addOptions() {
		// addOptions can run before the option list exists, and then there is nothing to add the
		// rows to.
		if (this.list == null) {
			return;
		}

		ClientConfig.Smoothing s = this.smoothing;
		if (this.blur) {
			this.list.addSmall(
				blurOption("coasts", s.coastsBlur, v -> s.coastsBlur = v),
				blurOption("snow", s.snowBlur, v -> s.snowBlur = v));
			this.list.addSmall(
				blurOption("forests", s.forestsBlur, v -> s.forestsBlur = v),
				blurOption("biomes", s.biomesBlur, v -> s.biomesBlur = v));
			// Five sliders fill two full rows, so the last row pairs water with null to leave its
			// right half empty.
			this.list.addSmall(
				blurOption("water", s.waterBlur, v -> s.waterBlur = v),
				null);
		} else {
			this.list.addSmall(
				smoothingOption("coasts", s.coasts, v -> s.coasts = v),
				smoothingOption("snow", s.snow, v -> s.snow = v));
			this.list.addSmall(
				smoothingOption("forests", s.forests, v -> s.forests = v),
				smoothingOption("biomes", s.biomes, v -> s.biomes = v));
			this.list.addSmall(
				smoothingOption("water", s.water, v -> s.water = v),
				null);
		}
	}

	/** An edge-smoothing slider, 1 to 8 steps. */
	private OptionInstance<Integer> smoothingOption(String key, int value, IntConsumer setter) {
		return new OptionInstance<>(
			PREFIX + "borders." + key,
			OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "smoothing." + key + ".tooltip")),
			(caption, v) -> Options.genericValueLabel(caption, Component.literal(String.valueOf(v))),
			new OptionInstance.IntRange(1, ClientConfig.Smoothing.MAX),
			value,
			setter::accept);
	}

	/** A blur slider; 0 is shown as no blur. */
	private OptionInstance<Integer> blurOption(String key, int value, IntConsumer setter) {
		return new OptionInstance<>(
			PREFIX + "borders." + key,
			OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "blur.value.tooltip")),
			(caption, v) -> Options.genericValueLabel(caption, v == 0
				? Component.translatable(PREFIX + "blur.none")
				: Component.literal(String.valueOf(v))),
			new OptionInstance.IntRange(0, ClientConfig.Smoothing.MAX_BLUR),
			value,
			setter::accept);
	}

	@Override
	public void removed() {
		super.removed();
		// A changed tile signature rebuilds the terrain tiles, once, on leaving the screen.
		ClientConfig config = FarplanetwocontinuationClient.manager().config();
		// Saved on every exit, even when no slider moved.
		config.save();
		// Only a changed signature triggers the rebuild, so dragging a slider away and back costs
		// nothing.
		if (!config.tileSignature().equals(this.initialSignature)) {
			FarplanetwocontinuationClient.manager().resetTiles();
		}
	}
}

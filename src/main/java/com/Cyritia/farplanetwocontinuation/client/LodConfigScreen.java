/*
 * Root settings screen. It edits the global enabled flag and load speed directly on the shared
 * ClientConfig, and opens sub-screens for per-dimension distant and detail settings, other
 * options, and a confirmed cache clear. Distant and detail both go through DimensionChoiceScreen,
 * each passing its screen constructor as the factory. Like the distant screen, it records the tile
 * signature at construction and, on close, saves the config and resets tiles only if the signature
 * changed. It also holds the static distance-slider mapping and number formatting that
 * DistantConfigScreen reuses.
 */
package com.Cyritia.farplanetwocontinuation.client;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Root of the settings tree. Everything shared across dimensions lives here;
 * per-dimension values open their own screens.
 */
public class LodConfigScreen extends OptionsSubScreen {
    /** Step count of the distance slider's logarithmic scale. */
    static final int DISTANCE_STEPS = 200;
    /** Distance ratio between the slider's two ends: 256 -> 30,000,000 blocks. */
    private static final double DISTANCE_RATIO = 30_000_000.0 / 256.0;
    private static final String PREFIX = "farplanetwocontinuation.options.";

    /**
     * Signature before any edit, compared again in removed().
     */
    private final String initialSignature;

    public LodConfigScreen(Screen lastScreen) {
        super(lastScreen, Minecraft.getInstance().options, Component.translatable(PREFIX + "title"));
        this.initialSignature = FarplanetwocontinuationClient.manager().config().tileSignature();
    }

    @Override
    protected void addOptions() {
        if (this.list == null) return;

        ClientConfig config = FarplanetwocontinuationClient.manager().config();

        OptionInstance<Boolean> enabled = OptionInstance.createBoolean(
                PREFIX + "enabled",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "enabled.tooltip")),
                config.enabled,
                v -> config.enabled = v);

        // Stored as an ordinal int. LoadSpeed.of clamps an out-of-range saved value, so a stored 7
        // starts the slider at FAST (2) and a negative value starts it at AUTO (0).
        OptionInstance<Integer> loadSpeed = new OptionInstance<>(
                PREFIX + "load_speed",
                OptionInstance.cachedConstantTooltip(Component.translatable(PREFIX + "load_speed.tooltip")),
                (caption, v) -> Options.genericValueLabel(caption, Component.translatable(PREFIX + "load_speed." + v)),
                new OptionInstance.IntRange(0, LoadSpeed.values().length - 1),
                LoadSpeed.of(config.loadSpeed).ordinal(),
                v -> config.loadSpeed = v);

        this.list.addBig(enabled);
        this.list.addBig(loadSpeed);

        // DistantConfigScreen::new fits the factory shape (parent Screen, DimensionKind); the
        // detail button below uses the same shape.
        this.list.addBig(Button.builder(Component.translatable(PREFIX + "distant_settings"),
                        b -> open(new DimensionChoiceScreen(this, Component.translatable(PREFIX + "distant.title"),
                                DistantConfigScreen::new)))
                .build());
        this.list.addBig(Button.builder(Component.translatable(PREFIX + "detail_settings"),
                        b -> open(new DimensionChoiceScreen(this, Component.translatable(PREFIX + "detailed.title"),
                                DetailConfigScreen::new)))
                .build());
        this.list.addBig(Button.builder(Component.translatable(PREFIX + "other_settings"),
                        b -> open(new OtherConfigScreen(this)))
                .build());
        this.list.addBig(Button.builder(Component.translatable(PREFIX + "clear_cache"),
                        b -> confirmClearCache())
                .build());
    }

    private void open(Screen screen) {
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(screen);
        }
    }

    /** Asks for confirmation before reloading all tiles, then returns to this screen. */
    private void confirmClearCache() {
        if (this.minecraft == null) return;
        // Shows the confirm screen in place of this one. The callback runs for both answers.
        this.minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                // Runs only on confirm, and before returning, so this screen reappears after the
                // reload has been issued.
                FarplanetwocontinuationClient.manager().reloadAll();
            }
            // Both confirm and cancel return to this same screen instance.
            this.minecraft.gui.setScreen(this);
        },
                Component.translatable(PREFIX + "clear_cache.title"),
                Component.translatable(PREFIX + "clear_cache.message")));
    }

    @Override
    public void removed() {
        super.removed();
        ClientConfig config = FarplanetwocontinuationClient.manager().config();
        config.save();
        // Settings that change the tile signature invalidate the loaded tiles.
        if (!config.tileSignature().equals(this.initialSignature)) {
            FarplanetwocontinuationClient.manager().resetTiles();
        }
    }

    // ----- shared with the dimension screens -----

    /** Maps a slider position (0..200) to a distance on the logarithmic scale. */
    static int sliderToDistance(int value) {
        // The last position maps straight to MAX_LOD_DISTANCE instead of going through the
        // formula.
        if (value >= DISTANCE_STEPS) {
            return FarPlaneConstants.MAX_LOD_DISTANCE;
        }
        // The formula is exact = 256 * ratio^(value/200). For example, value 100 gives 256 *
        // sqrt(117187.5), about 87,636.
        double exact = 256.0 * Math.pow(DISTANCE_RATIO, value / (double) DISTANCE_STEPS);
        // Round to two significant digits.
        double unit = Math.pow(10.0, Math.floor(Math.log10(exact)) - 1.0);
        // Keeps two significant digits: for 87,636 the unit is 10^(4-1) = 1000, so the result is
        // 88 * 1000 = 88,000. Position 0 gives 256 with unit 10, which rounds to 260.
        int rounded = (int) (Math.round(exact / unit) * unit);
        // The result is then held inside the FarPlaneConstants bounds.
        return Mth.clamp(rounded, FarPlaneConstants.MIN_LOD_DISTANCE, FarPlaneConstants.MAX_LOD_DISTANCE);
    }

    /** Inverse of {@link #sliderToDistance}, for restoring the saved value. */
    static int distanceToSlider(int distance) {
        // Distances below MIN are raised to MIN before the log. For example, 88,000 gives
        // ln(343.75) / ln(117187.5), about 5.840 / 11.672 = 0.5004, which rounds to position 100.
        // Distances past the top end clamp to position 200.
        double t = Math.log(Math.max(distance, FarPlaneConstants.MIN_LOD_DISTANCE) / 256.0) / Math.log(DISTANCE_RATIO);
        return Mth.clamp((int) Math.round(t * DISTANCE_STEPS), 0, DISTANCE_STEPS);
    }

    /** Thousands separated by spaces, independent of locale. */
    static String formatNumber(int value) {
        // Locale.ROOT groups digits with commas, which are then swapped for spaces, so 30000000
        // becomes "30 000 000".
        return String.format(Locale.ROOT, "%,d", value).replace(',', ' ');
    }
}

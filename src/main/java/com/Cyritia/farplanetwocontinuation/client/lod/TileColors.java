package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.tile.TileData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/**
 * Biome- and condition-aware terrain colours: each position picks a surface block by biome, slope and
 * snow, and takes that block's model colour, tinted for the biome. Water, ice, lava, End stone and
 * icebergs have their own rules.
 */
final class TileColors {
    private TileColors() {}

    private static Identifier block(String name) {
        return Identifier.withDefaultNamespace(name);
    }

    private static final Identifier GRASS = block("grass_block");
    private static final Identifier SAND = block("sand");
    private static final Identifier RED_SAND = block("red_sand");
    private static final Identifier SNOW = block("snow_block");
    private static final Identifier STONE = block("stone");
    private static final Identifier GRAVEL = block("gravel");
    private static final Identifier MYCELIUM = block("mycelium");
    private static final Identifier PODZOL = block("podzol");
    private static final Identifier ICE = block("ice");
    /** Brightness scale applied to water colours. */
    static final float WATER_DEPTH = 0.85f;
    private static final Identifier WATER = block("water");
    private static final int DEFAULT_WATER = 0xFF3F76E4;
    private static final Identifier LAVA = block("lava");
    private static final Identifier END_STONE = block("end_stone");
    private static final Identifier PACKED_ICE = block("packed_ice");
    private static final Identifier BLUE_ICE = block("blue_ice");

    // Badlands layers are 3 blocks tall; the colours are hand-picked stand-ins (banding, not fidelity).
    private static final Identifier[] TERRACOTTA_BANDS = {
            block("terracotta"), block("orange_terracotta"), block("terracotta"),
            block("yellow_terracotta"), block("brown_terracotta"), block("terracotta"),
            block("red_terracotta"), block("white_terracotta"),
            block("orange_terracotta"), block("light_gray_terracotta"),
    };
    private static final int BAND_HEIGHT = 3;

    private static final Identifier DESERT = Identifier.withDefaultNamespace("desert");
    private static final Identifier MUSHROOM_FIELDS = Identifier.withDefaultNamespace("mushroom_fields");
    private static final Identifier STONY_SHORE = Identifier.withDefaultNamespace("stony_shore");
    private static final Identifier STONY_PEAKS = Identifier.withDefaultNamespace("stony_peaks");
    private static final Identifier GRAVELLY_HILLS = Identifier.withDefaultNamespace("windswept_gravelly_hills");
    private static final Identifier PINE_TAIGA = Identifier.withDefaultNamespace("old_growth_pine_taiga");
    private static final Identifier FROZEN_PEAKS = Identifier.withDefaultNamespace("frozen_peaks");
    private static final Identifier FROZEN_OCEAN = Identifier.withDefaultNamespace("frozen_ocean");
    private static final Identifier DEEP_FROZEN_OCEAN = Identifier.withDefaultNamespace("deep_frozen_ocean");

    static boolean isFrozenOcean(Holder<Biome> holder) {
        return holder.is(FROZEN_OCEAN) || holder.is(DEEP_FROZEN_OCEAN);
    }

    private static final Identifier JAGGED_PEAKS = Identifier.withDefaultNamespace("jagged_peaks");
    private static final Identifier SNOWY_SLOPES = Identifier.withDefaultNamespace("snowy_slopes");

    /** Slopes steeper than this show the steep variant of their surface. */
    private static final float STEEP = 1.4f;
    /** Above this, snowy ground shows stone and grassy ground starts blending toward stone. */
    private static final float ROCKY = 2.2f;
    /** At this slope the blend toward stone reaches {@link #MOST_ROCK}. */
    private static final float ROCKIEST = 3.5f;
    /** Steep grassy faces show up to this fraction of stone colour. */
    private static final float MOST_ROCK = 0.6f;
    private static final Identifier SPRUCE_TAIGA = Identifier.withDefaultNamespace("old_growth_spruce_taiga");

    static int icebergColor(@Nullable Holder<Biome> holder, int x, int y, int z, float slope, int flags) {
        // Bit 0x20 picks blue ice over packed ice for the bulk. Bit 0x10 adds a snow cap, blended
        // toward the bulk by slope used as the share.
        Identifier bulk = (flags & TileData.FLAG_BLUE_ICE) != 0 ? BLUE_ICE : PACKED_ICE;
        if ((flags & TileData.FLAG_ICEBERG_SNOW) != 0) {
            return ARGB.opaque(ARGB.srgbLerp(slope, blockColor(SNOW, holder, x, y, z, 0),
                    blockColor(bulk, holder, x, y, z, 0)));
        }
        // Without the cap bit, slope is passed as the side-colour share of the bulk block.
        return blockColor(bulk, holder, x, y, z, slope);
    }

    static int color(@Nullable Holder<Biome> holder, int x, int y, int z, boolean underFluid, boolean fluidIsLava, float slope, float sideShare, int seaLevel, BlockPos.MutableBlockPos scratch) {
        if (fluidIsLava) {
            return blockColor(LAVA, holder, x, y, z, 0);
        }
        if (holder == null) {
            // Without a biome, submerged ground is default-tinted water and land is grass.
            return underFluid ? waterColor(null) : blockColor(GRASS, null, x, y, z, sideShare);
        }
        if (holder.is(BiomeTags.IS_END)) {
            return blockColor(END_STONE, holder, x, y, z, sideShare);
        }
        Biome biome = holder.value();
        boolean snowy = coldEnoughToSnow(biome, x, y, z, seaLevel, scratch);
        if (underFluid) {
            // Fluid in snowy conditions is drawn as ice rather than water.
            if (snowy) return blockColor(ICE, holder, x, y, z, 0);
            return waterColor(holder);
        }
        return landColor(holder, x, y, z, slope, sideShare, seaLevel, snowy);
    }

    static int landColor(@Nullable Holder<Biome> holder, int x, int y, int z, float slope, float sideShare, int seaLevel, boolean snowy) {
        if (holder == null) {
            return blockColor(GRASS, null, x, y, z, sideShare);
        }
        if (holder.is(BiomeTags.IS_END)) {
            return blockColor(END_STONE, holder, x, y, z, sideShare);
        }
        Identifier surface = surface(holder, y, slope, snowy, seaLevel);
        int color = blockColor(surface, holder, x, y, z, sideShare);
        // Steep grass and podzol blend toward stone.
        if ((surface == GRASS || surface == PODZOL) && slope > ROCKY) {
            // The stone share rises linearly from ROCKY to ROCKIEST and is capped at MOST_ROCK.
            // For example, slope 2.85 gives (0.65 / 1.3) * 0.6 = 0.3.
            float barren = Mth.clamp((slope - ROCKY) / (ROCKIEST - ROCKY), 0.0f, 1.0f) * MOST_ROCK;
            color = ARGB.opaque(ARGB.srgbLerp(barren, color, blockColor(STONE, holder, x, y, z, sideShare)));
        }
        return color;
    }

    /** The biome/altitude snow rule alone; never icy without a biome or in the End. */
    static boolean isIcy(@Nullable Holder<Biome> holder, int x, int y, int z, int seaLevel, BlockPos.MutableBlockPos scratch) {
        return holder != null && !holder.is(BiomeTags.IS_END)
                && coldEnoughToSnow(holder.value(), x, y, z, seaLevel, scratch);
    }

    /**
     * Per-biome cache of whether the biome has no temperature modifier. Such biomes, at most
     * {@link #EVEN_TEMPERATURE_ABOVE_SEA} blocks above sea level, use their base temperature; everything
     * else asks the vanilla {@code coldEnoughToSnow}.
     */
    private static final Map<Biome, Boolean> EVEN_TEMPERATURE = new ConcurrentHashMap<>();
    private static final int EVEN_TEMPERATURE_ABOVE_SEA = 17;
    private static final float SNOW_TEMPERATURE = 0.15f;

    static boolean coldEnoughToSnow(Biome biome, int x, int y, int z, int seaLevel, BlockPos.MutableBlockPos scratch) {
        // The altitude test runs first, so high positions skip the cache lookup. Only biomes
        // without a temperature modifier, at most 17 blocks above sea level, take the
        // base-temperature shortcut. The scratch position is overwritten.
        if (y > seaLevel + EVEN_TEMPERATURE_ABOVE_SEA || !EVEN_TEMPERATURE.computeIfAbsent(biome, TileColors::evenTemperature)) {
            scratch.set(x, y, z);
            return biome.coldEnoughToSnow(scratch, seaLevel);
        }
        return biome.getBaseTemperature() < SNOW_TEMPERATURE;
    }

    /** Reads the biome's temperature modifier reflectively - any lookup failure falls back to the vanilla rule. */
    private static boolean evenTemperature(Biome biome) {
        try {
            Field settings = Biome.class.getDeclaredField("climateSettings");
            settings.setAccessible(true);
            Object climate = settings.get(biome);
            Method getter = climate.getClass().getDeclaredMethod("temperatureModifier");
            getter.setAccessible(true);
            return getter.invoke(climate) == Biome.TemperatureModifier.NONE;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // False routes the biome to vanilla coldEnoughToSnow, so a failed lookup only loses
            // the shortcut.
            return false;
        }
    }

    static int iceColor(@Nullable Holder<Biome> holder, int x, int y, int z) {
        return blockColor(ICE, holder, x, y, z, 0);
    }

    /** The water model colour tinted by the biome's water colour, darkened by {@link #WATER_DEPTH}. */
    static int waterColor(@Nullable Holder<Biome> biome) {
        int tint = biome == null ? DEFAULT_WATER : biome.value().getWaterColor();
        return ARGB.opaque(ARGB.scaleRGB(ARGB.multiply(BlockLooks.get(WATER).top().average(), tint), WATER_DEPTH));
    }

    /** The block's top colour, blended in sRGB toward its side colour by the given share. */
    static int blockColor(Identifier block, @Nullable Holder<Biome> biome, int x, int y, int z, float sideShare) {
        BlockLooks.Look look = BlockLooks.get(block);
        int top = look.top().color(look.state(), biome, x, y, z);
        // A near-zero share skips the side colour lookup entirely.
        if (sideShare <= 0.01f) return ARGB.opaque(top);
        return ARGB.opaque(ARGB.srgbLerp(sideShare, top, look.side().color(look.state(), biome, x, y, z)));
    }

    private static Identifier surface(Holder<Biome> holder, int y, float slope, boolean snowy, int seaLevel) {
        boolean steep = slope > STEEP;
        SurfaceKind kind = SURFACE_KINDS.computeIfAbsent(holder, TileColors::classify);
        // Order matters: peak and stony kinds ignore snow, and snow overrides every kind below.
        if (kind == SurfaceKind.FROZEN_PEAKS) return steep ? PACKED_ICE : SNOW;
        if (kind == SurfaceKind.JAGGED_PEAKS) return steep ? STONE : SNOW;
        if (kind == SurfaceKind.STONY) return STONE;
        if (snowy) return slope > ROCKY ? STONE : SNOW;

        return switch (kind) {
            // Badlands below slope 0.6 show red sand. Otherwise the layer is picked by height in
            // bands of 3, wrapped by floorMod so that negative y works. For example, y = -1 gives
            // band 9, and y = 30 wraps back to band 0.
            case BADLANDS -> slope < MOST_ROCK ? RED_SAND : TERRACOTTA_BANDS[Math.floorMod(Math.floorDiv(y, BAND_HEIGHT), TERRACOTTA_BANDS.length)];
            case BEACH -> SAND;
            case MUSHROOM -> MYCELIUM;
            case GRAVELLY -> steep ? STONE : GRAVEL;
            case TAIGA -> PODZOL;
            default -> GRASS;
        };
    }

    /** Surface classes, cached per biome holder so the checks run once per biome. */
    private enum SurfaceKind { FROZEN_PEAKS, JAGGED_PEAKS, STONY, BADLANDS, BEACH, MUSHROOM, GRAVELLY, TAIGA, PLAIN }
    private static SurfaceKind classify(Holder<Biome> holder) {
        // The first match wins, so a biome matching several checks gets the earliest kind.
        if (holder.is(FROZEN_PEAKS)) return SurfaceKind.FROZEN_PEAKS;
        if (holder.is(JAGGED_PEAKS) || holder.is(SNOWY_SLOPES)) return SurfaceKind.JAGGED_PEAKS;
        if (holder.is(STONY_SHORE) || holder.is(STONY_PEAKS)) return SurfaceKind.STONY;
        if (holder.is(BiomeTags.IS_BADLANDS)) return SurfaceKind.BADLANDS;
        if (holder.is(BiomeTags.IS_BEACH) || holder.is(DESERT)) return SurfaceKind.BEACH;
        if (holder.is(MUSHROOM_FIELDS)) return SurfaceKind.MUSHROOM;
        if (holder.is(GRAVELLY_HILLS)) return SurfaceKind.GRAVELLY;
        if (holder.is(PINE_TAIGA) || holder.is(SPRUCE_TAIGA)) return SurfaceKind.TAIGA;
        return SurfaceKind.PLAIN;
    }

    /**
     * Keyed by holder, so each biome is classified once and the result is shared across threads.
     */
    private static final Map<Holder<Biome>, SurfaceKind> SURFACE_KINDS = new ConcurrentHashMap<>();
}

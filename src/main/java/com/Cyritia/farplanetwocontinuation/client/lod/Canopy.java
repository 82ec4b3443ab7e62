package com.Cyritia.farplanetwocontinuation.client.lod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/**
 * What a forest or jungle is drawn as at detail scale: a leaf-block colored canopy over the ground.
 * Biomes not listed but tagged as forest, jungle or taiga get the generic oak kind. Ice spikes get
 * their own kind: packed-ice pillars rather than a leaf canopy.
 */
final class Canopy {
	private static final String OAK = "oak_leaves";
	private static final String SPRUCE = "spruce_leaves";
	private static final String BIRCH = "birch_leaves";
	private static final String JUNGLE = "jungle_leaves";
	private static final String ACACIA = "acacia_leaves";

	record Kind(
		float height,
		float density,
		Identifier leaves,
		//Canopy that also grows over water (mangroves)
		boolean overWater,
		//Tall spiky pillars (ice spikes) instead of an even canopy
		boolean spikes
	) {
	}

	/** Anything else with trees that does not match a kind below: the oak baseline. */
	private static final Kind FALLBACK = new Kind(7f, 0.7f, Identifier.withDefaultNamespace(OAK), false, false);

	private static final Identifier SNOW = Identifier.withDefaultNamespace("snow_block");

	private static final Map<Identifier, Kind> KINDS = Map.ofEntries(
		kind("jungle", 15, 1.0f, JUNGLE),
		kind("bamboo_jungle", 11, 0.9f, JUNGLE),
		//Mostly grass with a few jungle trees
		kind("sparse_jungle", 10, 0.45f, JUNGLE),
		kind("dark_forest", 9, 1.0f, "dark_oak_leaves"),
		kind("pale_garden", 9, 1.0f, "pale_oak_leaves"),
		kind("forest", 6.5f, 0.85f, OAK),
		kind("flower_forest", 6.5f, 0.65f, OAK),
		kind("birch_forest", 7, 0.85f, BIRCH),
		kind("old_growth_birch_forest", 10, 0.85f, BIRCH),
		kind("taiga", 9, 0.85f, SPRUCE),
		kind("snowy_taiga", 8, 0.8f, SPRUCE),
		kind("old_growth_pine_taiga", 14, 0.8f, SPRUCE),
		kind("old_growth_spruce_taiga", 16, 0.85f, SPRUCE),
		kind("grove", 8, 0.6f, SPRUCE),
		kind("windswept_forest", 7, 0.5f, SPRUCE),
		kind("cherry_grove", 6.5f, 0.6f, "cherry_leaves"),
		//Acacia, thinner than forest canopy
		kind("savanna", 6, 0.25f, ACACIA),
		kind("savanna_plateau", 6, 0.3f, ACACIA),
		kind("windswept_savanna", 6, 0.15f, ACACIA),
		//Scrub trees among the terracotta hills
		kind("wooded_badlands", 5, 0.3f, OAK),
		kind("swamp", 6, 0.35f, OAK),
		Map.entry(Identifier.withDefaultNamespace("mangrove_swamp"),
			new Kind(7, 0.85f, Identifier.withDefaultNamespace("mangrove_leaves"), true, false)),
		//Packed-ice pillars instead of leaves
		Map.entry(Identifier.withDefaultNamespace("ice_spikes"),
			new Kind(12, 0.35f, Identifier.withDefaultNamespace("packed_ice"), false, true))
	);

	private static Map.Entry<Identifier, Kind> kind(String biome, float height, float density, String leaves) {
		return Map.entry(Identifier.withDefaultNamespace(biome),
			new Kind(height, density, Identifier.withDefaultNamespace(leaves), false, false));
	}

	//Height multiplier of the rare tall ice spikes, and roughly the share of spike cells that get it
	private static final float TALL_SPIKE = 3f;
	private static final float TALL_SPIKES = 0.05f;

	//Snowy canopy blends in this share of snow color, plus up to SNOW_SPREAD more by hash
	private static final float SNOW_SHARE = 0.3f;
	private static final float SNOW_SPREAD = 0.15f;

	/**
	 * Side of the noise grid in blocks. The spike field below uses its own literal 6, so changing
	 * this does not move the spike cells.
	 */
	private static final int PATCH = 6;
	private static final float EDGE = 0.15f;

	private static final Map<Holder<Biome>, Kind> CACHE = new ConcurrentHashMap<>();
	/**
	 * Sentinel for biomes without a canopy. It never leaves of().
	 */
	private static final Kind NONE = new Kind(0, 0, Identifier.withDefaultNamespace(OAK), false, false);

	private Canopy() {
	}

	/** The canopy kind for this biome, or null when it gets no canopy. */
	@Nullable
	static Kind of(@Nullable Holder<Biome> biome) {
		if (biome == null) {
			return null;
		}
		// ConcurrentHashMap cannot hold null values, and a null result from computeIfAbsent stores
		// nothing. NONE stands in for "no canopy" so that such biomes are cached too and are not
		// looked up again on every call.
		Kind kind = CACHE.computeIfAbsent(biome, holder -> {
			Kind match = holder.unwrapKey().map(key -> KINDS.get(key.identifier())).orElse(null);
			if (match != null) {
				return match;
			}
			//Any other biome with trees gets the generic canopy, found by tag
			return holder.is(BiomeTags.IS_FOREST) || holder.is(BiomeTags.IS_JUNGLE) || holder.is(BiomeTags.IS_TAIGA)
				? FALLBACK : NONE;
		});
		// Callers never see NONE. It is turned back into null here.
		return kind == NONE ? null : kind;
	}

	/**
	 * Canopy top above the ground. Spacings of 16 and coarser get the even average height; finer
	 * spacings blend toward noise patches of individual crowns, fully at spacing 4 and below.
	 */
	static float height(Kind kind, int x, int z, int spacing) {
		// Coarse height is the height averaged over the density. For example, jungle gives 15 *
		// 1.0 = 15 and savanna gives 6 * 0.25 = 1.5.
		float coarse = kind.height() * kind.density();
		if (spacing >= 16) {
			return coarse;
		}
		float r = noise(x, z);
		if (kind.spikes()) {
			// u falls from 1 at r = 0 to 0 at r = density. This divides by density, so a spike
			// kind needs a nonzero density.
			float u = Mth.clamp((kind.density() - r) / kind.density(), 0f, 1f);
			//Constant per 6-block cell
			float field = hash(Math.floorDiv(x, 6) * 13 + 5, Math.floorDiv(z, 6) * 7 + 11);
			//Rare tall towers among shorter spikes
			float scale = field > 1f - TALL_SPIKES ? TALL_SPIKE : 0.5f + field;
			float spiky = u * kind.height() * scale;
			// Spacing 4 and below gives full detail. Spacing 8 gives (16 - 8) / 12 ≈ 0.67. Spacing
			// 15 gives 1/12.
			float weight = spacing <= 4 ? 1f : (16 - spacing) / 12f;
			return Mth.lerp(weight, coarse, spiky);
		}
		// Soft edge of width EDGE around r = density. With density 0.85, r ≤ 0.775 gives a full
		// crown and r ≥ 0.925 gives none.
		float patch = Mth.clamp((kind.density() - r) / EDGE + 0.5f, 0f, 1f);
		// Crown heights vary from 0.85 to 1.15 times the kind's height.
		float crown = kind.height() * (0.85f + 0.3f * hash(x * 31 + 7, z * 17 + 3));
		float scattered = patch * crown;
		float weight = spacing <= 4 ? 1f : (16 - spacing) / 12f;
		return Mth.lerp(weight, coarse, scattered);
	}

	/** The canopy color: one leaf hash per cell, plus a snow tint in snowy biomes. */
	static int color(Kind kind, Holder<Biome> biome, int x, int y, int z, boolean snow) {
		int leaves = TileColors.blockColor(kind.leaves(), biome, x, y, z, 0);
		//Ice spikes are packed ice with a little per-cell variation
		if (kind.spikes()) {
			return ARGB.scaleRGB(leaves, 0.92f + 0.08f * hash(x, z));
		}
		// Leaf color is darkened to between 0.8 and 0.95 of the block color.
		int base = ARGB.scaleRGB(leaves, 0.8f + 0.15f * hash(x, z));
		if (snow) {
			// Snow share ranges from 0.30 to 0.45.
			float cap = SNOW_SHARE + SNOW_SPREAD * hash(x * 3 + 1, z * 3 + 5);
			return ARGB.srgbLerp(cap, base, TileColors.blockColor(SNOW, biome, x, y, z, 0));
		}
		return base;
	}

	//Smoothed value noise in 0..1 over a PATCH-block grid, so crowns clump into patches
	private static float noise(int x, int z) {
		// floorDiv keeps negative coordinates in the right cell. For x = -1 that gives gx = -1 and
		// tx = 5/6.
		int gx = Math.floorDiv(x, PATCH);
		int gz = Math.floorDiv(z, PATCH);
		float tx = (x - gx * PATCH) / (float) PATCH;
		float tz = (z - gz * PATCH) / (float) PATCH;
		float sx = smooth(tx);
		float sz = smooth(tz);
		float top = Mth.lerp(sx, hash(gx, gz), hash(gx + 1, gz));
		float bottom = Mth.lerp(sx, hash(gx, gz + 1), hash(gx + 1, gz + 1));
		return Mth.lerp(sz, top, bottom);
	}

	private static float smooth(float t) {
		// Smoothstep has zero slope at 0 and 1, so adjacent grid cells join without creases.
		return t * t * (3f - 2f * t);
	}

	//Stateless hash of a cell to 0..1
	private static float hash(int x, int z) {
		// Integer overflow wraps in Java, and the mixing relies on it. Only the low 16 bits are
		// used, so the result covers 0..1 inclusive.
		int h = (x * 73856093) ^ (z * 19349663);
		h = (h ^ (h >>> 13)) * 1274126177;
		h ^= h >>> 16;
		return (h & 0xFFFF) / 65535f;
	}
}

package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.mixin.client.SpriteContentsAccessor;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusPlantBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

/**
 * Per-block-type resolved looks: which sprite (or flat color) each face uses,
 * its tint source, and an averaged flat color, with the block's map color as
 * the fallback. Derived from the real block models via baked quads.
 */
final class BlockLooks {

	private BlockLooks() {
	}

	/** Resolved look of one face; {@code sprite} may be null (flat-color fallback). */
	record Face(@Nullable TextureAtlasSprite sprite, int average, @Nullable BlockTintSource tint,
			boolean cutout, int overlayAverage, @Nullable BlockTintSource overlayTint, float overlayCoverage) {

		/** A face with no detail overlay. */
		static Face of(@Nullable TextureAtlasSprite sprite, int average, @Nullable BlockTintSource tint,
				boolean cutout) {
			return new Face(sprite, average, tint, cutout, 0, null, 0f);
		}

		/**
		 * The face's flat color at (x, y, z): its own average tint-multiplied,
		 * then lerped toward the overlay by its coverage.
		 */
		int color(BlockState state, @Nullable Holder<Biome> biome, int x, int y, int z) {
			int base = this.tint == null ? this.average
					: ARGB.multiply(this.average, tintAt(this.tint, state, biome, x, y, z));
			// Coverage is 0 for every face built by Face.of, so those faces skip the overlay work.
			if (this.overlayCoverage <= 0f) {
				return base;
			}
			int overlay = this.overlayTint == null ? this.overlayAverage
					: ARGB.multiply(this.overlayAverage, tintAt(this.overlayTint, state, biome, x, y, z));
			return ARGB.srgbLerp(this.overlayCoverage, base, overlay);
		}

		/** The tint multiplier at (x, y, z) as an opaque ARGB, {@code -1} when untinted. */
		int tintColor(BlockState state, @Nullable Holder<Biome> biome, int x, int y, int z) {
			// -1 is all bits set, that is opaque white, the neutral multiplier.
			return this.tint == null ? -1 : ARGB.opaque(tintAt(this.tint, state, biome, x, y, z));
		}

		/** {@link #color} with the tint averaged over a {@link Blend} rather than resolved at one block. */
		int colorBlended(BlockState state, Blend blend, int y) {
			int base = this.tint == null ? this.average : ARGB.multiply(this.average, tintAtBlended(this.tint, state, blend, y));
			if (this.overlayCoverage <= 0f) {
				return base;
			}
			int overlay = this.overlayTint == null ? this.overlayAverage
					: ARGB.multiply(this.overlayAverage, tintAtBlended(this.overlayTint, state, blend, y));
			return ARGB.srgbLerp(this.overlayCoverage, base, overlay);
		}

		/** {@link #tintColor} averaged over a {@link Blend}. */
		int tintColorBlended(BlockState state, Blend blend, int y) {
			return this.tint == null ? -1 : ARGB.opaque(tintAtBlended(this.tint, state, blend, y));
		}
	}

	/** Resolved looks of a block's three face roles, plus the fluid flag and the column profile. */
	record Look(BlockState state, Face top, Face side, Face plant, boolean fluid,
			float columnWidth, float columnU) {

		/** A look with no column - all regular blocks. */
		Look(BlockState state, Face top, Face side, Face plant, boolean fluid) {
			this(state, top, side, plant, fluid, 0f, 0f);
		}
	}

	/**
	 * The fraction of the unit cell a vertical-column block's trunk spans -
	 * 0 for ordinary blocks.
	 */
	private static float columnWidth(BlockState state) {
		if (state.getBlock() instanceof BambooStalkBlock) {
			return 0.1875f; // 3 of 16 px
		}
		if (state.getBlock() instanceof ChorusPlantBlock) {
			return 0.625f; // 10 of 16 px
		}
		return 0f;
	}

	/** Resolved looks keyed by block id, cleared when the block model set changes. */
	private static final Map<Identifier, Look> LOOKS = new ConcurrentHashMap<>();
	private static volatile @Nullable Object models;

	/** The resolved look of the block `id` names, computed on first request and cached. */
	static Look get(Identifier id) {
		Object current = currentModels();
		// The model set is compared by identity. A new set after a resource reload discards every
		// cached look. When no client is running, both sides stay null.
		if (current != models) {
			LOOKS.clear();
			models = current;
		}
		Look look = LOOKS.get(id);
		if (look == null) {
			look = compute(id);
			LOOKS.put(id, look);
		}
		return look;
	}

	private static @Nullable Object currentModels() {
		try {
			return Minecraft.getInstance().getModelManager().getBlockStateModelSet();
		} catch (RuntimeException e) {
			return null; // outside a running client
		}
	}

	/** Resolves the look of a block id from its default block state's model, or a flat fallback. */
	private static Look compute(Identifier id) {
		// An id missing from the registry resolves as stone.
		Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(Blocks.STONE);
		BlockState state = block.defaultBlockState();
		// Invisible blocks holding a fluid take the look of that fluid's block.
		if (state.getRenderShape() == RenderShape.INVISIBLE && !state.getFluidState().isEmpty()) {
			state = state.getFluidState().createLegacyBlock();
		}
		int mapColor = ARGB.opaque(state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col);
		Face fallback = Face.of(null, mapColor, null, false);
		// A fluid only when the block is its fluid's own block, not a block merely holding one.
		boolean fluid = !state.getFluidState().isEmpty()
				&& (state.getBlock() == state.getFluidState().createLegacyBlock().getBlock());
		try {
			BlockStateModelSet set = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
			BlockStateModel model = set.get(state);
			List<BlockStateModelPart> parts = new ArrayList<>();
			// A fixed seed makes blocks with random model variants resolve to the same parts on
			// every compute.
			model.collectParts(RandomSource.create(42L), parts);
			net.minecraft.client.color.block.BlockTintSource firstTint =
					Minecraft.getInstance().getBlockColors().getTintSource(state, 0);
			// The particle sprite is the texture fallback; only fluids take the first tint source with it.
			TextureAtlasSprite particle = model.particleMaterial().sprite();
			Face particleFace = face(particle, fluid ? firstTint : null, mapColor);
			if (fluid) {
				return new Look(state, particleFace, particleFace, particleFace, true);
			}
			Face top = face(parts, state, Direction.UP, mapColor);
			Face side = face(parts, state, Direction.NORTH, mapColor);
			Face plant = face(parts, state, null, mapColor);
			// Vertical-column blocks take their side texture and its U centre
			// from the stalk's north quad.
			float columnWidth = columnWidth(state);
			BakedQuad stalk = columnWidth > 0f ? firstQuad(parts, Direction.NORTH) : null;
			float columnU = 0f;
			if (stalk != null) {
				float minU = Float.MAX_VALUE;
				float maxU = -Float.MAX_VALUE;
				for (int vertex = 0; vertex < 4; vertex++) {
					float u = UVPair.unpackU(stalk.packedUV(vertex));
					minU = Math.min(minU, u);
					maxU = Math.max(maxU, u);
				}
				// The stalk's U centre is the midpoint of its four vertices' U range. For example,
				// U from 0.40 to 0.4375 gives 0.41875.
				columnU = (minU + maxU) * 0.5f;
				side = face(stalk.materialInfo().sprite(), null, mapColor);
			}
			return new Look(state, top != null ? top : particleFace,
					side != null ? side : particleFace, plant != null ? plant : particleFace,
					false, stalk != null ? columnWidth : 0f, columnU);
		} catch (RuntimeException e) {
			// This is also reached outside a running client, where the model manager throws, so
			// every face gets the map color.
			return new Look(state, fallback, fallback, fallback, fluid);
		}
	}

	/**
	 * A face's look from the first quad of its direction, composited with a
	 * tinted overlay quad over an untinted base when one exists: the overlay's
	 * average color and coverage become the lerp target.
	 */
	private static @Nullable Face face(List<BlockStateModelPart> parts, BlockState state,
			@Nullable Direction direction, int fallback) {
		BakedQuad natural = null;
		BakedQuad detail = null;
		for (BlockStateModelPart part : parts) {
			// The quads are copied so that appending the unculled quads never alters the part's
			// own list. With a null direction, only unculled quads are read.
			List<BakedQuad> quads = new ArrayList<>(direction == null ? List.of() : part.getQuads(direction));
			quads.addAll(part.getQuads(null));
			for (BakedQuad quad : quads) {
				// Unculled quads are filtered by their own facing, too.
				if (direction != null && quad.direction() != direction) {
					continue; // quads facing another direction
				}
				if (natural == null) {
					natural = quad;
				} else if (detail == null && quad.materialInfo().isTinted()
						&& !natural.materialInfo().isTinted()) {
					detail = quad;
				}
			}
		}
		if (natural == null) {
			return null;
		}
		net.minecraft.client.color.block.BlockTintSource tint = null;
		// With an overlay, the tint belongs to the overlay alone. The base face is built untinted
		// below.
		BakedQuad tinted = detail != null ? detail : natural;
		if (tinted.materialInfo().isTinted()) {
			tint = Minecraft.getInstance().getBlockColors().getTintSource(state, tinted.materialInfo().tintIndex());
		}
		if (detail == null) {
			return face(natural.materialInfo().sprite(), tint, fallback);
		}
		Face base = face(natural.materialInfo().sprite(), null, fallback);
		int[] overlay = averageColor(detail.materialInfo().sprite());
		if (overlay == null) {
			return base;
		}
		// Coverage is the overlay's opaque fraction. For example, 750 permille lerps the base
		// three quarters of the way toward the tinted overlay.
		return new Face(base.sprite(), base.average(), null, base.cutout(),
				overlay[0], tint, overlay[2] / 1000f);
	}

	/** The first quad of `direction` across the given model parts, or null. */
	private static @Nullable BakedQuad firstQuad(List<BlockStateModelPart> parts, Direction direction) {
		for (BlockStateModelPart part : parts) {
			List<BakedQuad> quads = new ArrayList<>(part.getQuads(direction));
			quads.addAll(part.getQuads(null));
			for (BakedQuad quad : quads) {
				if (quad.direction() == direction) {
					return quad;
				}
			}
		}
		return null;
	}

	/** Builds a face's sprite, average and cut-out flag; `fallback` is used when the sprite yields no average. */
	private static Face face(TextureAtlasSprite sprite, @Nullable BlockTintSource tint, int fallback) {
		int[] average = averageColor(sprite);
		return Face.of(sprite, average == null ? fallback : average[0], tint,
				average != null && average[1] != 0);
	}

	/** The average colour, has-cut-outs flag and opaque fraction (permille) of `sprite`'s first frame, or null. */
	private static int @Nullable [] averageColor(TextureAtlasSprite sprite) {
		try {
			SpriteContents contents = sprite.contents();
			// Reads the sprite's original image.
			NativeImage image = ((SpriteContentsAccessor)(Object) contents).farplane$originalImage();
			if (image == null || image.isClosed()) {
				return null;
			}
			int width = Math.min(contents.width(), image.getWidth());
			int height = Math.min(contents.height(), image.getHeight());
			long red = 0;
			long green = 0;
			long blue = 0;
			int count = 0;
			boolean holes = false;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int abgr = image.getPixel(x, y);
					// Pixels below half alpha count as holes. They are excluded from the average
					// and mark the sprite as cut out.
					if (ARGB.alpha(abgr) < 128) {
						holes = true;
						continue;
					}
					red += ARGB.red(abgr);
					green += ARGB.green(abgr);
					blue += ARGB.blue(abgr);
					count++;
				}
			}
			// A fully transparent sprite has no average, and callers fall back to the map color.
			if (count == 0) {
				return null;
			}
			// The long cast keeps count times 1000 from overflowing. For example, 192 opaque
			// pixels of a 16 x 16 sprite give 192 * 1000 / 256 = 750.
			int opaqueMils = (int) ((long) count * 1000 / Math.max(1, width * height));
			return new int[] { ARGB.color(255, (int) (red / count), (int) (green / count),
					(int) (blue / count)), holes ? 1 : 0, opaqueMils };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The up to four columns behind a vertex, each with the weight its tint
	 * contributes to the vertex's reading.
	 */
	static final class Blend {

		/** One per source column; zero-weight slots are unused. */
		final Holder<Biome>[] biomes = new Holder[4];

		/** The source columns, in block coordinates. */
		final int[] xs = new int[4];
		final int[] zs = new int[4];

		/** How much of this vertex's reading each source column contributes. */
		final float[] weights = new float[4];
	}

	private static final int TINT_CELL = 2;
	private static final int MAX_TINTS = 8192;
	private static final ThreadLocal<Map<TintKey, Integer>> TINTS =
			ThreadLocal.withInitial(HashMap::new);

	private record TintKey(net.minecraft.client.color.block.BlockTintSource tint, BlockState state,
			@Nullable Holder<Biome> biome, int x, int z) {
	}

	/**
	 * Resolves a tint source's multiplier over `blend`: each source column's
	 * tint at height `y`, weighted by that column's weight.
	 */
	private static int tintAtBlended(net.minecraft.client.color.block.BlockTintSource tint,
			BlockState state, Blend blend, int y) {
		float red = 0f;
		float green = 0f;
		float blue = 0f;
		for (int i = 0; i < 4; i++) {
			float weight = blend.weights[i];
			if (weight <= 0f) {
				continue; // unused slot
			}
			int sample = tintAt(tint, state, blend.biomes[i], blend.xs[i], y, blend.zs[i]);
			red += weight * ARGB.red(sample);
			green += weight * ARGB.green(sample);
			blue += weight * ARGB.blue(sample);
		}
		// The weights are not normalized here, so their sum scales the result. With every weight
		// at zero the result is opaque black.
		return ARGB.color(255, Math.round(red), Math.round(green), Math.round(blue));
	}

	/**
	 * A tint source's multiplier at one block, memoized per thread by tint
	 * source, state, biome and 4 x 4 column cell.
	 */
	private static int tintAt(net.minecraft.client.color.block.BlockTintSource tint, BlockState state,
			@Nullable Holder<Biome> biome, int x, int y, int z) {
		Map<TintKey, Integer> cache = TINTS.get();
		// The key keeps neither y nor the low two bits of x and z, so a whole 4 x 4 column cell
		// reuses the first tint computed in it. For example, x 0..3 share cell 0 and x -4..-1
		// share cell -1.
		TintKey key = new TintKey(tint, state, biome, x >> TINT_CELL, z >> TINT_CELL);
		Integer cached = cache.get(key);
		if (cached != null) {
			return cached;
		}
		int color;
		try {
			// The stand-in world answers only the biome.
			color = tint.colorInWorld(state, new TintGetter(biome), new BlockPos(x, y, z));
		} catch (RuntimeException e) {
			// A failing tint source yields -1 (opaque white), which leaves the color unchanged
			// when multiplied. That result is cached like any other.
			color = -1;
		}
		// Each thread's cache is emptied wholesale at 8192 entries rather than trimmed, which
		// bounds memory without any eviction order.
		if (cache.size() >= MAX_TINTS) {
			cache.clear();
		}
		cache.put(key, color);
		return color;
	}

	/**
	 * A BlockAndTintGetter that resolves every tint to one biome.
	 *
	 * @param biome the biome every query colours against, or null
	 */
	private record TintGetter(@Nullable Holder<Biome> biome) implements BlockAndTintGetter {

		@Override
		public CardinalLighting cardinalLighting() {
			return CardinalLighting.DEFAULT;
		}

		@Override
		public LevelLightEngine getLightEngine() {
			return LevelLightEngine.EMPTY;
		}

		@Override
		public int getBlockTint(BlockPos pos, ColorResolver resolver) {
			// With no biome, every resolver answers -1, leaving the color untinted.
			return this.biome == null ? -1
					: resolver.getColor(this.biome.value(), pos.getX(), pos.getZ());
		}

		@Override
		public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
			return null;
		}

		@Override
		public BlockState getBlockState(BlockPos pos) {
			// Every neighbour lookup sees air and no fluid, so tint sources that inspect
			// surrounding blocks find nothing.
			return Blocks.AIR.defaultBlockState();
		}

		@Override
		public FluidState getFluidState(BlockPos pos) {
			return Fluids.EMPTY.defaultFluidState();
		}

		@Override
		public int getHeight() {
			return 0;
		}

		@Override
		public int getMinY() {
			return 0;
		}
	}
}

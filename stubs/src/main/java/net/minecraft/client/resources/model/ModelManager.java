// Stand-in for Minecraft's ModelManager: the block textures and models a resource pack holds, from the tables here: each texture drawn as a 16x16 image from its colour and pattern and stitched into the block atlas, each block model baked from its textures on first use.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private static final int SIZE = 16;
    /**
     * Texture -> "RRGGBB pattern". Patterns: solid; holes (leaves, a quarter see-through); plant (a tuft of blades);
     * overlay (the top rows of a side, the rest see-through); clear (half see-through). Tinted textures are grey.
     */
    private static final Map<String, String> TEXTURES = Map.ofEntries(
            Map.entry("stone", "7D7D7D solid"), Map.entry("dirt", "866043 solid"), Map.entry("bedrock", "555555 solid"),
            Map.entry("grass_block_top", "959595 solid"), Map.entry("grass_block_side", "866043 solid"),
            Map.entry("grass_block_side_overlay", "959595 overlay"), Map.entry("sand", "DBCFA3 solid"),
            Map.entry("red_sand", "BE6621 solid"), Map.entry("gravel", "857F7C solid"), Map.entry("snow", "F9FEFE solid"),
            Map.entry("ice", "91B7FD clear"), Map.entry("packed_ice", "8DB4FA solid"), Map.entry("blue_ice", "74A8FD solid"),
            Map.entry("mycelium_top", "6F6265 solid"), Map.entry("podzol_top", "5B3F18 solid"),
            Map.entry("terracotta", "985E43 solid"), Map.entry("orange_terracotta", "A15325 solid"),
            Map.entry("yellow_terracotta", "BA8523 solid"), Map.entry("brown_terracotta", "4D3323 solid"),
            Map.entry("red_terracotta", "8F3D2E solid"), Map.entry("white_terracotta", "D1B2A1 solid"),
            Map.entry("light_gray_terracotta", "876B62 solid"), Map.entry("water_still", "B0B0B0 clear"),
            Map.entry("lava_still", "CF5B13 solid"), Map.entry("netherrack", "6F3636 solid"), Map.entry("end_stone", "DBDE9E solid"),
            Map.entry("oak_log", "6D5533 solid"), Map.entry("oak_log_top", "9A7D4C solid"), Map.entry("oak_leaves", "8C8C8C holes"),
            Map.entry("spruce_leaves", "8C8C8C holes"), Map.entry("birch_leaves", "8C8C8C holes"),
            Map.entry("jungle_leaves", "8C8C8C holes"), Map.entry("acacia_leaves", "8C8C8C holes"),
            Map.entry("dark_oak_leaves", "8C8C8C holes"), Map.entry("mangrove_leaves", "8C8C8C holes"),
            Map.entry("short_grass", "959595 plant"), Map.entry("sugar_cane", "959595 plant"),
            Map.entry("bamboo_stalk", "5E8B2E solid"), Map.entry("chorus_plant", "5E3C5E solid"));
    /**
     * Block -> model: "cube texture [tint]", "column end side", "grass top bottom side overlay", "cross texture [tint]",
     * "fluid still", "stalk texture pixels-wide", "none". Blocks not listed are cubes of the texture named like them.
     */
    private static final Map<String, String> MODELS = Map.ofEntries(
            Map.entry("air", "none"), Map.entry("grass_block", "grass grass_block_top dirt grass_block_side grass_block_side_overlay"),
            Map.entry("snow_block", "cube snow"), Map.entry("mycelium", "column mycelium_top dirt"),
            Map.entry("podzol", "column podzol_top dirt"), Map.entry("oak_log", "column oak_log_top oak_log"),
            Map.entry("oak_leaves", "cube oak_leaves tint"), Map.entry("spruce_leaves", "cube spruce_leaves tint"),
            Map.entry("birch_leaves", "cube birch_leaves tint"), Map.entry("jungle_leaves", "cube jungle_leaves tint"),
            Map.entry("acacia_leaves", "cube acacia_leaves tint"), Map.entry("dark_oak_leaves", "cube dark_oak_leaves tint"),
            Map.entry("mangrove_leaves", "cube mangrove_leaves tint"), Map.entry("short_grass", "cross short_grass tint"),
            Map.entry("sugar_cane", "cross sugar_cane tint"), Map.entry("water", "fluid water_still"),
            Map.entry("lava", "fluid lava_still"), Map.entry("bamboo", "stalk bamboo_stalk 3"),
            Map.entry("chorus_plant", "stalk chorus_plant 10"));

    private final TextureAtlas atlas;
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet(this::bake);

    /** Draws the textures, stitches the block atlas and registers it with {@code textures}. */
    public ModelManager(TextureManager textures) {
        List<SpriteContents> sprites = new ArrayList<>();
        TEXTURES.forEach((name, spec) -> sprites.add(new SpriteContents(texture(name), draw(name, spec))));
        NativeImage missing = new NativeImage(SIZE, SIZE);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                missing.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        sprites.add(new SpriteContents(texture("missing"), missing));
        atlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS, sprites, SIZE);
        textures.register(TextureAtlas.LOCATION_BLOCKS, atlas);
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    private static Identifier texture(String name) {
        return Identifier.withDefaultNamespace("block/" + name);
    }

    /** The base colour, each pixel 12% lighter or darker by a hash of the texture and place, and the pattern's alpha. */
    private static NativeImage draw(String name, String spec) {
        String[] parts = spec.split(" ");
        int rgb = Integer.parseInt(parts[0], 16);
        NativeImage image = new NativeImage(SIZE, SIZE);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                float shade = 0.88F + 0.24F * hash(name, x, y, 0);
                int alpha = switch (parts[1]) {
                    case "holes" -> hash(name, x, y, 1) < 0.25F ? 0 : 255;
                    case "plant" -> y >= 3 && (x + hash(name, x, 0, 2) * 3) % 4 < 1.5F ? 255 : 0;
                    case "overlay" -> y < 4 ? 255 : 0;
                    case "clear" -> 180;
                    default -> 255;
                };
                image.setPixel(x, y, ARGB.scaleRGB(ARGB.color(alpha, ARGB.red(rgb), ARGB.green(rgb), ARGB.blue(rgb)), shade));
            }
        }
        return image;
    }

    /** A number in 0..1 from the texture name, the pixel and a salt. */
    private static float hash(String name, int x, int y, int salt) {
        int h = name.hashCode() * 31 + x * 7919 + y * 104729 + salt * 1299709;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return (h & 0xFFFF) / 65536.0F;
    }

    private BlockStateModel bake(BlockState state) {
        String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        String[] spec = MODELS.getOrDefault(name, TEXTURES.containsKey(name) ? "cube " + name : "cube missing").split(" ");
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        List<BakedQuad> unculled = new ArrayList<>();
        for (Direction side : Direction.values()) {
            boolean vertical = side == Direction.UP || side == Direction.DOWN;
            switch (spec[0]) {
                case "cube" -> culled.put(side, List.of(quad(side, spec[1], spec.length > 2 ? 0 : -1, 0.0F, 1.0F)));
                case "column" -> culled.put(side, List.of(quad(side, vertical ? spec[1] : spec[2], -1, 0.0F, 1.0F)));
                case "grass" -> culled.put(side, side == Direction.UP ? List.of(quad(side, spec[1], 0, 0.0F, 1.0F))
                        : side == Direction.DOWN ? List.of(quad(side, spec[2], -1, 0.0F, 1.0F))
                        : List.of(quad(side, spec[3], -1, 0.0F, 1.0F), quad(side, spec[4], 0, 0.0F, 1.0F)));
                case "cross" -> {
                    if (side == Direction.NORTH || side == Direction.EAST) {
                        unculled.add(quad(side, spec[1], spec.length > 2 ? 0 : -1, 0.0F, 1.0F));
                    }
                }
                case "stalk" -> {
                    // The stalk is inset from the block's sides, so its faces are never culled.
                    float half = Integer.parseInt(spec[2]) / 32.0F;
                    unculled.add(quad(side, spec[1], -1, 0.5F - half, 0.5F + half));
                }
                default -> {
                    // "fluid" and "none": no quads; fluids are drawn by the fluid renderer.
                }
            }
        }
        String particle = spec[0].equals("none") ? "missing" : spec[0].equals("grass") ? spec[3] : spec[1];
        return new BlockStateModel.Simple(List.of(new BlockStateModelPart.Simple(culled, unculled)),
                new BakedQuad.MaterialInfo(sprite(particle), -1));
    }

    /** A face showing the part of {@code texture} from {@code u0} to {@code u1} across and all of it down. */
    private BakedQuad quad(Direction side, String texture, int tintIndex, float u0, float u1) {
        TextureAtlasSprite sprite = sprite(texture);
        long[] uvs = {
                UVPair.pack(sprite.getU(u0), sprite.getV0()), UVPair.pack(sprite.getU(u0), sprite.getV1()),
                UVPair.pack(sprite.getU(u1), sprite.getV1()), UVPair.pack(sprite.getU(u1), sprite.getV0())};
        return new BakedQuad(side, uvs, new BakedQuad.MaterialInfo(sprite, tintIndex));
    }

    private TextureAtlasSprite sprite(String texture) {
        TextureAtlasSprite sprite = atlas.getSprite(texture(texture));
        return sprite != null ? sprite : atlas.getSprite(texture("missing"));
    }
}

// Stand-in for Minecraft's BlockColors: each block's tint sources by tint index (grass, foliage and water read the biome).
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    /**
     * Registers tints for only these few blocks, unlike Minecraft's default, which also tints
     * blocks such as vines, lily pads and redstone wire; any other block gets no tint source here.
     */
    public static BlockColors createDefault() {
        BlockColors colors = new BlockColors();
        BlockTintSource grass = (state, level, pos) -> level.getBlockTint(pos, BiomeColors.GRASS_COLOR_RESOLVER);
        BlockTintSource foliage = (state, level, pos) -> level.getBlockTint(pos, BiomeColors.FOLIAGE_COLOR_RESOLVER);
        colors.register(List.of(grass), Blocks.GRASS_BLOCK, Blocks.SHORT_GRASS, Blocks.SUGAR_CANE);
        colors.register(List.of(foliage), Blocks.OAK_LEAVES, Blocks.JUNGLE_LEAVES, Blocks.ACACIA_LEAVES,
                Blocks.DARK_OAK_LEAVES, Blocks.MANGROVE_LEAVES);
        colors.register(List.of((state, level, pos) -> 0xFF619961), Blocks.SPRUCE_LEAVES);
        colors.register(List.of((state, level, pos) -> 0xFF80A755), Blocks.BIRCH_LEAVES);
        colors.register(List.of((state, level, pos) -> level.getBlockTint(pos, BiomeColors.WATER_COLOR_RESOLVER)), Blocks.WATER);
        return colors;
    }

    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block block : blocks) {
            sources.put(block, tints);
        }
    }

    /** The tint source for faces with {@code index}, or null when the block has none there. */
    public @Nullable BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> tints = sources.get(state.getBlock());
        return tints == null || index < 0 || index >= tints.size() ? null : tints.get(index);
    }
}

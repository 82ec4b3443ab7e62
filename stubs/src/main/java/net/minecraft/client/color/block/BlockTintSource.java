// Stand-in for Minecraft's BlockTintSource: the colour a tinted block face is multiplied by, at a place in a world.
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos);
}

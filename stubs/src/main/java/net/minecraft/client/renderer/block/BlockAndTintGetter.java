// Stand-in for Minecraft's BlockAndTintGetter: a view of blocks that also answers light and biome tints.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public interface BlockAndTintGetter extends BlockGetter, LevelHeightAccessor {
    CardinalLighting cardinalLighting();

    LevelLightEngine getLightEngine();

    /** The colour {@code resolver} gives for the biome at {@code pos}. */
    int getBlockTint(BlockPos pos, ColorResolver resolver);

    @Nullable BlockEntity getBlockEntity(BlockPos pos);

    FluidState getFluidState(BlockPos pos);
}

// Stand-in for Minecraft's BlockState: a block as placed in the world, with its shape, look and fluid.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;

    /** Made by its block; use {@link Block#defaultBlockState()}. */
    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public RenderShape getRenderShape() {
        return block.properties().renderShape();
    }

    public FluidState getFluidState() {
        return (block.properties().fluid() != null ? block.properties().fluid() : Fluids.EMPTY).defaultFluidState();
    }

    /** The stand-in's shapes are full-width boxes as high as the block's height. */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return VoxelShape.box(block.properties().height() / 16.0);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.properties().collision() ? getShape(level, pos) : VoxelShape.box(0.0);
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.properties().mapColor();
    }

    public boolean canOcclude() {
        return block.properties().occludes();
    }

    /** Solid for the heightmaps: entities collide with it. */
    public boolean blocksMotion() {
        return block.properties().collision();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}

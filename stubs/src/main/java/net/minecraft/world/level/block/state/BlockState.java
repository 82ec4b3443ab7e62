// Stand-in for Minecraft's BlockState: a block as placed in the world.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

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

    @Override
    public String toString() {
        return block.toString();
    }
}

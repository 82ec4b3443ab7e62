// Stand-in for Minecraft's Block: a kind of block with its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final BlockState defaultState;

    public Block(String name) {
        this.name = name;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + name + "}";
    }
}

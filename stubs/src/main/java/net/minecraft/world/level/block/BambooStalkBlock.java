// Stand-in for Minecraft's BambooStalkBlock: the bamboo block, a thin vertical stalk.
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block {
    public BambooStalkBlock(Properties properties) {
        super(properties);
    }
}

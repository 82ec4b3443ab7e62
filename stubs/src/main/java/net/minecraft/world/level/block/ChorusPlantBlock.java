// Stand-in for Minecraft's ChorusPlantBlock: the chorus plant, a thick vertical stem.
package net.minecraft.world.level.block;

public class ChorusPlantBlock extends Block {
    public ChorusPlantBlock(Properties properties) {
        super(properties);
    }
}

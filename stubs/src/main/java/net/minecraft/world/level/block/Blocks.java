// Stand-in for Minecraft's Blocks: the blocks the stand-in worlds are made of.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block STONE = new Block("stone");
    public static final Block BEDROCK = new Block("bedrock");
    public static final Block WATER = new Block("water");
    public static final Block LAVA = new Block("lava");
    public static final Block NETHERRACK = new Block("netherrack");
    public static final Block END_STONE = new Block("end_stone");

    private Blocks() {
    }
}

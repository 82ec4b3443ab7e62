// Stand-in for Minecraft's MapColor: the colour a block shows on maps; id 0 (NONE) is drawn as nothing.
package net.minecraft.world.level.material;

public final class MapColor {
    /**
     * Defines only eleven of Minecraft's map colours, with the same ids and RGB values; colours
     * absent from this stub have no constant here.
     */
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor NETHER = new MapColor(35, 0x700200);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}

// Stand-in for Minecraft's Fluids: no fluid, water and lava.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(() -> Blocks.AIR);
    public static final Fluid WATER = new Fluid(() -> Blocks.WATER);
    public static final Fluid LAVA = new Fluid(() -> Blocks.LAVA);

    private Fluids() {
    }
}

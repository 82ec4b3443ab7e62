// Stand-in for Minecraft's VoxelShape: a block's shape, here a full-width box from the bottom up to a height.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public final class VoxelShape {
    private static final VoxelShape EMPTY = new VoxelShape(0.0);
    private final double top;

    private VoxelShape(double top) {
        this.top = top;
    }

    /** A box from 0 up to {@code top} (in blocks); 0 gives the empty shape. */
    public static VoxelShape box(double top) {
        return top <= 0.0 ? EMPTY : new VoxelShape(Math.min(top, 1.0));
    }

    public boolean isEmpty() {
        return top <= 0.0;
    }

    /** The shape's far edge on the axis, in blocks. */
    public double max(Direction.Axis axis) {
        return isEmpty() ? 0.0 : axis == Direction.Axis.Y ? top : 1.0;
    }
}

// Stand-in for Minecraft's Entity: something in a level with a position, eye height and view angles.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public float getEyeHeight() {
        return 1.62F;
    }

    /** Degrees: yaw (0 looks south, towards +z) and pitch (positive looks down). */
    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = Math.clamp(xRot, -90.0F, 90.0F);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }
}

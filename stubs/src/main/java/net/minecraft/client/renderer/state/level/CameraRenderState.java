// Stand-in for Minecraft's CameraRenderState: the camera as captured for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public FogType fogType = FogType.NONE;
    public boolean isPanoramicMode;
    public final Matrix4f projectionMatrix = new Matrix4f();
    /** Turns camera-relative world directions into view space. */
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public float depthFar;
}

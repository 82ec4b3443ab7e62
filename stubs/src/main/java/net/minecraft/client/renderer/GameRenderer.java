// Stand-in for Minecraft's GameRenderer: draws a frame of the level: the camera follows the player, the projection and the fog are set up, and the level renderer draws with them.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class GameRenderer implements AutoCloseable {
    private static final float NEAR = 0.05F;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final FogRenderer fogRenderer = new FogRenderer();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    /** Draws one frame of the level, when there is one. */
    public void render(DeltaTracker deltaTracker) {
        // With no level or player nothing is drawn at all, whereas Minecraft's renderer still
        // draws the GUI and screens.
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            return;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.update(level, player, partialTick);
        float aspect = minecraft.getWindow().getWidth() / (float) minecraft.getWindow().getHeight();
        // The angle is the raw FOV option, where Minecraft's renderer also scales it for effects
        // such as sprinting.
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(minecraft.options.fov().get()), aspect,
                NEAR, mainCamera.depthFar());
        int renderDistance = minecraft.options.getEffectiveRenderDistance();
        FogData fog = fogRenderer.setupFog(mainCamera, renderDistance, deltaTracker, 0.0F, level);
        Vector4f fogColor = fogRenderer.computeFogColor(mainCamera, level);
        GpuBufferSlice fogBuffer = fogRenderer.getBuffer(fog, fogColor);
        minecraft.levelRenderer.render(deltaTracker, mainCamera, projection, fogBuffer, fogColor, true);
    }

    @Override
    public void close() {
        fogRenderer.close();
    }
}

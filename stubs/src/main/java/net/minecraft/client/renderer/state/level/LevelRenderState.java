// Stand-in for Minecraft's LevelRenderState: what the level renderer captured of the world for the frame it draws.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final SkyRenderState skyRenderState = new SkyRenderState();
}

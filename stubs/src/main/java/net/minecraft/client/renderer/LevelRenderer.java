// Stand-in for Minecraft's LevelRenderer: each frame captures the camera and sky into the level render state, clears the main target with the fog colour, compiles the sections around the camera and keeps those in view, fading them in.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public class LevelRenderer {
    /** How long a freshly compiled section takes to fade in, in milliseconds. */
    public static final long FADE_MILLIS = 1000L;
    private final Minecraft minecraft;
    private final LevelRenderState levelRenderState = new LevelRenderState();
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
    private @Nullable ClientLevel level;
    private @Nullable ViewArea viewArea;
    private final List<SectionRenderDispatcher.RenderSection> visibleSections = new ArrayList<>();
    private int fadingSections;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A new level (or none): the view area starts over. */
    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        viewArea = null;
        visibleSections.clear();
    }

    public @Nullable ViewArea viewArea() {
        return viewArea;
    }

    /** The sections drawn in the last frame: compiled, not empty, in view. */
    public List<SectionRenderDispatcher.RenderSection> visibleSections() {
        return visibleSections;
    }

    /** How many of the last frame's sections were still fading in. */
    public int fadingSections() {
        return fadingSections;
    }

    /** Draws the level for this frame: {@code fogColor} clears the target, {@code terrainFog} is the Fog uniform. */
    public void render(DeltaTracker deltaTracker, Camera camera, Matrix4f projection, GpuBufferSlice terrainFog,
                       Vector4f fogColor, boolean renderSky) {
        ClientLevel level = this.level;
        if (level == null) {
            return;
        }
        CameraRenderState cameraState = levelRenderState.cameraRenderState;
        cameraState.pos = camera.position();
        cameraState.fogType = camera.getFluidInCamera();
        cameraState.projectionMatrix.set(projection);
        cameraState.viewRotationMatrix.rotation(camera.rotation().conjugate(new Quaternionf()));
        cameraState.depthFar = camera.depthFar();
        levelRenderState.skyRenderState.skybox = level.dimensionType().skybox();
        int sky = level.getBiome(BlockPos.containing(cameraState.pos.x, cameraState.pos.y, cameraState.pos.z)).value().getSkyColor();
        levelRenderState.skyRenderState.skyColor = renderSky && level.dimensionType().skybox() == DimensionType.Skybox.OVERWORLD
                ? new Vector3f(ARGB.red(sky) / 255.0F, ARGB.green(sky) / 255.0F, ARGB.blue(sky) / 255.0F) : null;

        RenderTarget target = minecraft.getMainRenderTarget();
        // Unlike Minecraft's renderer, nothing is drawn beyond this clear: the sky state is only
        // recorded and the visible sections are only collected, not rendered.
        RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Clear level", target.getColorTextureView(),
                Optional.of(fogColor), target.getDepthTextureView(), OptionalDouble.of(1.0)).close();
        updateSections(level, camera, new Matrix4f(projection).mul(cameraState.viewRotationMatrix));
    }

    private void updateSections(ClientLevel level, Camera camera, Matrix4f viewProjection) {
        int distance = minecraft.options.getEffectiveRenderDistance();
        if (viewArea == null || viewArea.getViewDistance() != distance) {
            viewArea = new ViewArea(distance, SectionPos.blockToSectionCoord(level.getMinY()), SectionPos.blockToSectionCoord(level.getMaxY()));
        }
        double camX = camera.position().x;
        double camY = camera.position().y;
        double camZ = camera.position().z;
        viewArea.repositionCamera(camX, camZ);
        FrustumIntersection frustum = new FrustumIntersection(viewProjection);
        long now = System.currentTimeMillis();
        visibleSections.clear();
        fadingSections = 0;
        for (SectionRenderDispatcher.RenderSection section : viewArea.sections()) {
            if (section.sectionMesh.get() == CompiledSectionMesh.UNCOMPILED) {
                sectionRenderDispatcher.compile(section, level, now);
            }
            if (section.sectionMesh.get() != CompiledSectionMesh.UNCOMPILED && section.sectionMesh.get() != CompiledSectionMesh.EMPTY) {
                float minX = (float) (section.chunkX() * 16 - camX);
                float minY = (float) (section.sectionY() * 16 - camY);
                float minZ = (float) (section.chunkZ() * 16 - camZ);
                // Visibility is the frustum test on each section's box alone, whereas Minecraft
                // also drops sections its occlusion graph finds hidden behind others.
                if (frustum.testAab(minX, minY, minZ, minX + 16.0F, minY + 16.0F, minZ + 16.0F)) {
                    visibleSections.add(section);
                    if (section.getVisibility(now, FADE_MILLIS) < 1.0F) {
                        fadingSections++;
                    }
                }
            }
        }
    }
}

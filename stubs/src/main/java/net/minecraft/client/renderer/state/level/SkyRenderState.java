// Stand-in for Minecraft's SkyRenderState: the sky as captured for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public class SkyRenderState {
    public DimensionType.Skybox skybox = DimensionType.Skybox.NONE;
    /** The sky's colour (0..1 channels), null when the dimension has no sky. */
    public @Nullable Vector3fc skyColor;
}

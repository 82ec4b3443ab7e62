// Stand-in for the game's shared bind group layouts: the matrices and fog uniform buffers, and the Sampler0 texture.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

public final class BindGroupLayouts {
    public static final BindGroupLayout MATRICES_FOG = BindGroupLayout.builder()
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withUniform("Fog", UniformType.UNIFORM_BUFFER)
            .build();
    public static final BindGroupLayout SAMPLER0 = BindGroupLayout.builder().withSampler("Sampler0").build();

    private BindGroupLayouts() {
    }
}

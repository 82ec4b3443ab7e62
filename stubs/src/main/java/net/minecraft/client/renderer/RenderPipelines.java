// Stand-in for the game's pipeline registry: the matrices-and-fog snippet pipelines build on, and registration of optional pipelines.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.MATRICES_FOG)
            .buildSnippet();

    private RenderPipelines() {
    }

    /** Registers a pipeline that may fail to compile; the caller checks its compiled form. */
    public static RenderPipeline registerOptional(RenderPipeline pipeline) {
        return pipeline;
    }
}

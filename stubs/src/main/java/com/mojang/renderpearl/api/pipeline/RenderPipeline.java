// Stand-in for a render pipeline description: shaders by id, defines, bind group layouts, vertex bindings and fixed-function states, built without a GPU.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/**
 * Only the description is kept, and nothing is sent to a GPU. build checks no more than that the
 * location and both shaders are set, throwing NullPointerException otherwise. Shader sources are
 * looked up only when the device compiles the pipeline, so a wrong shader id passes build and
 * shows up later as an invalid pipeline in setPipeline.
 */
public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<String> defines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology topology;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;
    private final boolean cull;

    private RenderPipeline(Builder b) {
        location = Objects.requireNonNull(b.location, "pipeline location");
        vertexShader = Objects.requireNonNull(b.vertexShader, "vertex shader of " + location);
        fragmentShader = Objects.requireNonNull(b.fragmentShader, "fragment shader of " + location);
        defines = List.copyOf(b.defines);
        bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        vertexBindings = Map.copyOf(b.vertexBindings);
        topology = b.topology;
        colorTargetState = b.colorTargetState;
        depthStencilState = b.depthStencilState;
        cull = b.cull;
    }

    /** A builder starting from the given snippets' defines and layouts. */
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.defines.addAll(snippet.defines());
            builder.bindGroupLayouts.addAll(snippet.bindGroupLayouts());
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    Identifier vertexShader() {
        return vertexShader;
    }

    Identifier fragmentShader() {
        return fragmentShader;
    }

    @Override
    public String toString() {
        return location + " " + defines + " vertex " + vertexBindings + " " + colorTargetState + " " + depthStencilState
                + " uniforms " + bindGroupLayouts + (cull ? " culled " : " ") + topology;
    }

    /** Shared parts of several pipelines. */
    public record Snippet(List<String> defines, List<BindGroupLayout> bindGroupLayouts) {
    }

    public static final class Builder {
        private @Nullable Identifier location;
        private @Nullable Identifier vertexShader;
        private @Nullable Identifier fragmentShader;
        private final List<String> defines = new ArrayList<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;
        private boolean cull = true;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String define) {
            defines.add(define);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexBindings.put(slot, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }

        public Snippet buildSnippet() {
            return new Snippet(List.copyOf(defines), List.copyOf(bindGroupLayouts));
        }
    }
}

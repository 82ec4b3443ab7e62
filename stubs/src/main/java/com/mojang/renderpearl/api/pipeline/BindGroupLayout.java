// Stand-in for a pipeline bind group layout: the named uniforms and samplers a pipeline declares.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public record BindGroupLayout(List<Uniform> uniforms, List<String> samplers) {

    public static Builder builder() {
        return new Builder();
    }

    /** A uniform; {@code format} is the texel format of a texel buffer, else null. */
    public record Uniform(String name, UniformType type, @Nullable GpuFormat format) {
    }

    public static final class Builder {
        private final List<Uniform> uniforms = new ArrayList<>();
        private final List<String> samplers = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            uniforms.add(new Uniform(name, type, null));
            return this;
        }

        public Builder withUniform(String name, UniformType type, GpuFormat format) {
            uniforms.add(new Uniform(name, type, format));
            return this;
        }

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(uniforms), List.copyOf(samplers));
        }
    }
}

// Stand-in for a vertex layout: named attributes with their formats, packed one after another.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

public final class VertexFormat {
    private final List<Attribute> attributes;
    private final int vertexSize;

    private VertexFormat(List<Attribute> attributes) {
        this.attributes = List.copyOf(attributes);
        this.vertexSize = attributes.stream().mapToInt(a -> a.format().bytes()).sum();
    }

    /** A layout for the vertex buffer slot {@code binding}; the slot itself is given again by the pipeline. */
    public static Builder builder(int binding) {
        return new Builder();
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat" + attributes + " (" + vertexSize + " bytes)";
    }

    public record Attribute(String name, GpuFormat format) {
    }

    public static final class Builder {
        private final List<Attribute> attributes = new ArrayList<>();

        public Builder addAttribute(String name, GpuFormat format) {
            attributes.add(new Attribute(name, format));
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(attributes);
        }
    }
}

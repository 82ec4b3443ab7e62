// Stand-in for the game's default vertex formats: position and colour.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .build();

    private DefaultVertexFormat() {
    }
}

// Stand-in for a pipeline's colour target state: blending, target format and colour write mask.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.Optional;

/** {@code writeMask} holds one bit per channel (red 1, green 2, blue 4, alpha 8); 0 writes no colour. */
public record ColorTargetState(Optional<BlendFunction> blend, GpuFormat format, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);

    public ColorTargetState(BlendFunction blend) {
        this(Optional.of(blend), GpuFormat.RGBA8_UNORM, 15);
    }
}

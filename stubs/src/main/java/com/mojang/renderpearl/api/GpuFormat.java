// Stand-in for the GPU API's data formats: the formats the mod names, with their size in bytes.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    R32_SINT(4), RG16_UINT(4), RGBA8_UNORM(4), RGBA16_SINT(8), RGB32_FLOAT(12), D32_FLOAT(4);

    private final int bytes;

    GpuFormat(int bytes) {
        this.bytes = bytes;
    }

    public int bytes() {
        return bytes;
    }
}

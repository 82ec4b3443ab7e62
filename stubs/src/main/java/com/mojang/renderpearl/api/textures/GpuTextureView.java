// Stand-in for a view of a GPU texture, as bound to passes and samplers.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(GpuTexture texture) {
}

// Stand-in for the GPU API's uniform kinds.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER, TEXEL_BUFFER
}

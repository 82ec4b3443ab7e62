// Stand-in for the GPU API's texture address modes.
package com.mojang.renderpearl.api.textures;

public enum AddressMode {
    CLAMP_TO_EDGE
}

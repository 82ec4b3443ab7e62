// Stand-in for the GPU API's texture filter modes.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST
}

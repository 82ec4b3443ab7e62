// Stand-in for the GPU API's blend functions.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    /** Source alpha over one minus source alpha. */
    TRANSLUCENT
}

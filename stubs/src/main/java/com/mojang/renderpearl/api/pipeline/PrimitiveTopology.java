// Stand-in for the GPU API's primitive topologies.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES
}

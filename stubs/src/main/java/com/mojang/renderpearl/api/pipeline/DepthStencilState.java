// Stand-in for a pipeline's depth state: the depth test and whether depth is written (reversed depth: nearer is greater).
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp compare, boolean writeDepth) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true);
}

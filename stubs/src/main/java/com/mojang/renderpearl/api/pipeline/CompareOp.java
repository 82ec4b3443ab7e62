// Stand-in for the GPU API's depth compare operations.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    GREATER_THAN_OR_EQUAL
}

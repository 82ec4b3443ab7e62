// Stand-in for the GPU API's index types, with their size in bytes.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
    SHORT(2), INT(4);

    private final int bytes;

    IndexType(int bytes) {
        this.bytes = bytes;
    }

    public int bytes() {
        return bytes;
    }
}

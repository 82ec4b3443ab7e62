// Stand-in for a GPU timestamp query pool: slots that hold the time an encoder wrote into them.
package com.mojang.renderpearl.api.commands;

import java.util.Arrays;
import java.util.OptionalLong;

public final class GpuQueryPool implements AutoCloseable {
    private final OptionalLong[] values;

    public GpuQueryPool(int size) {
        values = new OptionalLong[size];
        Arrays.fill(values, OptionalLong.empty());
    }

    void write(int index, long value) {
        values[index] = OptionalLong.of(value);
    }

    /** The values of {@code count} slots from {@code index}; empty where nothing was written. */
    public OptionalLong[] getValues(int index, int count) {
        return Arrays.copyOfRange(values, index, index + count);
    }

    @Override
    public void close() {
    }
}

// Stand-in for a GPU sampler: keeps the settings it was made with.
package com.mojang.renderpearl.api.textures;

import java.util.OptionalDouble;

/**
 * Holds sampler settings only for toString; close() just sets a flag, with no GPU object made or
 * freed.
 */
public final class GpuSampler implements AutoCloseable {
    private final AddressMode addressU;
    private final AddressMode addressV;
    private final FilterMode minFilter;
    private final FilterMode magFilter;
    private final int maxAnisotropy;
    private final OptionalDouble maxLod;
    private boolean closed;

    public GpuSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter,
                      int maxAnisotropy, OptionalDouble maxLod) {
        this.addressU = addressU;
        this.addressV = addressV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.maxAnisotropy = maxAnisotropy;
        this.maxLod = maxLod;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "sampler " + addressU + "/" + addressV + " " + minFilter + "/" + magFilter + " anisotropy " + maxAnisotropy
                + (maxLod.isPresent() ? " maxLod " + maxLod.getAsDouble() : "");
    }
}

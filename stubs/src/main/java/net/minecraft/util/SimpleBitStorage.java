// Stand-in for Minecraft's SimpleBitStorage: fixed-width unsigned values packed into longs, none spanning two longs.
package net.minecraft.util;

public final class SimpleBitStorage {
    private final int bits;
    private final int size;
    private final int perLong;
    private final long mask;
    private final long[] data;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, null);
    }

    /** Wraps {@code data} (not copied) or, when null, fresh zeros. */
    public SimpleBitStorage(int bits, int size, long[] data) {
        if (bits < 1 || bits > 32) {
            throw new IllegalArgumentException("Bad bit width " + bits);
        }
        this.bits = bits;
        this.size = size;
        this.perLong = 64 / bits;
        this.mask = (1L << bits) - 1L;
        int longs = (size + perLong - 1) / perLong;
        if (data != null && data.length != longs) {
            throw new IllegalArgumentException("Expected " + longs + " longs, got " + data.length);
        }
        this.data = data != null ? data : new long[longs];
    }

    public int get(int index) {
        int shift = index % perLong * bits;
        // No index check in this stub, unlike the game, which rejects an index outside 0 to size -
        // 1; here any slot the longs hold is read.
        return (int) (data[index / perLong] >>> shift & mask);
    }

    public void set(int index, int value) {
        int shift = index % perLong * bits;
        int cell = index / perLong;
        // The value is cut to the bit width here, where the game rejects a value above the mask.
        data[cell] = data[cell] & ~(mask << shift) | (value & mask) << shift;
    }

    public int getBits() {
        return bits;
    }

    public int getSize() {
        return size;
    }

    /** The packed longs themselves. */
    public long[] getRaw() {
        return data;
    }

    public SimpleBitStorage copy() {
        return new SimpleBitStorage(bits, size, data.clone());
    }
}

// Stand-in for Minecraft's StaticCache2D: values for a square of positions around a centre, made once when the cache is created.
package net.minecraft.util;

public final class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int size;
    private final Object[] values;

    private StaticCache2D(int minX, int minZ, int size, Initializer<T> initializer) {
        this.minX = minX;
        this.minZ = minZ;
        this.size = size;
        this.values = new Object[size * size];
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                values[x + z * size] = initializer.get(minX + x, minZ + z);
            }
        }
    }

    /** Holds the (2 * range + 1)² positions around the centre. */
    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
        return new StaticCache2D<>(centerX - range, centerZ - range, 2 * range + 1, initializer);
    }

    public boolean contains(int x, int z) {
        return x >= minX && z >= minZ && x < minX + size && z < minZ + size;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        if (!contains(x, z)) {
            throw new IllegalArgumentException("Position " + x + ", " + z + " is outside the cache");
        }
        return (T) values[x - minX + (z - minZ) * size];
    }

    @FunctionalInterface
    public interface Initializer<T> {
        T get(int x, int z);
    }
}

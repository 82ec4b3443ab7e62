// Stand-in for Minecraft's PalettedContainer: a fixed number of values stored as indices into a palette of the distinct ones.
package net.minecraft.world.level.chunk;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.util.SimpleBitStorage;

/** The palette only grows; values are compared by identity. */
public final class PalettedContainer<T> {
    private final int size;
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    /** Palette and storage are replaced together, so a reader always sees a matching pair. */
    private volatile Data data;

    private record Data(Object[] palette, SimpleBitStorage storage) {
    }

    public PalettedContainer(int size, T initial) {
        this.size = size;
        this.data = new Data(new Object[]{initial, null}, new SimpleBitStorage(1, size));
        ids.put(initial, 0);
    }

    private PalettedContainer(int size, List<T> palette, SimpleBitStorage storage) {
        this.size = size;
        Object[] values = Arrays.copyOf(palette.toArray(), 1 << storage.getBits());
        for (int i = 0; i < palette.size(); i++) {
            ids.put(palette.get(i), i);
        }
        this.data = new Data(values, storage);
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        Data current = data;
        return (T) current.palette[current.storage.get(index)];
    }

    /** Stores {@code value} at {@code index} and returns what was there. */
    public synchronized T getAndSet(int index, T value) {
        T old = get(index);
        if (old != value) {
            int id = id(value);
            data.storage.set(index, id);
        }
        return old;
    }

    private int id(T value) {
        Integer known = ids.get(value);
        if (known != null) {
            return known;
        }
        int id = ids.size();
        Data current = data;
        if (id >= current.palette.length) {
            // Twice the palette room: one more bit per value, all values copied over.
            SimpleBitStorage wider = new SimpleBitStorage(current.storage.getBits() + 1, size);
            for (int i = 0; i < size; i++) {
                wider.set(i, current.storage.get(i));
            }
            current = new Data(Arrays.copyOf(current.palette, current.palette.length * 2), wider);
        }
        current.palette[id] = value;
        ids.put(value, id);
        data = current;
        return id;
    }

    /** Every value the palette holds, including ones no longer stored anywhere. */
    @SuppressWarnings("unchecked")
    public synchronized List<T> palette() {
        List<T> values = new ArrayList<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            values.add((T) data.palette[i]);
        }
        return values;
    }

    public synchronized PalettedContainer<T> copy() {
        return new PalettedContainer<>(size, palette(), data.storage.copy());
    }

    /** The palette by name, then the packed indices. */
    public synchronized void write(DataOutput out, Function<T, String> name) throws IOException {
        List<T> palette = palette();
        out.writeShort(palette.size());
        for (T value : palette) {
            out.writeUTF(name.apply(value));
        }
        SimpleBitStorage storage = data.storage;
        out.writeByte(storage.getBits());
        for (long word : storage.getRaw()) {
            out.writeLong(word);
        }
    }

    /** Reverses write; {@code lookup} turns a name back into a value and throws for an unknown one. */
    public static <T> PalettedContainer<T> read(DataInput in, int size, Function<String, T> lookup) throws IOException {
        int count = in.readUnsignedShort();
        List<T> palette = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            palette.add(lookup.apply(in.readUTF()));
        }
        int bits = in.readUnsignedByte();
        if (count == 0 || bits < 1 || bits > 16 || count > 1 << bits) {
            throw new IOException("Bad palette");
        }
        SimpleBitStorage storage = new SimpleBitStorage(bits, size);
        long[] raw = storage.getRaw();
        for (int i = 0; i < raw.length; i++) {
            raw[i] = in.readLong();
        }
        for (int i = 0; i < size; i++) {
            if (storage.get(i) >= count) {
                throw new IOException("Bad palette index");
            }
        }
        return new PalettedContainer<>(size, palette, storage);
    }
}

// Stand-in for Minecraft's HolderSet: a list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/**
 * Only membership and iteration here, while Minecraft's HolderSet also has size, get by index and
 * stream.
 */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    boolean contains(Holder<T> holder);

    static <T> HolderSet<T> direct(List<Holder<T>> contents) {
        return new Direct<>(List.copyOf(contents));
    }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
        @Override
        public boolean contains(Holder<T> holder) {
            return contents.contains(holder);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}

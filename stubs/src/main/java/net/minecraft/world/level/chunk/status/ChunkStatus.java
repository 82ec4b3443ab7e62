// Stand-in for Minecraft's ChunkStatus: the stages a chunk goes through, in order, up to a full chunk.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class ChunkStatus {
    private static final List<ChunkStatus> STATUSES = new ArrayList<>();
    /**
     * This stub has only seven stages, including a terrain stage the game lacks. The game's list
     * also has noise, surface, carvers, light and spawn stages.
     */
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    /** Noise terrain with its surface. */
    public static final ChunkStatus TERRAIN = new ChunkStatus("terrain");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;
    private final int index;

    private ChunkStatus(String name) {
        this.name = name;
        this.index = STATUSES.size();
        STATUSES.add(this);
    }

    public @Nullable ChunkStatus getNext() {
        return index + 1 < STATUSES.size() ? STATUSES.get(index + 1) : null;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}

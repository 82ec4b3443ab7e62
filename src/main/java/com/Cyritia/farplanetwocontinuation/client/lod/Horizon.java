package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.ints.IntHeapPriorityQueue;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Horizon occlusion culling for the tile mosaic, run off the render thread. Tiles and chunks that
 * sit fully below the horizon cast by closer terrain are reported as hidden.
 */
final class Horizon {
    /** Bins per full turn of the horizon; {@link #direction} runs from 0 to 4, so 128 bins per unit. */
    private static final int BINS = 512;
    /**
     * Must equal BINS / 4 so one unit of direction is a quarter turn. BINS must stay a power of
     * two, because bin indices are wrapped with a mask.
     */
    private static final double BINS_PER_UNIT = 128.0;

    /** Rough tiles are split into this many patches per side. */
    static final int ROUGH_PARTS = 4;
    /** Rough tiles at least this far away are read whole instead of as patches. */
    private static final double ROUGH_PARTS_RANGE = 2048.0;

    /** Headroom added above a detail chunk's highest surface. */
    private static final int ABOVE_TOP = 2;

    private Horizon() {
    }

    /** The outcome of a pass and the camera position it was computed for. */
    record Result(Map<TileMesh, boolean[]> hiddenChunks, Map<TileMesh, Boolean> occluded, int hiddenTiles,
                  int hiddenChunkCount, double camX, double camY, double camZ, double margin, long nanos) {
        String stats() {
            return "hidden tiles=" + hiddenTiles + " chunks=" + hiddenChunkCount;
        }
    }

    /**
     * Copies the per-tile cut radii while the lists are still live, so the returned {@link Job}
     * can run on a worker.
     */
    static Job snapshot(LodView view, List<TileMesh> detail, List<TileMesh> rough,
                        double ringRadius, double margin) {
        // Two floats per detail tile, keep radius then fade width, read back at i * 2 and i * 2 +
        // 1 in run().
        float[] detailCuts = new float[detail.size() * 2];
        for (int i = 0; i < detail.size(); i++) {
            detailCuts[i * 2] = detail.get(i).keepRadius;
            detailCuts[i * 2 + 1] = detail.get(i).fadeWidth;
        }
        float[] roughCuts = new float[rough.size()];
        for (int i = 0; i < rough.size(); i++) {
            roughCuts[i] = rough.get(i).discardRadius;
        }
        return new Job(view.camX, view.camY, view.camZ, ringRadius, margin, detail, detailCuts, rough, roughCuts);
    }

    /** One pass's input and its working memory. */
    static final class Job {
        private final double camX, camY, camZ;
        /** The eye lowered by the margin, used when testing whether an entry is visible. */
        private final double eyeLow;
        /** The eye raised by the margin, used when an entry raises the horizon. */
        private final double eyeHigh;
        /** The slack applied to every distance and eye height. */
        private final double margin;

        private final List<TileMesh> detailTiles;
        private final float[] detailCuts;
        private final List<TileMesh> roughTiles;
        private final float[] roughCuts;

        private final float[] horizon = new float[BINS];

        private int count;
        /**
         * Entry data lives in parallel arrays indexed by entry number. add() grows them all
         * together, starting from 1024.
         */
        private double[] near = new double[1024];
        private double[] far = new double[1024];
        private double[] minX = new double[1024];
        private double[] minZ = new double[1024];
        private double[] size = new double[1024];
        /** The highest point of the entry; NaN means the entry is never tested for visibility. */
        private float[] top = new float[1024];
        /** The lowest point of the entry; NaN means it casts no horizon. */
        private float[] bottom = new float[1024];
        /** The tile an entry belongs to. */
        private TileMesh[] mesh = new TileMesh[1024];
        /** The detail chunk this entry stands for, or {@code -1} for rough tile entries. */
        private int[] chunk = new int[1024];

        /** Per detail tile, which chunks the pass finds fully hidden. Rough tiles never enter. */
        private final Map<TileMesh, boolean[]> hiddenChunks = new IdentityHashMap<>();
        /** Tiles the pass found fully hidden; a tile absent here draws. */
        private final Map<TileMesh, Boolean> occluded = new IdentityHashMap<>();

        Job(double camX, double camY, double camZ, double ringRadius, double margin,
            List<TileMesh> detailTiles, float[] detailCuts, List<TileMesh> roughTiles, float[] roughCuts) {
            this.detailTiles = detailTiles;
            this.detailCuts = detailCuts;
            this.roughTiles = roughTiles;
            this.roughCuts = roughCuts;
            this.camX = camX;
            this.camY = camY;
            this.camZ = camZ;
            this.eyeLow = camY - margin;
            this.eyeHigh = camY + margin;
            this.margin = margin;
            this.ringRadius = ringRadius;
        }

        private final double ringRadius;

        /**
         * Adds one entry per detail chunk that has a surface. A chunk only casts a horizon where it
         * lies fully inside the solid part of the tile, before its fade begins.
         */
        private void addDetail(TileMesh tile, float keep, float fadeWidth) {
            // Two ints per chunk: lowest then highest surface Y. A low above the high marks a
            // chunk with no surface.
            int[] surfaces = tile.chunkSurfaces;
            int chunksPerSide = tile.chunksPerSide();
            if (surfaces == null || chunksPerSide == 0) {
                return;
            }

            // Every chunk of the tile gets a slot, even ones skipped below, so run() can index the
            // mask by chunk number.
            hiddenChunks.put(tile, new boolean[chunksPerSide * chunksPerSide]);
            float solidEdge = keep - fadeWidth;
            for (int i = 0; i < chunksPerSide * chunksPerSide; i++) {
                int lowY = surfaces[i * 2];
                int highY = surfaces[i * 2 + 1];
                if (lowY > highY) {
                    continue;
                }
                // Chunks are 16 wide and numbered row by row. With 4 per side, index 5 is column
                // 1, row 1, so it sits 16 blocks along X and Z from the tile's corner.
                double chunkX = tile.pos.minX() + (i % chunksPerSide) * 16.0;
                double chunkZ = tile.pos.minZ() + (i / chunksPerSide) * 16.0;
                // Every chunk with a surface is tested for visibility, whether or not it may
                // occlude.
                int e = add(tile, i, chunkX, chunkZ, 16, highY + ABOVE_TOP);
                // A chunk casts only if its farthest point plus the margin stays within the solid
                // radius. A keep radius of zero or less lets every chunk cast.
                if (keep <= 0 || far[e] + margin <= solidEdge) {
                    bottom[e] = lowY;
                }
            }
        }

        /**
         * Adds a rough tile as one entry tested for visibility. Its horizon is cast either by the
         * whole tile (when far away) or by {@link #ROUGH_PARTS}² patches, and only beyond the bands.
         */
        private void addRough(TileMesh tile, float discardRadius) {
            // The whole tile is always one entry, so its visibility is tested once against maxY.
            int whole = add(tile, -1, tile.pos.minX(), tile.pos.minZ(), tile.pos.size(), tile.maxY);
            float[] lows = tile.partLows;
            if (lows == null) {
                return;
            }
            // Nothing nearer than both the discard radius and the ring radius ever raises the
            // horizon.
            double cut = Math.max(discardRadius, ringRadius);
            // Far tiles cast one entry at the lowest patch minimum, which no part of the tile dips
            // below.
            if (near[whole] >= ROUGH_PARTS_RANGE) {
                if (near[whole] - margin >= cut) {
                    float safe = Float.MAX_VALUE;
                    for (float low : lows) {
                        safe = Math.min(safe, low);
                    }
                    bottom[whole] = safe;
                }
                return;
            }

            // For example, a 512-wide tile gives 128-wide patches.
            double size = tile.pos.size() / (double) ROUGH_PARTS;
            for (int part = 0; part < lows.length; part++) {
                double px = tile.pos.minX() + (part % ROUGH_PARTS) * size;
                double pz = tile.pos.minZ() + (part / ROUGH_PARTS) * size;
                int e = add(tile, -1, px, pz, size, Float.NaN); // visibility is tested on the whole tile
                if (near[e] - margin >= cut) {
                    bottom[e] = lows[part];
                } else {
                    // This works only because e is always the most recent entry.
                    count--;  // the patch casts no horizon, so drop it again
                }
            }
        }

        /** Appends an entry with its nearest and farthest horizontal distance from the camera. */
        private int add(TileMesh tile, int chunkIndex, double minXv, double minZv, double sizeV, float topV) {
            // Arrays start at 1024, so doubling never starts from zero. All nine arrays must grow
            // together to stay aligned.
            if (count == near.length) {
                int grown = count * 2;
                near = Arrays.copyOf(near, grown);
                far = Arrays.copyOf(far, grown);
                minX = Arrays.copyOf(minX, grown);
                minZ = Arrays.copyOf(minZ, grown);
                size = Arrays.copyOf(size, grown);
                top = Arrays.copyOf(top, grown);
                bottom = Arrays.copyOf(bottom, grown);
                mesh = Arrays.copyOf(mesh, grown);
                chunk = Arrays.copyOf(chunk, grown);
            }
            int i = count++;
            // Nearest horizontal distance, zero when the camera is over the square. For a square
            // at X 16..32 and the camera at X 0, dx is 16.
            double dx = Math.max(0, Math.max(minXv - camX, camX - (minXv + sizeV)));
            double dz = Math.max(0, Math.max(minZv - camZ, camZ - (minZv + sizeV)));
            // Farthest corner instead: the same square gives fx 32.
            double fx = Math.max(Math.abs(minXv - camX), Math.abs(minXv + sizeV - camX));
            double fz = Math.max(Math.abs(minZv - camZ), Math.abs(minZv + sizeV - camZ));
            near[i] = Math.sqrt(dx * dx + dz * dz);
            far[i] = Math.sqrt(fx * fx + fz * fz);
            this.minX[i] = minXv;
            this.minZ[i] = minZv;
            this.size[i] = sizeV;
            this.top[i] = topV;
            // An entry casts no horizon until its caller sets bottom.
            this.bottom[i] = Float.NaN;
            mesh[i] = tile;
            this.chunk[i] = chunkIndex;
            return i;
        }

        /** Runs the pass to completion. */
        Result run() {
            long start = System.nanoTime();

            for (int i = 0; i < detailTiles.size(); i++) {
                addDetail(detailTiles.get(i), detailCuts[i * 2], detailCuts[i * 2 + 1]);
            }
            for (int i = 0; i < roughTiles.size(); i++) {
                addRough(roughTiles.get(i), roughCuts[i]);
            }

            // Horizon values are slopes, height over distance. Negative infinity means nothing
            // blocks that direction yet.
            Arrays.fill(horizon, Float.NEGATIVE_INFINITY);

            int[] order = new int[count];
            for (int i = 0; i < count; i++) {
                order[i] = i;
            }
            double[] nearest = near;
            // The sweep goes nearest first, so an entry is only tested against horizons cast by
            // closer entries.
            IntArrays.quickSort(order, 0, count, (a, b) -> Double.compare(nearest[a], nearest[b]));

            // Entries wait here until the sweep has passed their far edge, ordered by that edge,
            // and only then raise the horizon.
            double[] farthest = far;
            IntHeapPriorityQueue waiting = new IntHeapPriorityQueue((a, b) -> Double.compare(farthest[a], farthest[b]));

            int hiddenTiles = 0;
            int hiddenChunks = 0;
            for (int slot : order) {
                // An occluder raises the horizon only once its far edge is no farther than this
                // entry's near edge. Entries with overlapping distance ranges therefore never hide
                // each other.
                while (!waiting.isEmpty() && far[waiting.firstInt()] <= near[slot]) {
                    raise(waiting.dequeueInt());
                }
                // The test runs before this entry's own bottom is queued, so no entry hides
                // itself. Patch entries have a NaN top and are never tested.
                if (!Float.isNaN(top[slot]) && !visible(slot)) {
                    if (chunk[slot] < 0) {
                        occluded.put(mesh[slot], true);
                        hiddenTiles++;
                    } else {
                        // this.hiddenChunks is the per-tile map; the local int of the same name
                        // counts the hidden chunks.
                        this.hiddenChunks.get(mesh[slot])[chunk[slot]] = true;
                        hiddenChunks++;
                    }
                }
                if (!Float.isNaN(bottom[slot])) {
                    waiting.enqueue(slot);
                }
            }
            // A detail tile counts as hidden when every chunk is hidden or empty. Such a tile adds
            // to hiddenTiles on top of its chunks.
            for (Map.Entry<TileMesh, boolean[]> entry : this.hiddenChunks.entrySet()) {
                boolean all = true;
                boolean[] mask = entry.getValue();
                for (int i = 0; i < mask.length && all; i++) {
                    // A chunk without surface draws nothing, so it counts as hidden.
                    all = mask[i] || entry.getKey().chunkSurfaces[i * 2] > entry.getKey().chunkSurfaces[i * 2 + 1];
                }
                if (all) {
                    occluded.put(entry.getKey(), true);
                    hiddenTiles++;
                }
            }

            return new Result(this.hiddenChunks, occluded, hiddenTiles, hiddenChunks,
                camX, camY, camZ, margin, System.nanoTime() - start);
        }

        /** Whether anything in the entry pokes above the horizon over its span. */
        private boolean visible(int i) {
            double minDist = near[i] - margin;
            // Too close for the slope estimate, so the entry counts as visible. This also covers
            // the camera standing over it.
            if (minDist <= 1.0) {
                return true;
            }
            // Take the steepest elevation the top can have as seen from the lowered eye.
            double rise = top[i] - eyeLow;
            // A top above the eye is steepest from its nearest point; one at or below the eye is
            // steepest from its farthest point. For example, rise 10 at distances 100 to 140 gives
            // 0.1, while rise -10 gives -10/140.
            float angle = (float) (rise / (rise > 0 ? minDist : far[i] + margin));
            double[] span = span(i);
            // Widen the span by the margin's angular size.
            double grow = margin / minDist;
            int first = (int) Math.floor((span[0] - grow) * BINS_PER_UNIT);
            int last = (int) Math.floor((span[1] + grow) * BINS_PER_UNIT);
            // A span of a whole turn or more counts as visible without checking bins.
            if (last - first >= BINS) {
                return true;
            }
            for (int b = first; b <= last; b++) {
                // The mask wraps out-of-range indices, e.g. -1 becomes 511.
                if (angle > horizon[b & (BINS - 1)]) {
                    return true;
                }
            }
            return false;
        }

        /** Lifts the horizon over this entry's span to its bottom's elevation. */
        private void raise(int i) {
            double minDist = near[i] - margin;
            if (minDist <= 1.0) {
                return; // too close to the eye to cast a reliable horizon
            }
            // Take the shallowest elevation the bottom can have as seen from the raised eye.
            double drop = bottom[i] - eyeHigh;
            // This mirrors visible(): take the lowest slope the bottom can show, so the horizon
            // never rises above what the entry truly blocks.
            float angle = (float) (drop / (drop > 0 ? far[i] + margin : minDist));
            double[] span = span(i);
            // Narrow the span by the margin's angular size.
            double shrink = margin / minDist;
            // Only bins wholly inside the narrowed span are raised; bin b covers b/128 up to
            // (b+1)/128. If the span narrows to nothing, first exceeds last and no bin changes.
            int first = (int) Math.ceil((span[0] + shrink) * BINS_PER_UNIT);
            int last = (int) Math.floor((span[1] - shrink) * BINS_PER_UNIT) - 1;
            for (int b = first; b <= last; b++) {
                int bin = b & (BINS - 1);
                // The horizon only rises within a pass.
                if (angle > horizon[bin]) {
                    horizon[bin] = angle;
                }
            }
        }

        /** Reused across calls to avoid allocating. */
        private final double[] spanScratch = new double[2];

        /** The directions a tile covers as seen from the camera, ascending; the result may wrap. */
        private double[] span(int i) {
            // Corners are measured from the centre's direction, so a square straddling direction 0
            // gets one continuous range, possibly below 0 or at 4 and above.
            double here = direction(minX[i] + size[i] * 0.5 - camX, minZ[i] + size[i] * 0.5 - camZ);
            double offsetLow = Double.MAX_VALUE;
            double offsetHigh = -Double.MAX_VALUE;
            for (int corner = 0; corner < 4; corner++) {
                double cx = minX[i] + ((corner & 1) == 0 ? 0 : size[i]) - camX;
                double cz = minZ[i] + ((corner & 2) == 0 ? 0 : size[i]) - camZ;
                double offset = direction(cx, cz) - here;
                offset -= 4 * Math.floor((offset + 2) / 4); // wrap into [-2, 2)
                offsetLow = Math.min(offsetLow, offset);
                offsetHigh = Math.max(offsetHigh, offset);
            }
            spanScratch[0] = here + offsetLow;
            spanScratch[1] = here + offsetHigh;
            return spanScratch;
        }
    }

    /** A direction in [0, 4) that grows monotonically with the angle, without trigonometry. */
    private static double direction(double dx, double dz) {
        // Each quadrant spans one unit, using a ratio of the offsets rather than the angle: (1, 1)
        // gives 0.5, (-1, 1) gives 1.5, (0, -1) gives 3. Bins are therefore not equal in angle.
        if (dz >= 0) {
            // The tiny term avoids 0/0 when both offsets are zero; the other branches always have
            // a positive denominator.
            return dx >= 0 ? dz / (dx + dz + 1.0E-9) : 1 - dx / (-dx + dz);
        }
        return dx < 0 ? 2 - dz / (-dx - dz) : 3 + dx / (dx - dz);
    }

    /** Minimum height per {@link #ROUGH_PARTS}² patch of a tile's 33×33 columns. */
    static float[] partLows(short[] heights) {
        // With 4 parts, patches are 8 cells wide; ROUGH_PARTS has to divide 32.
        int span = FarPlaneConstants.TILE_CELLS / Horizon.ROUGH_PARTS;
        float[] lows = new float[Horizon.ROUGH_PARTS * Horizon.ROUGH_PARTS];
        for (int part = 0; part < lows.length; part++) {
            int x0 = (part % Horizon.ROUGH_PARTS) * span;
            int z0 = (part / Horizon.ROUGH_PARTS) * span;
            int low = Integer.MAX_VALUE;
            // Bounds are inclusive, so neighbouring patches share their edge columns and together
            // cover all 33.
            for (int z = z0; z <= z0 + span; z++) {
                for (int x = x0; x <= x0 + span; x++) {
                    // Row-major order: column x of row z is at x + z * 33.
                    low = Math.min(low, heights[x + z * FarPlaneConstants.TILE_SAMPLES]);
                }
            }
            lows[part] = low;
        }
        return lows;
    }
}

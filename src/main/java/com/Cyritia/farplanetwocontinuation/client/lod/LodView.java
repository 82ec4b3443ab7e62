package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Answers whether the real Minecraft renderer (or Sodium, where Sodium renders) already draws a
 * given region, by asking the renderer itself.
 */
final class LodView {
    private final Minecraft minecraft;
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
    /**
     * Per chunk, refreshed once per frame: RENDERED_KNOWN/RENDERED cache {@link #chunkRendered},
     * COLUMN_KNOWN/COLUMN cache {@link #columnDrawn}.
     */
    private byte[] chunkGrid = new byte[0];
    private int gridHalf = -1;
    private int gridX;
    private int gridZ;
    private static final byte RENDERED_KNOWN = 1;
    private static final byte RENDERED = 2;
    private static final byte COLUMN_KNOWN = 4;
    private static final byte COLUMN = 8;
    /** Per-frame memo of Sodium's per-section readiness: absent = not asked yet, 1 ready, -1 not. */
    private final Long2ByteOpenHashMap sodiumReady = new Long2ByteOpenHashMap();
    private @Nullable Object sodium;
    private @Nullable ViewArea viewArea;
    /** Per chunk, the time in milliseconds it was first seen loaded. */
    private final Long2LongOpenHashMap loadedSince = new Long2LongOpenHashMap();
    /**
     * A chunk first seen loaded under two seconds ago is unsettled: the settled shortcuts, which
     * count in-reach chunks as drawn without checking their sections, do not apply to it yet.
     */
    private static final long SETTLE_MILLIS = 2_000L;
    /**
     * When the settle map grows past this many entries, update drops entries more than
     * renderDistance + FORGET_BEYOND_CHUNKS chunks from the camera on either axis.
     */
    private static final int LOADED_SINCE_LIMIT = 65_536;
    /** How far past the render distance a chunk counts as still nearby, keeping its settle timer alive. */
    private static final int FORGET_BEYOND_CHUNKS = 8;
    /** Distinct surface sections collected per chunk: up to three per probe. */
    private final int[] surfaceSections = new int[SURFACE_PROBES.length / 2 * 3];

    double camX;
    double camY;
    double camZ;
    /** Horizontal unit facing of the view direction; (0,0) when looking straight down or up. */
    double lookX;
    double lookZ;
    /** Blocks: Minecraft's render radius minus the outermost ring. */
    double vanillaRadius;
    double vanillaDepthFar;
    /** Whether the vanilla depth far plane is widened to reach the clouds. */
    boolean extendCloudFarPlane;
    /** Terrain FOV/resolution scale; 1.0 at the reference focal length. */
    double screenScale = 1.0;
    int worldMinY;
    int worldMaxY;

    LodView(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Distance from the camera to the farthest clouds at this cloud range, with some margin. */
    static double cloudReach(double cloudRange, double camY) {
        // Example: cloud range 512 blocks, camera Y 64: dy = 256, sqrt(512² + 256²) ≈ 572.4, times
        // 1.02 plus 32 gives about 616.
        double dy = Math.abs(camY) + 192.0;
        return Math.sqrt(cloudRange * cloudRange + dy * dy) * 1.02 + 32.0;
    }

    void update(ClientLevel level) {
        var camera = minecraft.gameRenderer.mainCamera();
        camX = camera.position().x;
        camY = camera.position().y;
        camZ = camera.position().z;
        Vector3fc look = camera.forwardVector();
        double lookLength = Math.sqrt(look.x() * look.x() + look.z() * look.z());
        // Below 0.05 the horizontal part is too short to normalise, so facing becomes (0,0).
        lookX = lookLength > 0.05 ? look.x() / lookLength : 0.0;
        lookZ = lookLength > 0.05 ? look.z() / lookLength : 0.0;
        int renderDistance = minecraft.options.getEffectiveRenderDistance();
        // E.g. render distance 12 gives 176 blocks; never negative.
        vanillaRadius = Math.max(0, renderDistance - 1) * 16.0;
        double cloudRange = minecraft.options.cloudRange().get() * 16.0;
        // E.g. render distance 12 gives 768 blocks unless the cloud range is farther.
        double vanillaFar = Math.max(renderDistance * 16.0 * 4.0, cloudRange);
        if (extendCloudFarPlane) {
            vanillaFar = Math.max(vanillaFar, cloudReach(cloudRange, camY));
        }
        vanillaDepthFar = 0.9 * vanillaFar;
        // Clamping the height and FOV bounds screenScale on extreme windows or settings.
        int windowHeight = Mth.clamp(minecraft.getWindow().getHeight(), 480, 1600);
        double fov = Math.toRadians(Mth.clamp(minecraft.options.fov().get(), 30, 110));
        double focalLength = windowHeight * 0.5 / Math.tan(fov * 0.5);
        // REFERENCE_FOCAL is about 771 pixels; a 1600-pixel window at 70 degrees gives 1142.5 /
        // 771.2 ≈ 1.48, and wider views never go below 1.0.
        screenScale = Math.max(1.0, focalLength / REFERENCE_FOCAL);
        worldMinY = level.getMinY();
        // Exclusive top: the highest block is worldMaxY - 1.
        worldMaxY = level.getMaxY() + 1;
        sodium = SodiumCompat.isActive() ? SodiumCompat.renderer() : null;
        // The vanilla view area is consulted only when Sodium's renderer is not used.
        viewArea = sodium == null ? minecraft.levelRenderer.viewArea() : null;
        sodiumReady.clear();
        // The grid covers one ring past the render distance; e.g. distance 12 gives 27 by 27
        // chunks. Chunks outside are queried uncached.
        int half = renderDistance + 1;
        int side = 2 * half + 1;
        if (chunkGrid.length != side * side) {
            chunkGrid = new byte[side * side];
        } else {
            Arrays.fill(chunkGrid, (byte) 0);
        }
        gridHalf = half;
        gridX = SectionPos.blockToSectionCoord(Mth.floor(camX));
        gridZ = SectionPos.blockToSectionCoord(Mth.floor(camZ));
        // Forces seenByVanilla to capture the visible list afresh this frame.
        visibleSections = null;
        if (loadedSince.size() > LOADED_SINCE_LIMIT) {
            int cameraChunkX = SectionPos.blockToSectionCoord(Mth.floor(camX));
            int cameraChunkZ = SectionPos.blockToSectionCoord(Mth.floor(camZ));
            int keep = renderDistance + FORGET_BEYOND_CHUNKS;
            loadedSince.keySet().removeIf(pos ->
                Math.abs(ChunkPos.getX(pos) - cameraChunkX) > keep
                    || Math.abs(ChunkPos.getZ(pos) - cameraChunkZ) > keep);
        }
    }

    /**
     * Vertical distance from the camera to the world's height range: to its farther end, or to its
     * nearest point (0 when the camera is inside it).
     */
    double fallbackVertical(boolean farthest) {
        return farthest
            ? Math.max(Math.abs(camY - worldMinY), Math.abs(camY - worldMaxY))
            : Math.max(0.0, Math.max(camY - worldMaxY, worldMinY - camY));
    }

    /**
     * Whether the real vanilla renderer already draws this entire region: it lies within vanilla's
     * radius and depth far plane, and every chunk under it is drawn.
     */
    boolean coveredByVanilla(TilePos pos, double verticalFarthest) {
        // Measured from the camera's true position, not the chunk grid's centre.
        double horizontal = pos.farthestDistanceTo(camX, camZ);
        if (horizontal >= vanillaRadius) {
            return false;
        }
        // The tile's far corner must also fall inside the depth far plane in 3D, using the
        // farthest vertical distance given.
        if (horizontal * horizontal + verticalFarthest * verticalFarthest >= vanillaDepthFar * vanillaDepthFar) {
            return false;
        }
        // floorDiv maps negative blocks to the right chunk, e.g. block -1 to chunk -1.
        int minChunkX = (int) Math.floorDiv(pos.minX(), 16L);
        int minChunkZ = (int) Math.floorDiv(pos.minZ(), 16L);
        // A tile smaller than a chunk still checks its one chunk; a 64-block tile checks 4 by 4
        // chunks.
        int chunks = Math.max(1, pos.size() / 16);
        for (int dz = 0; dz < chunks; dz++) {
            for (int dx = 0; dx < chunks; dx++) {
                if (!chunkRendered(minChunkX + dx, minChunkZ + dz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether the vanilla (or Sodium) renderer draws the terrain at this chunk, cached per frame in the
     * chunk grid.
     */
    boolean chunkRendered(int chunkX, int chunkZ) {
        int index = gridIndex(chunkX, chunkZ);
        if (index < 0) {
            return vanillaDrawsChunk(chunkX, chunkZ);
        }
        byte state = chunkGrid[index];
        if ((state & RENDERED_KNOWN) == 0) {
            // Both bits are set together; since the grid is zeroed each frame, RENDERED_KNOWN
            // tells "not drawn" apart from "not asked yet".
            state |= vanillaDrawsChunk(chunkX, chunkZ) ? (RENDERED_KNOWN | RENDERED) : RENDERED_KNOWN;
            chunkGrid[index] = state;
        }
        return (state & RENDERED) != 0;
    }

    private int gridIndex(int chunkX, int chunkZ) {
        int half = gridHalf;
        int side = 2 * half + 1;
        int x = chunkX - gridX + half;
        int z = chunkZ - gridZ + half;
        // gridHalf is -1 before the first update, so no lookup uses the cache then.
        if (half < 0 || x < 0 || z < 0 || x >= side || z >= side) {
            return -1;
        }
        return x + z * side;
    }

    private boolean sodiumReady(Object sodium, int chunkX, int sectionY, int chunkZ) {
        long key = SectionPos.asLong(chunkX, sectionY, chunkZ);
        byte known = sodiumReady.get(key);
        // fastutil returns 0 for absent keys, so answers are stored as 1 or -1 and never as 0.
        if (known != 0) {
            return known > 0;
        }
        boolean ready = SodiumCompat.isSectionReady(sodium, chunkX, sectionY, chunkZ);
        sodiumReady.put(key, ready ? (byte) 1 : (byte) -1);
        return ready;
    }

    private boolean vanillaDrawsChunk(int chunkX, int chunkZ) {
        ClientLevel level = minecraft.level;
        var sodium = this.sodium;
        var viewArea = this.viewArea;
        if (level == null || (sodium == null && viewArea == null)) {
            return false;
        }
        int cameraChunkX = SectionPos.blockToSectionCoord(Mth.floor(camX));
        int cameraChunkZ = SectionPos.blockToSectionCoord(Mth.floor(camZ));
        // Sodium skips this test; its reach is checked per section instead.
        if (viewArea != null && !ChunkTrackingView.isInViewDistance(
            cameraChunkX, cameraChunkZ, viewArea.getViewDistance(), chunkX, chunkZ)) {
            return false;
        }
        ChunkAccess chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
        // An EmptyLevelChunk is also a LevelChunk, so it is excluded explicitly; dropping the
        // timer makes a reloaded chunk wait the full settle time again.
        if (!(chunk instanceof LevelChunk) || chunk instanceof EmptyLevelChunk) {
            loadedSince.remove(ChunkPos.pack(chunkX, chunkZ));
            return false;
        }
        // Called before probing so the settle timer starts on the first query, even when the
        // sections turn out drawn.
        boolean settled = settled(chunkX, chunkZ);
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        // At each probe, the surface, the ground without leaves and the ocean floor are sampled; every
        // distinct section they fall in must be drawn.
        int[] surface = surfaceSections;
        int count = 0;
        int cameraSection = SectionPos.blockToSectionCoord(Mth.floor(camY));
        for (int i = 0; i < SURFACE_PROBES.length; i += 2) {
            int x = SURFACE_PROBES[i];
            int z = SURFACE_PROBES[i + 1];
            int height = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            int ground = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
            low = Math.min(low, Math.min(Math.min(height, ground), floor));
            high = Math.max(high, height);
            count = addSection(surface, count, height);
            count = addSection(surface, count, ground);
            count = addSection(surface, count, floor);
        }
        // Every probe column is empty down to the world bottom, so there is nothing to draw.
        if (high <= worldMinY) {
            return true;
        }
        // Heightmaps give the first free block above the top one, so one below is the lowest
        // block; it never drops below worldMinY.
        int lowY = Math.max(low, worldMinY + 1) - 1;
        // Only the topmost section must contain blocks; lower ones may be compiled empty.
        int highSection = SectionPos.blockToSectionCoord(
            Mth.clamp(high - 1, worldMinY, worldMaxY - 1));
        boolean drawn = true;
        for (int i = 0; i < count && drawn; i++) {
            drawn = sodium != null
                ? sodiumSectionDrawn(sodium, chunkX, chunkZ, surface[i])
                : sectionDrawn(viewArea, cameraSection, chunkX, chunkZ, surface[i], surface[i] == highSection);
        }
        // && binds tighter than ||, so this is drawn || (settled && low in reach && high in
        // reach): a settled chunk whose whole surface span is in reach counts as drawn even if a
        // section is not.
        return drawn
            || settled && inReach(sodium, viewArea, chunkX, chunkZ, lowY)
            && inReach(sodium, viewArea, chunkX, chunkZ, high - 1);
    }

    private int addSection(int[] sections, int count, int height) {
        // height - 1 is the top block, kept within the world; e.g. height 64 gives block 63,
        // section 3.
        int section = SectionPos.blockToSectionCoord(
            Mth.clamp(Math.max(height, worldMinY + 1) - 1, worldMinY, worldMaxY - 1));
        for (int i = 0; i < count; i++) {
            if (sections[i] == section) {
                return count;
            }
        }
        // No bounds check: at most three sections per probe fit the 15-entry array.
        sections[count] = section;
        return count + 1;
    }

    /**
     * Whether the chunk has been loaded for at least SETTLE_MILLIS; the first call for a chunk starts
     * its timer.
     */
    private boolean settled(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        long now = Util.getMillis();
        if (!loadedSince.containsKey(key)) {
            loadedSince.put(key, now);
            return false;
        }
        return now - loadedSince.get(key) >= SETTLE_MILLIS;
    }

    private boolean inReach(
        @Nullable Object sodium,
        @Nullable ViewArea viewArea,
        int chunkX,
        int chunkZ,
        int y
    ) {
        // The height is clamped into the world before converting to a section.
        int sectionY = SectionPos.blockToSectionCoord(Mth.clamp(y, worldMinY, worldMaxY - 1));
        if (sodium != null) {
            return sodiumInReach(chunkX, chunkZ, sectionY);
        }
        // Only vertical reach is tested here; callers have already tested horizontal reach.
        return viewArea != null
            && Math.abs(sectionY - SectionPos.blockToSectionCoord(Mth.floor(camY))) <= viewArea.getViewDistance();
    }

    enum Coverage { NONE, PARTIAL, FULL }

    /** Per-bit "this section is drawn", for the chunk of the last {@link #coverage} call. */
    int drawnSections;

    /** Lowest section index covered by {@link #drawnSections}' bit 0. */
    int lowestSection;

    /**
     * How much vanilla draws of one chunk's sections between lowY and highY; fills
     * {@link #drawnSections} and {@link #lowestSection}.
     */
    Coverage coverage(int chunkX, int chunkZ, int lowY, int highY) {
        // Reset first so early returns never leave the previous chunk's mask.
        drawnSections = 0;
        lowestSection = 0;
        // An empty height range needs nothing drawn, so it counts as full.
        if (lowY > highY) {
            return Coverage.FULL;
        }
        ClientLevel level = minecraft.level;
        var sodium = this.sodium;
        var viewArea = this.viewArea;
        if (level == null || (sodium == null && viewArea == null)) {
            return Coverage.NONE;
        }
        int cameraChunkX = SectionPos.blockToSectionCoord(Mth.floor(camX));
        int cameraChunkZ = SectionPos.blockToSectionCoord(Mth.floor(camZ));
        if (viewArea != null && !ChunkTrackingView.isInViewDistance(
            cameraChunkX, cameraChunkZ, viewArea.getViewDistance(), chunkX, chunkZ)) {
            return Coverage.NONE;
        }
        ChunkAccess chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
        if (!(chunk instanceof LevelChunk) || chunk instanceof EmptyLevelChunk) {
            return Coverage.NONE;
        }
        // Vanilla only: a settled chunk with both ends in reach is FULL without per-section
        // checks, and drawnSections stays 0 in that case, as it does for an empty range.
        if (sodium == null && settled(chunkX, chunkZ)
            && inReach(null, viewArea, chunkX, chunkZ, lowY) && inReach(null, viewArea, chunkX, chunkZ, highY)) {
            return Coverage.FULL;
        }
        int cameraSection = SectionPos.blockToSectionCoord(Mth.floor(camY));
        int lowSection = SectionPos.blockToSectionCoord(Mth.clamp(lowY, worldMinY, worldMaxY - 1));
        // Capped at 24 sections so the mask uses bits 0 to 23 of the int.
        int highSection = Math.min(
            SectionPos.blockToSectionCoord(Mth.clamp(highY, worldMinY, worldMaxY - 1)), lowSection + 23);
        int mask = 0;
        boolean all = true;
        for (int sectionY = lowSection; sectionY <= highSection; sectionY++) {
            boolean drawn = sodium != null
                ? sodiumSectionDrawn(sodium, chunkX, chunkZ, sectionY)
                : sectionBuilt(viewArea, cameraSection, chunkX, chunkZ, sectionY, sectionY == highSection);
            if (drawn) {
                // Shift binds looser than minus: this is 1 << (sectionY - lowSection).
                mask |= 1 << sectionY - lowSection;
            } else {
                all = false;
            }
        }
        drawnSections = mask;
        lowestSection = lowSection;
        return all ? Coverage.FULL : (mask != 0 ? Coverage.PARTIAL : Coverage.NONE);
    }

    /** Whether vanilla has compiled this section and, if asked, it has blocks. */
    private boolean sectionBuilt(
        ViewArea viewArea,
        int cameraSection,
        int chunkX,
        int chunkZ,
        int sectionY,
        boolean mustHaveBlocks
    ) {
        // Vertical reach in sections against vanilla's view distance.
        if (Math.abs(sectionY - cameraSection) > viewArea.getViewDistance()) {
            return false;
        }
        SectionRenderDispatcher.RenderSection section =
            viewArea.getRenderSectionAt(scratch.set(chunkX * 16 + 8, sectionY * 16 + 8, chunkZ * 16 + 8));
        if (section == null) {
            return false;
        }
        SectionMesh mesh = section.sectionMesh.get();
        // An uncompiled section never counts; an empty one counts unless blocks are required.
        return mesh != CompiledSectionMesh.UNCOMPILED && (!mustHaveBlocks || mesh != CompiledSectionMesh.EMPTY);
    }

    private boolean sodiumInReach(int chunkX, int chunkZ, int sectionY) {
        double limit = minecraft.options.getEffectiveRenderDistance() * 16.0;
        // Distance from the camera to the nearest point of the chunk, 0 when inside; horizontal
        // reach is circular, vertical reach is a slab of the same limit.
        double dx = Math.max(0.0, Math.max(chunkX * 16.0 - camX, camX - (chunkX * 16.0 + 16.0)));
        double dz = Math.max(0.0, Math.max(chunkZ * 16.0 - camZ, camZ - (chunkZ * 16.0 + 16.0)));
        double dy = Math.max(0.0, Math.max(sectionY * 16.0 - camY, camY - (sectionY * 16.0 + 16.0)));
        return dx * dx + dz * dz < limit * limit && dy < limit;
    }

    private boolean sodiumSectionDrawn(Object sodium, int chunkX, int chunkZ, int sectionY) {
        return sodiumInReach(chunkX, chunkZ, sectionY) && sodiumReady(sodium, chunkX, sectionY, chunkZ);
    }

    private boolean sectionDrawn(
        ViewArea viewArea,
        int cameraSection,
        int chunkX,
        int chunkZ,
        int sectionY,
        boolean mustHaveBlocks
    ) {
        if (Math.abs(sectionY - cameraSection) > viewArea.getViewDistance()) {
            return false;
        }
        SectionRenderDispatcher.RenderSection section =
            viewArea.getRenderSectionAt(scratch.set(chunkX * 16 + 8, sectionY * 16 + 8, chunkZ * 16 + 8));
        if (section == null) {
            return false;
        }
        SectionMesh mesh = section.sectionMesh.get();
        if (mesh == CompiledSectionMesh.UNCOMPILED) {
            // An uncompiled section counts as drawn only when vanilla has it off its visible list,
            // so nothing is missing on screen there.
            return !seenByVanilla(section);
        }
        return !mustHaveBlocks || mesh != CompiledSectionMesh.EMPTY;
    }

    private @Nullable ReferenceOpenHashSet<SectionRenderDispatcher.RenderSection> visibleSections;

    /** Whether this section is in vanilla's visible-section list, captured once per frame. */
    private boolean seenByVanilla(SectionRenderDispatcher.RenderSection section) {
        if (visibleSections == null) {
            try {
                // Identity set, built once per frame and reset in update.
                visibleSections = new ReferenceOpenHashSet<>(
                    minecraft.levelRenderer.visibleSections());
            } catch (RuntimeException noListYet) {
                // No visibility list available: treat the section as seen.
                return true;
            }
        }
        return visibleSections.contains(section);
    }

    /** A square of per-chunk "column drawn" flags centred on the camera's chunk. */
    byte[] chunkMask(int half, byte[] reuse) {
        int side = 2 * half + 1;
        int centerX = SectionPos.blockToSectionCoord(Mth.floor(camX));
        int centerZ = SectionPos.blockToSectionCoord(Mth.floor(camZ));
        // The array is reused only when its size matches; callers must use the returned one.
        byte[] mask = reuse.length == side * side ? reuse : new byte[side * side];
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                mask[x + z * side] = columnDrawn(centerX + x - half, centerZ + z - half) ? (byte) 1 : 0;
            }
        }
        return mask;
    }

    /** Whether vanilla draws this chunk column's surface, cached per frame in the chunk grid. */
    private boolean columnDrawn(int chunkX, int chunkZ) {
        int index = gridIndex(chunkX, chunkZ);
        if (index < 0) {
            return drawsColumn(chunkX, chunkZ);
        }
        byte state = chunkGrid[index];
        if ((state & COLUMN_KNOWN) == 0) {
            state |= drawsColumn(chunkX, chunkZ) ? (COLUMN_KNOWN | COLUMN) : COLUMN_KNOWN;
            chunkGrid[index] = state;
        }
        return (state & COLUMN) != 0;
    }

    private boolean drawsColumn(int chunkX, int chunkZ) {
        ClientLevel level = minecraft.level;
        var sodium = this.sodium;
        var viewArea = this.viewArea;
        if (level == null || (sodium == null && viewArea == null)) {
            return false;
        }
        int cameraSection = SectionPos.blockToSectionCoord(Mth.floor(camY));
        if (viewArea != null) {
            int cameraChunkX = SectionPos.blockToSectionCoord(Mth.floor(camX));
            int cameraChunkZ = SectionPos.blockToSectionCoord(Mth.floor(camZ));
            if (!ChunkTrackingView.isInViewDistance(
                cameraChunkX, cameraChunkZ, viewArea.getViewDistance(), chunkX, chunkZ)) {
                return false;
            }
        } else if (!sodiumInReach(chunkX, chunkZ, cameraSection)) {
            return false;
        }
        ChunkAccess chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
        if (!(chunk instanceof LevelChunk) || chunk instanceof EmptyLevelChunk) {
            loadedSince.remove(ChunkPos.pack(chunkX, chunkZ));
            return false;
        }
        // A settled chunk in reach counts as drawn without checking its sections.
        if (settled(chunkX, chunkZ)) {
            return true;
        }
        // Until the chunk has settled, every in-reach surface section at the probes must be drawn.
        for (int i = 0; i < SURFACE_PROBES.length; i += 2) {
            int height = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, SURFACE_PROBES[i], SURFACE_PROBES[i + 1]);
            int sectionY = SectionPos.blockToSectionCoord(
                Mth.clamp(Math.max(height, worldMinY + 1) - 1, worldMinY, worldMaxY - 1));
            boolean inReach = sodium != null
                ? sodiumInReach(chunkX, chunkZ, sectionY)
                : Math.abs(sectionY - cameraSection) <= viewArea.getViewDistance();
            if (inReach) {
                boolean drawn = sodium != null
                    ? sodiumReady(sodium, chunkX, sectionY, chunkZ)
                    : sectionDrawn(viewArea, cameraSection, chunkX, chunkZ, sectionY, true);
                if (!drawn) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The largest horizontal radius around the camera within which every chunk is drawn, at most the
     * render radius minus one chunk: it shrinks to the nearest chunk that is not drawn.
     */
    double fullyDrawnRadius(int renderDistance) {
        int centerX = SectionPos.blockToSectionCoord(Mth.floor(camX));
        int centerZ = SectionPos.blockToSectionCoord(Mth.floor(camZ));
        // Starts at the render radius minus the outer ring; the scan covers the full ring, but
        // only chunks nearer than the current radius can shrink it.
        double radius = Math.max(0, renderDistance - 1) * 16.0;
        for (int dz = -renderDistance; dz <= renderDistance; dz++) {
            for (int dx = -renderDistance; dx <= renderDistance; dx++) {
                int chunkX = centerX + dx;
                int chunkZ = centerZ + dz;
                double nearX = Math.max(0.0, Math.max(chunkX * 16.0 - camX, camX - (chunkX * 16.0 + 16.0)));
                double nearZ = Math.max(0.0, Math.max(chunkZ * 16.0 - camZ, camZ - (chunkZ * 16.0 + 16.0)));
                double near = Math.sqrt(nearX * nearX + nearZ * nearZ);
                // The distance test comes first so chunks at or beyond the radius are never
                // queried.
                if (near < radius && !chunkRendered(chunkX, chunkZ)) {
                    radius = near;
                }
            }
        }
        return radius;
    }

    // Probe columns (x, z pairs) inside a chunk: the four corners and the centre.
    private static final int[] SURFACE_PROBES = {0, 0, 15, 0, 0, 15, 15, 15, 8, 8};
    // Focal length in pixels of a 1080-pixel-high window at a 70 degree vertical FOV.
    private static final double REFERENCE_FOCAL = 540.0 / Math.tan(Math.toRadians(35.0));
}

/*
 * Runs client-side LOD terrain. Server tile and detail payloads go into a rough layer and a detail
 * layer, which build meshes on a shared low-priority thread pool. Each render-thread tick updates
 * the view, turns camera speed into work urgency, sizes the detail ring and cuts rough tiles where
 * detail covers them. It also builds a per-chunk mask of vanilla-drawn and detailed chunks and
 * applies the latest occlusion result, which a single background thread computes one job at a
 * time. Each frame a time budget uploads finished detail meshes before rough ones, and resetTiles
 * drops all layer state whenever the handshake, dimension or cache changes.
 */
package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.FarPlaneDebug;
import com.Cyritia.farplanetwocontinuation.WorkThrottle;
import com.Cyritia.farplanetwocontinuation.client.ClientConfig;
import com.Cyritia.farplanetwocontinuation.client.LoadSpeed;
import com.Cyritia.farplanetwocontinuation.dimension.DimensionKind;
import com.Cyritia.farplanetwocontinuation.net.FarPlanePayloads;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public final class LodManager {
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * After a clear-cache request is sent, tile requests are held until the server answers or until
    * these 30 seconds pass.
    */
   private static final long CLEAR_TIMEOUT_MS = 30000L;
   /**
    * Base upload budget per frame of 3 ms, scaled by 1 + 2 × urgency; for example, urgency 0.5
    * gives 6 ms.
    */
   private static final long UPLOAD_TIME_NS = 3000000L;
   /**
    * Frames shorter than 12 ms are never reported as late, however they compare with the average.
    */
   private static final long LATE_FRAME_MIN_NS = 12000000L;
   /**
    * nanoTime of the previous uploadBuiltMeshes call; 0 means no frame has been seen yet, so the
    * first call measures nothing.
    */
   private long lastFrame;
   /**
    * The camera must be more than this many blocks below the surface heightmap to count as
    * enclosed.
    */
   private static final int UNDERGROUND_DEPTH = 4;
   private boolean enclosedUnderground;
   /**
    * Horizontal moves of 100 blocks or more in one tick are treated as jumps and left out of the
    * speed average.
    */
   private static final double MAX_STEP = 100.0;
   /**
    * Above this smoothed speed, in blocks per second, the view's look direction follows the travel
    * direction.
    */
   private static final double FAST_SPEED = 8.0;
   private double lastCamX;
   private double lastCamZ;
   /**
    * Exponentially smoothed horizontal speed in blocks per second.
    */
   private double speed;
   private double moveX;
   private double moveZ;
   /**
    * Smoothed frame time in nanoseconds, starting at 16 ms.
    */
   private double averageFrame = 1.6E7;
   private final Minecraft minecraft;
   private final ClientConfig config;
   private double detailRingRadius;
   private double canopyStart;
   /**
    * A single daemon thread, so occlusion jobs never run in parallel; cullJob also keeps at most
    * one job submitted.
    */
   private final ExecutorService cullExecutor = Executors.newSingleThreadExecutor((runnable) -> {
      Thread thread = new Thread(runnable, "FarPlane occlusion culling");
      thread.setDaemon(true);
      thread.setPriority(4);
      return thread;
   });
   /**
    * The occlusion job in flight, or null when none is running.
    */
   private @Nullable CompletableFuture<Horizon.Result> cullJob;
   /**
    * Last finished occlusion result; it is applied only while the camera stays within its margin.
    */
   private Horizon.@Nullable Result cullResult;
   /**
    * Camera position at the previous cullHidden call, used to measure movement between ticks.
    */
   private double cullCamX;
   private double cullCamY;
   private double cullCamZ;
   private final ThreadPoolExecutor meshExecutor;
   private final LodView view;
   private final RoughLayer rough;
   private final DetailLayer detail;
   private FarPlanePayloads.@Nullable Hello hello;
   private @Nullable ResourceKey<Level> dimension;
   /**
    * Millisecond time before which no tile requests are sent; 0 means no clear-cache wait is
    * pending.
    */
   private long waitingForClearUntil;
   private long tick;
   /**
    * Immutable list of detail meshes followed by rough meshes, replaced whole each active tick.
    */
   private List<TileMesh> drawList;
   private int activeLodDistance;
   private double fullyDrawnRadius;
   private static final int FULLY_DRAWN_INTERVAL = 5;
   /**
    * Square grid with side 2 × drawnHalf + 1, centred on chunk (drawnX, drawnZ), that is non-zero
    * where vanilla draws; drawnHalf of -1 means it has not been filled yet.
    */
   private byte[] drawnChunks;
   private int drawnHalf;
   private int drawnX;
   private int drawnZ;
   /**
    * Replaced by a freshly built record on each change and published through a volatile field, so
    * a reader on another thread sees a complete mask.
    */
   private volatile ChunkMask chunkMask;
   /**
    * Scratch array for the next mask; it swaps roles with the published mask's array.
    */
   private int[] nextMaskValues;
   private int maskVersion;

   public LodManager(Minecraft minecraft, ClientConfig config) {
      this.drawList = List.of();
      this.drawnChunks = new byte[0];
      this.drawnHalf = -1;
      this.chunkMask = new ChunkMask(new int[0], -1, 0, 0, 0.0F, 0);
      this.nextMaskValues = new int[0];
      this.minecraft = minecraft;
      this.config = config;
      // The pool has equal core and maximum size and an unbounded queue, so extra work waits in
      // the queue instead of adding threads. Idle threads exit after 30 seconds because core
      // threads may time out.
      int threads = config.resolvedMeshThreads();
      AtomicInteger counter = new AtomicInteger();
      this.meshExecutor = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), (runnable) -> {
         Thread thread = new Thread(runnable, "FarPlane mesh builder #" + counter.incrementAndGet());
         thread.setDaemon(true);
         thread.setPriority(Thread.MIN_PRIORITY);
         thread.setUncaughtExceptionHandler((t, e) -> {
            LOGGER.error("Uncaught error in {}", t.getName(), e);
         });
         return thread;
      });
      this.meshExecutor.allowCoreThreadTimeOut(true);
      this.view = new LodView(minecraft);
      // Both layers submit their mesh builds to this one pool.
      this.rough = new RoughLayer(config, this.meshExecutor);
      this.detail = new DetailLayer(config, this.meshExecutor);
   }

   public ClientConfig config() {
      return this.config;
   }

   public boolean isActive() {
      ClientLevel level = this.minecraft.level;
      // Active only when LOD is enabled and shaders are off or forced through. A hello must be
      // received with LOD enabled and a matching protocol, and the current level's dimension kind
      // must support LOD. While this is false, tickLod resets the layers.
      return this.config.enabled && (this.config.forceLodWithShaders || !IrisCompat.shadersActive()) && this.hello != null && this.hello.enabled() && this.hello.protocol() == FarPlaneConstants.PROTOCOL_VERSION && level != null && DimensionKind.of(level).hasLod();
   }

   public boolean hasVisibleTerrain() {
      return this.isActive() && !this.drawList.isEmpty();
   }

   public int activeLodDistance() {
      return this.activeLodDistance;
   }

   double detailRingRadius() {
      return this.detailRingRadius;
   }

   ChunkMask chunkMask() {
      return this.chunkMask;
   }

   /**
    * values is indexed x + z × side with side = 2 × half + 1, and the origin is the centre chunk.
    * The low bits hold VANILLA or VANILLA_EDGE, and DETAILED and DETAILED_EDGE are OR'ed on top.
    * half = -1 marks the empty starting mask, and reach is the vanilla radius in blocks.
    */
   record ChunkMask(int[] values, int half, int originX, int originZ, float reach, int version) {
      static final int VANILLA = 1;
      static final int VANILLA_EDGE = 2;
      static final int DETAILED = 256;
      static final int DETAILED_EDGE = 512;
   }

   /**
    * The detail draw-list version the rough layer was last re-walked for; -1 forces a walk on the
    * first active tick.
    */
   private int seenDetailVersion = -1;

   private void updateChunkMask() {
      int half = this.drawnHalf;
      // Nothing is built until tickLod has filled the vanilla grid at least once.
      if (half < 0) {
         return;
      }

      int side = 2 * half + 1;
      byte[] drawn = this.drawnChunks;
      if (this.nextMaskValues.length != side * side) {
         this.nextMaskValues = new int[side * side];
      } else {
         Arrays.fill(this.nextMaskValues, 0);
      }

      int[] values = this.nextMaskValues;

      // Chunks vanilla draws; those next to an undrawn chunk are marked as edge.
      for(int z = 0; z < side; ++z) {
         for(int x = 0; x < side; ++x) {
            if (drawn[x + z * side] != 0) {
               boolean edge = false;

               // The 3×3 scan includes cells outside the grid as undrawn, so drawn chunks on the
               // outer ring are always edges.
               for(int nz = z - 1; nz <= z + 1 && !edge; ++nz) {
                  for(int nx = x - 1; nx <= x + 1; ++nx) {
                     if (nx < 0 || nz < 0 || nx >= side || nz >= side || drawn[nx + nz * side] == 0) {
                        edge = true;
                        break;
                     }
                  }
               }

               values[x + z * side] = edge ? ChunkMask.VANILLA_EDGE : ChunkMask.VANILLA;
            }
         }
      }

      double camX = this.view.camX;
      double camZ = this.view.camZ;

      // Chunks covered by uploaded detail meshes, skipping the fading rim.
      for(TileMesh mesh : this.detail.drawList()) {
         if (!mesh.vertices.isClosed()) {
            // A mesh is split into 64-block squares, at least one per side, and coverage bit i
            // marks square i in row-major order. For a 256-block mesh there are 4 × 4 squares, and
            // bit 5 is the square at minX + 64, minZ + 64.
            int squares = Math.max(1, mesh.pos.size() / 64);

            for(int square = 0; square < squares * squares; ++square) {
               if ((mesh.coverage & 1L << square) != 0L) {
                  long squareX = mesh.pos.minX() + square % squares * 64L;
                  long squareZ = mesh.pos.minZ() + square / squares * 64L;

                  // Each 64-block square holds 4 × 4 chunks; c % 4 is the column and c / 4 the
                  // row.
                  for(int c = 0; c < 16; ++c) {
                     long chunkMinX = squareX + c % 4 * 16L;
                     long chunkMinZ = squareZ + c / 4 * 16L;
                     // Converts the chunk coordinate to a grid index relative to the centre chunk;
                     // chunks outside the grid are ignored.
                     int x = (int)Math.floorDiv(chunkMinX, 16L) - this.drawnX + half;
                     int z = (int)Math.floorDiv(chunkMinZ, 16L) - this.drawnZ + half;
                     if (x >= 0 && z >= 0 && x < side && z < side) {
                        // For fading edge meshes a chunk counts as detailed only if its farthest
                        // corner lies inside keepRadius − fadeWidth. With the camera at x = 0 and
                        // chunk minX = 32, fx = max(32, 48) = 48.
                        if (mesh.keepRadius > 0.0F) {
                           double fx = Math.max(Math.abs(chunkMinX - camX), Math.abs(chunkMinX + 16.0 - camX));
                           double fz = Math.max(Math.abs(chunkMinZ - camZ), Math.abs(chunkMinZ + 16.0 - camZ));
                           if (Math.sqrt(fx * fx + fz * fz) > mesh.keepRadius - mesh.fadeWidth) {
                              continue;
                           }
                        }

                        values[x + z * side] |= ChunkMask.DETAILED;
                     }
                  }
               }
            }
         }
      }

      // Runs only after every DETAILED bit is set, so each chunk's neighbour test sees the final
      // set; out-of-grid neighbours count as undetailed.
      for(int z = 0; z < side; ++z) {
         for(int x = 0; x < side; ++x) {
            if ((values[x + z * side] & ChunkMask.DETAILED) != 0) {
               boolean edge = false;

               for(int nz = z - 1; nz <= z + 1 && !edge; ++nz) {
                  for(int nx = x - 1; nx <= x + 1; ++nx) {
                     if (nx < 0 || nz < 0 || nx >= side || nz >= side || (values[nx + nz * side] & ChunkMask.DETAILED) == 0) {
                        edge = true;
                        break;
                     }
                  }
               }

               if (edge) {
                  values[x + z * side] |= ChunkMask.DETAILED_EDGE;
               }
            }
         }
      }

      ChunkMask last = this.chunkMask;
      float reach = this.minecraft.options.getEffectiveRenderDistance() * 16.0F;
      // A new record and version are made only when something differs, so a reader can use version
      // to detect real changes.
      if (last.half() != half || last.originX() != this.drawnX || last.originZ() != this.drawnZ || last.reach() != reach || !Arrays.equals(last.values(), values)) {
         // The previous mask's array becomes the scratch buffer for the next update.
         this.nextMaskValues = last.values().length == values.length ? last.values() : new int[values.length];
         this.chunkMask = new ChunkMask(values, half, this.drawnX, this.drawnZ, reach, ++this.maskVersion);
      }

   }

   double vanillaRadius() {
      // Render distance in chunks times 16; for example, 12 chunks gives 192 blocks.
      return this.minecraft.options.getEffectiveRenderDistance() * 16.0F;
   }

   double canopyStart() {
      return this.canopyStart;
   }

   public boolean enclosedUnderground() {
      return this.enclosedUnderground;
   }

   private void checkUnderground(ClientLevel level) {
      BlockPos camera = BlockPos.containing(this.view.camX, this.view.camY, this.view.camZ);
      // Applies only in dimensions with sky light, and needs zero sky light at the camera. With
      // the surface at 70, a camera at y = 65 qualifies because 65 < 70 − 4.
      this.enclosedUnderground = level.dimensionType().hasSkyLight() && camera.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, camera.getX(), camera.getZ()) - UNDERGROUND_DEPTH && level.getBrightness(LightLayer.SKY, camera) == 0;
   }

   public List<TileMesh> drawList() {
      return this.drawList;
   }

   public String debugStats() {
      Horizon.Result result = this.cullResult;
      return this.rough.stats() + " | " + this.detail.stats() + " | " + (result == null ? "hidden none" : result.stats());
   }

   public int meshCount() {
      return this.rough.meshCount() + this.detail.meshCount();
   }

   public int detailMeshCount() {
      return this.detail.meshCount();
   }

   public int pendingCount() {
      return this.rough.pendingCount() + this.detail.pendingCount();
   }

   public void onHello(FarPlanePayloads.Hello hello) {
      // The hello is stored even when its protocol differs, and isActive then stays false until a
      // matching one arrives.
      this.hello = hello;
      this.resetTiles();
      if (hello.protocol() != FarPlaneConstants.PROTOCOL_VERSION) {
         LOGGER.warn("Server uses FarPlane protocol {}, this client uses {}. LOD terrain is disabled.", hello.protocol(), FarPlaneConstants.PROTOCOL_VERSION);
      }

   }

   public void reloadAll() {
      this.resetTiles();
      // With no handshake, or when the server cannot receive ClearCache, only the local tiles are
      // dropped and rebuilt.
      if (this.hello != null && ClientPlayNetworking.canSend(FarPlanePayloads.ClearCache.TYPE)) {
         ClientPlayNetworking.send(FarPlanePayloads.ClearCache.INSTANCE);
         this.waitingForClearUntil = Util.getMillis() + CLEAR_TIMEOUT_MS;
         this.message("reload.started");
      } else {
         this.message("reload.local");
      }

   }

   public void onCacheCleared(FarPlanePayloads.CacheCleared payload) {
      this.waitingForClearUntil = 0L;
      // Resets again, so tiles that arrived between the request and the server's answer are
      // discarded.
      this.resetTiles();
      this.message(payload.cleared() ? "reload.done" : "reload.denied");
   }

   private void message(String key) {
      if (this.minecraft.player != null) {
         this.minecraft.player.sendOverlayMessage(Component.translatable("farplanetwocontinuation." + key));
      }

   }

   public void onDisconnect() {
      this.waitingForClearUntil = 0L;
      this.hello = null;
      this.dimension = null;
      this.resetTiles();
   }

   public void resetTiles() {
      this.rough.reset();
      this.detail.reset();
      this.drawList = List.of();
      this.cullResult = null;
   }

   public void onTileData(FarPlanePayloads.TileDataPayload payload) {
      this.onData(this.rough, payload.dimension(), payload.level(), payload.x(), payload.z(), payload.data());
   }

   public void onDetailData(FarPlanePayloads.DetailDataPayload payload) {
      // Detail payloads at level 0 are ignored.
      if (payload.level() >= 1) {
         this.onData(this.detail, payload.dimension(), payload.level(), payload.x(), payload.z(), payload.data());
      }

   }

   public void onDetailDirty(FarPlanePayloads.DetailDirty payload) {
      ClientLevel clientLevel = this.minecraft.level;
      // Ignored while inactive or when the payload names a dimension other than the current
      // level's.
      if (this.isActive() && clientLevel != null && payload.dimension().equals(clientLevel.dimension().identifier())) {
         long[] chunks = payload.chunks();
         int count = chunks.length;

         for(int i = 0; i < count; ++i) {
            long chunk = chunks[i];
            // Each packed long is split into chunk x and z with ChunkPos before the detail layer
            // marks it changed.
            this.detail.markChanged(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
         }
      }

   }

   private void onData(LodLayer layer, Identifier dimension, int level, int x, int z, byte[] data) {
      ClientLevel clientLevel = this.minecraft.level;
      if (this.isActive() && clientLevel != null && dimension.equals(clientLevel.dimension().identifier())) {
         // Data for any other dimension is dropped; each layer decodes it with the biome registry
         // and the level's sea level.
         layer.onData(level, x, z, data, clientLevel.registryAccess().lookupOrThrow(Registries.BIOME), clientLevel.getSeaLevel());
      }

   }

   public void uploadBuiltMeshes() {
      this.watchFrame();
      if (PerfLog.ON) {
         PerfLog.frameStart();
      }

      long start = PerfLog.ON ? System.nanoTime() : 0L;
      long deadline = System.nanoTime() + (long)(UPLOAD_TIME_NS * (1.0F + 2.0F * WorkThrottle.urgency()));
      // Detail meshes upload first, up to maxUploadsPerFrame; the count it returns becomes the
      // rough layer's limit, and rough uploads only if time is still left before the same
      // deadline.
      int budget = this.detail.upload(this.config.maxUploadsPerFrame, deadline);
      if (budget > 0 && System.nanoTime() < deadline) {
         this.rough.upload(budget, deadline);
      }

      if (PerfLog.ON) {
         PerfLog.uploadTime(System.nanoTime() - start);
      }

   }

   private void watchFrame() {
      long now = System.nanoTime();
      if (this.lastFrame != 0L) {
         long frame = now - this.lastFrame;
         int limit = this.minecraft.options.framerateLimit().get();
         // The target allows 15% slack over the frame limit; a limit of 60 gives about 19.2 ms.
         // Limits of 0 or of 260 and above set no target.
         double target = limit > 0 && limit < 260 ? 1.15E9 / limit : Double.MAX_VALUE;
         if (frame > LATE_FRAME_MIN_NS && (frame > this.averageFrame * 1.3 || frame > target)) {
            WorkThrottle.frameLate();
         }

         // A 5% moving average, with each frame capped at 100 ms so a single stall cannot
         // dominate.
         this.averageFrame = this.averageFrame * 0.95 + Math.min(frame, 100000000L) * 0.05;
      }

      this.lastFrame = now;
   }

   private void trackSpeed() {
      double dx = this.view.camX - this.lastCamX;
      double dz = this.view.camZ - this.lastCamZ;
      this.lastCamX = this.view.camX;
      this.lastCamZ = this.view.camZ;
      double step = Math.sqrt(dx * dx + dz * dz);
      if (step < MAX_STEP) {
         // Each call counts as one game tick, so step × 20 gives blocks per second. Starting from
         // rest, one step of 1 block gives 0 × 0.9 + 20 × 0.1 = 2.
         this.speed = this.speed * 0.9 + step * 20.0 * 0.1;
         // Direction is updated only for steps above 0.4 blocks, so standing still leaves the last
         // heading in place.
         if (step > 0.4) {
            this.moveX = this.moveX * 0.8 + dx / step * 0.2;
            this.moveZ = this.moveZ * 0.8 + dz / step * 0.2;
         }
      }

      // Urgency is recomputed every active tick from the configured load speed and the smoothed
      // speed.
      WorkThrottle.setUrgency(LoadSpeed.of(this.config.loadSpeed).urgency(this.speed));
      double moveLength = Math.sqrt(this.moveX * this.moveX + this.moveZ * this.moveZ);
      // The view's look direction becomes the normalised travel direction only while moving fast
      // on a clear heading.
      if (this.speed > FAST_SPEED && moveLength > 0.5) {
         this.view.lookX = this.moveX / moveLength;
         this.view.lookZ = this.moveZ / moveLength;
      }

   }

   public void tick() {
      // The layers and view are only touched from the render thread; debug builds fail fast when
      // this is broken.
      if (FarPlaneDebug.ENABLED && !RenderSystem.isOnRenderThread()) {
         throw new IllegalStateException("FarPlane LOD tick runs off the render thread");
      } else if (!PerfLog.ON) {
         this.tickLod();
      } else {
         long start = System.nanoTime();
         this.tickLod();
         PerfLog.tickTime(System.nanoTime() - start);
         // With performance logging on, settings are checked once every 20 ticks.
         if (this.tick % 20L == 1L) {
            PerfLog.checkSettings(this.config, this.minecraft);
         }

      }
   }

   private void tickLod() {
      ++this.tick;
      if (DebugToggles.refresh()) {
         this.resetTiles();
      }

      ClientLevel level = this.minecraft.level;
      if (level != null) {
         // Written every tick with a level, even while inactive. The rough layer switches to
         // floating mode in the End, and cullHidden reads the value to turn occlusion off there.
         this.config.dimension = DimensionKind.of(level);
         this.rough.setFloating(this.config.dimension == DimensionKind.END);
         this.view.extendCloudFarPlane = this.config.extendCloudFarPlane;
      }

      if (this.isActive() && level != null) {
         // Entering a different dimension drops every tile from the previous one.
         if (level.dimension() != this.dimension) {
            this.dimension = level.dimension();
            this.resetTiles();
         }

         long now = Util.getMillis();
         long phaseStart = PerfLog.ON ? System.nanoTime() : 0L;
         this.view.update(level);
         this.trackSpeed();
         this.checkUnderground(level);
         this.rough.expirePending(now);
         this.detail.expirePending(now);
         phaseStart = this.tickPhase(0, phaseStart);
         DetailCoverage coverage = null;
         // The returned radius is the detail ring's reach; 0 or less means no detail ring this
         // tick.
         double ringRadius = this.detail.configure(this.hello, this.view);
         this.detailRingRadius = ringRadius;
         // The fade width is one eighth of the ring, clamped to 16..256. A 512 ring gives 64, a 64
         // ring gives 16 and a 4096 ring gives 256.
         double fade = Mth.clamp(ringRadius / 8.0, 16.0, 256.0);
         if (ringRadius > 0.0) {
            this.detail.select(this.view, this.tick, now);
            coverage = new DetailCoverage(this.view, ringRadius, fade, this.detail.drawList());

            for(TileMesh mesh : this.detail.drawList()) {
               // Only meshes that reach into the fade band get a keep radius and fade width; inner
               // meshes get 0, which updateChunkMask treats as fully kept.
               boolean edge = mesh.pos.farthestDistanceTo(this.view.camX, this.view.camZ) > ringRadius - fade;
               mesh.keepRadius = edge ? (float)ringRadius : 0.0F;
               mesh.fadeWidth = edge ? (float)fade : 0.0F;
            }
         } else if (this.detail.hasWork()) {
            this.detail.reset();
         }

         phaseStart = this.tickPhase(1, phaseStart);
         // The rough layer uses the detail coverage to skip areas that detail draws, and its inner
         // radius is the ring or, without detail, the vanilla radius.
         this.rough.configure(this.hello, this.view, coverage, ringRadius > 0.0 ? ringRadius : this.view.vanillaRadius);
         this.canopyStart = ringRadius > 0.0 ? ringRadius - fade : this.view.vanillaRadius;
         // A changed detail draw list makes the rough layer walk its tiles again, so its cutouts
         // match the new detail set.
         if (this.detail.drawListVersion() != this.seenDetailVersion) {
            this.seenDetailVersion = this.detail.drawListVersion();
            this.rough.walkAgain();
         }

         this.rough.select(this.view, this.tick, now);
         this.rough.applyDetailCutout(ringRadius, fade);
         phaseStart = this.tickPhase(2, phaseStart);
         if (this.tick % FULLY_DRAWN_INTERVAL == 0L) {
            this.fullyDrawnRadius = this.view.fullyDrawnRadius(this.minecraft.options.getEffectiveRenderDistance());
            // Half is render distance + 1, so the grid reaches one chunk past vanilla; 12 chunks
            // gives half 13, a side of 27 and 729 chunks.
            int half = this.minecraft.options.getEffectiveRenderDistance() + 1;
            this.drawnChunks = this.view.chunkMask(half, this.drawnChunks);
            this.drawnHalf = half;
            this.drawnX = Mth.floor(this.view.camX) >> 4;
            this.drawnZ = Mth.floor(this.view.camZ) >> 4;
            // The detailed count here reads the previously published mask, because updateChunkMask
            // runs after this block.
            if (PerfLog.ON && this.tick % 100L == 0L) {
               int drawn = 0;

               for(byte value : this.drawnChunks) {
                  drawn += value;
               }

               int detailed = 0;

               for(int value : this.chunkMask.values()) {
                  detailed += (value & ChunkMask.DETAILED) != 0 ? 1 : 0;
               }

               LOGGER.info("[FarPlane chunks] half={} chunks={} drawn by vanilla={} detailed={} fullyDrawnRadius={} vanillaRadius={} detailRing={}", half, this.drawnChunks.length, drawn, detailed, Math.round(this.fullyDrawnRadius), Math.round(this.vanillaRadius()), Math.round(this.detailRingRadius));
            }
         }

         // Runs every tick, because detail meshes and their fade radii change between the
         // five-tick grid refreshes.
         this.updateChunkMask();

         for(TileMesh mesh : this.rough.drawList()) {
            // Rough meshes are discarded inside the fully drawn radius; Math.max keeps any larger
            // discard radius set earlier.
            mesh.discardRadius = Math.max(mesh.discardRadius, (float)this.fullyDrawnRadius);
         }

         phaseStart = this.tickPhase(3, phaseStart);
         this.cullHidden(ringRadius);
         phaseStart = this.tickPhase(4, phaseStart);
         if (ringRadius > 0.0) {
            for(TileMesh mesh : this.detail.drawList()) {
               this.vanillaFreeRanges(mesh);
            }
         }

         phaseStart = this.tickPhase(5, phaseStart);
         // The rough layer's reach, clamped to the int range.
         this.activeLodDistance = (int)Math.min(this.rough.reach(), Integer.MAX_VALUE);
         ArrayList<TileMesh> combined = new ArrayList<>(this.detail.drawList().size() + this.rough.drawList().size());
         // Detail meshes come first in the combined list, and only while a detail ring exists.
         if (ringRadius > 0.0) {
            combined.addAll(this.detail.drawList());
         }

         combined.addAll(this.rough.drawList());
         this.drawList = List.copyOf(combined);
         // Requests are held during a clear-cache wait, but eviction still runs every active tick.
         if (now >= this.waitingForClearUntil) {
            if (ringRadius > 0.0) {
               this.detail.sendRequests(now);
            }

            this.rough.sendRequests(now);
         }

         this.detail.evict();
         this.rough.evict();
         this.tickPhase(6, phaseStart);
      } else {
         // Resets only when a layer holds work, so an idle inactive client does not reset every
         // tick.
         if (this.rough.hasWork() || this.detail.hasWork()) {
            this.resetTiles();
         }

         this.activeLodDistance = 0;
      }
   }

   private long tickPhase(int phase, long start) {
      // Returns the current timestamp as the next phase's start, or 0 when performance logging is
      // off.
      if (!PerfLog.ON) {
         return 0L;
      } else {
         long now = System.nanoTime();
         PerfLog.tickPhase(phase, now - start);
         return now;
      }
   }

   private void cullHidden(double ringRadius) {
      double moved = Math.sqrt(Mth.square(this.view.camX - this.cullCamX) + Mth.square(this.view.camY - this.cullCamY) + Mth.square(this.view.camZ - this.cullCamZ));
      this.cullCamX = this.view.camX;
      this.cullCamY = this.view.camY;
      this.cullCamZ = this.view.camZ;
      List<TileMesh> detailTiles = ringRadius > 0.0 ? this.detail.drawList() : List.of();
      // In the End or with occlusion turned off, nothing is culled, the stored result is dropped
      // and no job is submitted.
      boolean off = this.config.dimension == DimensionKind.END || PerfLog.occlusionOff();
      // A finished job is collected before the apply step, so results lag the snapshot by at least
      // one tick.
      if (this.cullJob != null && this.cullJob.isDone()) {
         this.cullResult = this.cullJob.getNow(null);
         this.cullJob = null;
         if (PerfLog.ON && this.cullResult != null) {
            PerfLog.horizonTime(this.cullResult.nanos());
         }
      }

      Horizon.Result result = off ? null : this.cullResult;
      if (result != null) {
         double away = Math.sqrt(Mth.square(this.view.camX - result.camX()) + Mth.square(this.view.camY - result.camY()) + Mth.square(this.view.camZ - result.camZ()));
         // A result computed too far from the current camera is no longer trusted.
         if (away + moved > result.margin()) {
            result = null;
         }
      }

      for(TileMesh mesh : detailTiles) {
         // Detail meshes also receive per-chunk hidden flags, while rough meshes get only the
         // whole-mesh flag.
         mesh.occluded = result != null && result.occluded().containsKey(mesh);
         mesh.hiddenChunks = result == null ? null : result.hiddenChunks().get(mesh);
      }

      for(TileMesh mesh : this.rough.drawList()) {
         mesh.occluded = result != null && result.occluded().containsKey(mesh);
      }

      if (off) {
         this.cullResult = null;
      } else {
         if (this.cullJob == null) {
            // The margin grows with movement, 2 + 4 × min(moved, 64): moving 1 block gives 6, and
            // moving 100 blocks gives 258.
            Horizon.Job job = Horizon.snapshot(this.view, detailTiles, this.rough.drawList(), ringRadius, 2.0 + 4.0 * Math.min(moved, 64.0));

            try {
               this.cullJob = CompletableFuture.supplyAsync(job::run, this.cullExecutor);
            } catch (RejectedExecutionException e) {
               // A rejected submit, as after close shuts the executor down, leaves no job, so the
               // next tick tries again.
               this.cullJob = null;
            }
         }

      }
   }

   private void vanillaFreeRanges(TileMesh mesh) {
      // Both outputs are cleared first, so a mesh that needs no cutting keeps them null.
      mesh.drawRanges = null;
      mesh.clippedChunks = null;
      int[] segments = mesh.segments;
      int[] surfaces = mesh.chunkSurfaces;
      int[] plants = mesh.chunkPlants;
      boolean[] hidden = mesh.hiddenChunks;
      if (segments != null && surfaces != null) {
         boolean anyHidden = false;
         if (hidden != null) {
            for(boolean chunkHidden : hidden) {
               anyHidden |= chunkHidden;
            }
         }

         // Vanilla overlap is checked only for meshes within the vanilla radius plus 32 blocks.
         // Plant reach is at least 128 blocks: a 192 vanilla radius gives 256.
         boolean nearVanilla = mesh.pos.distanceTo(this.view.camX, this.view.camZ) <= this.view.vanillaRadius + 32.0;
         double plantReach = Math.max(128.0, this.view.vanillaRadius + 64.0);
         boolean cutPlants = plants != null && mesh.pos.farthestDistanceTo(this.view.camX, this.view.camZ) > plantReach;
         if (nearVanilla || cutPlants || anyHidden) {
            int side = mesh.chunksPerSide();
            int baseX = (int)Math.floorDiv(mesh.pos.minX(), 16L);
            int baseZ = (int)Math.floorDiv(mesh.pos.minZ(), 16L);
            // The scratch arrays only grow and are sized for the largest mesh seen; rangeScratch
            // holds four ints for each group and chunk.
            if (this.rangeCoverage.length < side * side) {
               this.rangeCoverage = new LodView.Coverage[side * side];
               this.rangeMasks = new int[side * side];
               this.rangeLowest = new int[side * side];
               this.rangeEnds = new int[side * side];
               this.rangeScratch = new int[side * side * TileMesh.GROUPS * 4];
            }

            LodView.Coverage[] coverage = this.rangeCoverage;
            int[] masks = this.rangeMasks;
            int[] lowest = this.rangeLowest;
            int[] ends = this.rangeEnds;
            boolean allNone = true;
            boolean anyPartial = false;
            boolean anyCut = false;

            for(int chunk = 0; chunk < side * side; ++chunk) {
               int chunkX = baseX + chunk % side;
               int chunkZ = baseZ + chunk / side;
               if (nearVanilla) {
                  // drawnSections and lowestSection are read right after coverage(), because that
                  // call sets them for this chunk.
                  coverage[chunk] = this.view.coverage(chunkX, chunkZ, surfaces[chunk * 2], surfaces[chunk * 2 + 1]);
                  masks[chunk] = this.view.drawnSections;
                  lowest[chunk] = this.view.lowestSection;
               } else {
                  coverage[chunk] = LodView.Coverage.NONE;
                  masks[chunk] = 0;
                  lowest[chunk] = 0;
               }

               if (hidden != null && hidden[chunk]) {
                  // Hidden chunks are forced to FULL, so they are left out of the drawn ranges
                  // like chunks vanilla fully draws.
                  coverage[chunk] = LodView.Coverage.FULL;
                  anyCut = true;
               }

               allNone &= coverage[chunk] == LodView.Coverage.NONE;
               anyPartial |= coverage[chunk] == LodView.Coverage.PARTIAL;
               // The GROUP_OTHER segment normally ends where it does in segments. It is cut to
               // plants[chunk], dropping plant geometry, once the chunk centre minus 8 blocks lies
               // beyond plant reach.
               ends[chunk] = segments[TileMesh.GROUP_OTHER * side * side + chunk + 1];
               if (cutPlants) {
                  double dx = chunkX * 16.0 + 8.0 - this.view.camX;
                  double dz = chunkZ * 16.0 + 8.0 - this.view.camZ;
                  if (Math.sqrt(dx * dx + dz * dz) - 8.0 > plantReach) {
                     ends[chunk] = plants[chunk];
                     anyCut = true;
                  }
               }
            }

            if (!allNone || anyCut) {
               // Only chunks with NONE coverage are drawn through drawRanges; if every chunk is
               // NONE and nothing was cut, drawRanges stays null.
               mesh.drawRanges = this.ranges(segments, ends, coverage, side * side, LodView.Coverage.NONE);
               // PARTIAL chunks get clipped entries instead, using full segment ends, not the
               // plant-cut ends.
               if (anyPartial) {
                  int chunks = side * side;
                  int[] clipped = this.rangeScratch;
                  int count = 0;

                  // Entries of four ints: first index, length, drawn section mask, lowest section.
                  for(int group = 0; group < TileMesh.GROUPS; ++group) {
                     for(int chunk = 0; chunk < chunks; ++chunk) {
                        int segment = group * chunks + chunk;
                        if (coverage[chunk] == LodView.Coverage.PARTIAL && segments[segment + 1] > segments[segment]) {
                           int first = segments[segment] * 6;
                           int length = (segments[segment + 1] - segments[segment]) * 6;
                           // A clipped entry is merged with the previous one only when it
                           // continues it and shares the same section mask and lowest section.
                           if (count > 0 && clipped[count - 2] == masks[chunk] && clipped[count - 1] == lowest[chunk] && clipped[count - 4] + clipped[count - 3] == first) {
                              clipped[count - 3] += length;
                           } else {
                              clipped[count++] = first;
                              clipped[count++] = length;
                              clipped[count++] = masks[chunk];
                              clipped[count++] = lowest[chunk];
                           }
                        }
                     }
                  }

                  mesh.clippedChunks = Arrays.copyOf(clipped, count);
               }

            }
         }
      }
   }

   /**
    * Collects (first, length) pairs across all groups for chunks with the wanted coverage, scaled
    * by 6, and merges pieces that touch. For example, a wanted chunk 0 at 0..10 followed by a
    * wanted chunk 1 at 10..14 gives one pair (0, 84).
    */
   private int[] ranges(int[] segments, int[] plantEnds, LodView.Coverage[] coverage, int chunks, LodView.Coverage wanted) {
      int[] ranges = this.rangeScratch;
      int count = 0;

      for(int group = 0; group < TileMesh.GROUPS; ++group) {
         for(int chunk = 0; chunk < chunks; ++chunk) {
            int start = segments[group * chunks + chunk];
            int end = group == TileMesh.GROUP_OTHER ? plantEnds[chunk] : segments[group * chunks + chunk + 1];
            if (coverage[chunk] == wanted && end > start) {
               int first = start * 6;
               int length = (end - start) * 6;
               if (count > 0 && ranges[count - 2] + ranges[count - 1] == first) {
                  ranges[count - 1] += length;
               } else {
                  ranges[count++] = first;
                  ranges[count++] = length;
               }
            }
         }
      }

      // The result is copied out, so the clipped pass can reuse the same scratch array right
      // afterwards.
      return Arrays.copyOf(ranges, count);
   }

   /**
    * Scratch buffers reused across meshes and ticks; only vanillaFreeRanges and ranges use them.
    */
   private LodView.Coverage[] rangeCoverage = new LodView.Coverage[0];
   private int[] rangeMasks = new int[0];
   private int[] rangeLowest = new int[0];
   private int[] rangeEnds = new int[0];
   private int[] rangeScratch = new int[0];

   public void close() {
      this.resetTiles();
      // Queued mesh builds are cleared before shutdown so they never start, while running tasks
      // may finish.
      this.meshExecutor.getQueue().clear();
      this.meshExecutor.shutdown();
      this.cullExecutor.shutdown();
   }
}

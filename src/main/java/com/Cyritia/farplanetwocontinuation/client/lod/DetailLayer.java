package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.WorkThrottle;
import com.Cyritia.farplanetwocontinuation.client.ClientConfig;
import com.Cyritia.farplanetwocontinuation.net.FarPlanePayloads;
import com.Cyritia.farplanetwocontinuation.tile.DetailData;
import com.Cyritia.farplanetwocontinuation.tile.LoadOrder;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import java.util.Arrays;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.Registry;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;

/**
 * Real-terrain detail tiles, levels 1-3, requested from the server around the player. The mesh
 * count is bounded by the configured GPU budget over the measured average tile size.
 */
final class DetailLayer extends LodLayer {
	//Per-tile byte estimate until uploads replace it with measurements
	private static final long INITIAL_TILE_BYTES = 256L * 1024;

	//Incomplete tiles are refreshed sooner than complete ones
	private static final long INCOMPLETE_REFRESH_MS = 60_000;
	private static final long COMPLETE_REFRESH_MS = 300_000;

	//Reach is snapped down to multiples of this, and changes smaller than it are ignored
	private static final double RING_STEP = 64;
	//Split factor before screen scaling
	private static final double SPLIT_FACTOR = 1.5;

	private final ClientConfig config;
	private double reach;
	private double splitFactor;
	//EMA of measured tile bytes
	private double averageBytes = INITIAL_TILE_BYTES;

	DetailLayer(ClientConfig config, Executor meshExecutor) {
		super("detail", meshExecutor);
		this.config = config;
	}

	/**
	 * Reach from this frame's config and the server's grant, capped by the radius the mesh budget
	 * could fill with coarsest-level tiles, and snapped down to a RING_STEP multiple.
	 */
	double configure(FarPlanePayloads.Hello grant, LodView view) {
		int chunks = config.detail().enabled && grant.detailEnabled()
			? Math.min(config.detail().radiusChunks, grant.detailMaxRadiusChunks())
			: 0;
		double coarsest = FarPlaneConstants.tileSize(FarPlaneConstants.DETAIL_MAX_LEVEL);
		// This is the radius of a disc whose area holds 60% of maxMeshes coarsest tiles, times
		// 0.85. With 1000 meshes and tile size T it comes to about 11.7 T.
		double max = Math.sqrt(maxMeshes() * 0.6 * coarsest * coarsest / Math.PI) * 0.85;
		// For example, 21 chunks is 336 blocks, which snaps down to 320.
		double snapped = Math.floor(Math.min(chunks * 16.0, max) / RING_STEP) * RING_STEP;
		//First feed or a change of at least a step: take it. Smaller changes keep the old reach.
		if (snapped == 0 || reach == 0 || Math.abs(snapped - reach) >= RING_STEP) {
			reach = snapped;
		}
		splitFactor = SPLIT_FACTOR * view.screenScale;
		return reach;
	}

	@Override
	long refreshIntervalMs(TileMesh tile) {
		// Complete tiles refresh every 5 minutes, incomplete ones every minute.
		return tile.complete ? COMPLETE_REFRESH_MS : INCOMPLETE_REFRESH_MS;
	}

	@Override
	double priority(TilePos pos, double center) {
		return LoadOrder.score(pos, view.camX, view.camZ, view.lookX, view.lookZ);
	}

	@Override
	int maxOutstandingRequests() {
		return 32;
	}

	@Override
	boolean loadsFallbackParents() {
		return false;
	}

	@Override
	long emptyRetryMs() {
		return 15_000;
	}

	@Override
	int lowestLevel() {
		return FarPlaneConstants.DETAIL_MIN_LEVEL;
	}

	@Override
	int minLevel() {
		return FarPlaneConstants.DETAIL_MIN_LEVEL;
	}

	@Override
	int maxLevel() {
		return FarPlaneConstants.DETAIL_MAX_LEVEL;
	}

	@Override
	double reach() {
		return reach;
	}

	@Override
	double splitFactor() {
		return splitFactor;
	}

	@Override
	int maxMeshes() {
		long budget = config.detail().gpuMegabytes * 1024L * 1024;
		// Mesh count is the budget over the average tile size, floored at 16 KiB per tile and
		// clamped to 16..8192. For example, 512 MB / 256 KiB gives 2048 meshes.
		return (int) Mth.clamp(budget / Math.max(16 * 1024.0, averageBytes), 16, 8192);
	}

	@Override
	void onUploaded(TileMesh mesh) {
		// Each upload moves the average 5% toward its own size.
		averageBytes = averageBytes * 0.95 + mesh.bytes * 0.05;
	}

	@Override
	boolean canSendRequests() {
		return ClientPlayNetworking.canSend(FarPlanePayloads.DetailRequest.TYPE);
	}

	@Override
	void sendRequests(int[] packed) {
		// Urgency is sent as a whole percentage.
		ClientPlayNetworking.send(new FarPlanePayloads.DetailRequest(
			packed, config.detail().generate, Math.round(WorkThrottle.urgency() * 100)));
	}

	@Override
	TileMeshBuilder.Built build(byte[] payload, long tilePos, int epoch, Registry<Biome> registry, int seaLevel) throws Exception {
		DetailData data = DetailData.decode(payload);
		return DetailMeshBuilder.build(tilePos, epoch, data, Arrays.asList(TileMeshBuilder.resolveBiomes(registry, data.palette)), config.detail().blocks());
	}
}

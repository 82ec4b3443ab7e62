package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;

import java.util.List;

/**
 * Which level-1 cells inside the detail radius are drawn neither by detail tiles nor by vanilla
 * chunks, so coarser tiles can tell whether the detail disc fully covers them.
 */
final class DetailCoverage {
	//Width of a level-1 cell
	private static final int CELL = FarPlaneConstants.tileSize(1);

	private final double radius;
	private final double fade;
	private final double camX;
	private final double camZ;
	private final long originX;
	private final long originZ;
	private final int size;
	//Prefix sums of missing cells, for constant-time region counts
	private final int[] missing;

	DetailCoverage(LodView view, double radius, double fade, List<TileMesh> detailTiles) {
		this.radius = radius;
		this.fade = fade;
		camX = view.camX;
		camZ = view.camZ;
		originX = Math.floorDiv((long) Math.floor(view.camX - radius), CELL);
		originZ = Math.floorDiv((long) Math.floor(view.camZ - radius), CELL);
		// The grid is square, sized from the wider of the X and Z spans, which may differ by a cell.
		size = (int) (Math.max(Math.floorDiv((long) Math.floor(view.camX + radius), CELL) - originX,
			Math.floorDiv((long) Math.floor(view.camZ + radius), CELL) - originZ) + 1);
		boolean[] covered = new boolean[size * size];
		for (TileMesh tile : detailTiles) {
			if (tile.occluded) {
				//Occluded tiles are not drawn, so they cover nothing
				continue;
			}
			int cells = tile.pos.size() / CELL;
			long tileX = Math.floorDiv(tile.pos.minX(), CELL) - originX;
			long tileZ = Math.floorDiv(tile.pos.minZ(), CELL) - originZ;
			for (int j = 0; j < cells; j++) {
				for (int i = 0; i < cells; i++) {
					long cellX = tileX + i;
					long cellZ = tileZ + j;
					if (cellX >= 0 && cellZ >= 0 && cellX < size && cellZ < size
						&& (tile.coverage & 1L << (i + j * cells)) != 0) {
						covered[(int) (cellX + cellZ * size)] = true;
					}
				}
			}
		}
		// Summed-area table with a zero first row and column. Entry (z + 1, x + 1) holds the
		// missing count over cells 0..x by 0..z, so no bounds checks are needed.
		int stride = size + 1;
		missing = new int[stride * stride];
		for (int z = 0; z < size; z++) {
			for (int x = 0; x < size; x++) {
				int hole = 0;
				if (!covered[x + z * size]) {
					TilePos cell = new TilePos(1, (int) (originX + x), (int) (originZ + z));
					//Only uncovered cells inside the radius that vanilla does not draw count as missing
					if (cell.distanceTo(camX, camZ) <= radius
						&& !view.coveredByVanilla(cell, view.fallbackVertical(true))) {
						hole = 1;
					}
				}
				missing[(z + 1) * stride + x + 1] = hole
					+ missing[z * stride + x + 1] + missing[(z + 1) * stride + x] - missing[z * stride + x];
			}
		}
	}

	private int missingIn(TilePos pos) {
		// A tile finer than a level-1 cell still counts the one cell it lies in.
		int cells = Math.max(1, pos.size() / CELL);
		long x0 = Math.max(0, Math.floorDiv(pos.minX(), CELL) - originX);
		long z0 = Math.max(0, Math.floorDiv(pos.minZ(), CELL) - originZ);
		long x1 = Math.min(size, Math.floorDiv(pos.minX(), CELL) - originX + cells);
		long z1 = Math.min(size, Math.floorDiv(pos.minZ(), CELL) - originZ + cells);
		// A tile wholly outside the grid has no missing cells.
		if (x0 >= x1 || z0 >= z1) {
			return 0;
		}
		int stride = size + 1;
		// Inclusion-exclusion over the four corners gives the missing count inside [x0, x1) by
		// [z0, z1).
		return missing[(int) (z1 * stride + x1)] - missing[(int) (z0 * stride + x1)]
			- missing[(int) (z1 * stride + x0)] + missing[(int) (z0 * stride + x0)];
	}

	/** True when the whole tile lies inside the faded disc and none of its cells is missing. */
	boolean coversTile(TilePos pos) {
		// The tile's farthest point must lie inside radius - fade, so the whole tile is under the
		// opaque part of the disc.
		return pos.farthestDistanceTo(camX, camZ) <= radius - fade && missingIn(pos) == 0;
	}

	/**
	 * Disc radius to cut out of this tile: the faded radius when the tile's nearest point is inside
	 * it and none of its cells is missing, zero otherwise.
	 */
	float cutoutRadius(TilePos pos) {
		// If the nearest point is already outside the faded disc, there is nothing to cut.
		if (pos.distanceTo(camX, camZ) >= radius - fade) {
			return 0f;
		}
		return missingIn(pos) == 0 ? (float) (radius - fade) : 0f;
	}
}

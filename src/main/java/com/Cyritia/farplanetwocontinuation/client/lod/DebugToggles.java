package com.Cyritia.farplanetwocontinuation.client.lod;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * Debug switches read while perf logging is on: a file named after the toggle in the game's
 * config directory turns it on. The files are checked at most once a second, and each change
 * logs one line.
 */
final class DebugToggles {
	private static final Logger LOGGER = LogUtils.getLogger();

	static volatile boolean tileEdges;
	static volatile boolean noCoastBorders;
	static volatile boolean noForestEdges;
	static volatile boolean noBiomeBorders;
	static volatile boolean noSnowLine;
	static volatile boolean noCoastSmoothing;
	static volatile boolean oldDistances;
	static volatile boolean oldIce;
	static volatile boolean markBlocked;
	static volatile boolean markVanillaChunks;
	static volatile boolean noPatch;

	private static long checkedAt;

	private DebugToggles() {
	}

	/** Polls the files (perf logging only, at most once a second); true when any toggle changed. */
	static boolean refresh() {
		// With perf logging off, nothing is polled and the toggles keep their last values.
		if (!PerfLog.ON) {
			return false;
		}
		long now = System.nanoTime();
		// Comparing the difference still works when nanoTime has an arbitrary or negative origin.
		if (now - checkedAt < 1_000_000_000L) {
			return false;
		}
		checkedAt = now;
		Path config = FabricLoader.getInstance().getConfigDir();
		boolean changed = false;
		// Java evaluates the left operand first, so the old value is compared against the freshly
		// assigned one. The line is true only when the file appeared or vanished.
		changed |= tileEdges != (tileEdges = check(config, "farplane-debug-tile-edges"));
		changed |= noCoastBorders != (noCoastBorders = check(config, "farplane-debug-no-coast-borders"));
		changed |= noForestEdges != (noForestEdges = check(config, "farplane-debug-no-forest-edges"));
		changed |= noBiomeBorders != (noBiomeBorders = check(config, "farplane-debug-no-biome-borders"));
		changed |= noSnowLine != (noSnowLine = check(config, "farplane-debug-no-snow-line"));
		changed |= noCoastSmoothing != (noCoastSmoothing = check(config, "farplane-debug-no-coast-smoothing"));
		changed |= oldDistances != (oldDistances = check(config, "farplane-debug-old-distances"));
		changed |= oldIce != (oldIce = check(config, "farplane-debug-old-ice"));
		changed |= markBlocked != (markBlocked = check(config, "farplane-debug-mark-blocked"));
		changed |= markVanillaChunks != (markVanillaChunks = check(config, "farplane-debug-mark-vanilla-chunks"));
		changed |= noPatch != (noPatch = check(config, "farplane-debug-no-patch"));
		if (changed) {
			// The "no" toggles are logged negated, so every listed feature reads as on or off.
			LOGGER.info("[FarPlane debug] tile edges marked {}, coast borders {}, forest edges {}, biome borders {}, snow line {}, coast smoothing {}, old distances {}, old ice {}, blocked marked {}, vanilla chunks marked {}, patch {}",
				tileEdges, !noCoastBorders, !noForestEdges, !noBiomeBorders, !noSnowLine, !noCoastSmoothing, oldDistances, oldIce, markBlocked, markVanillaChunks, !noPatch);
		}
		return changed;
	}

	private static boolean check(Path config, String name) {
		// Only the file's presence counts. Its contents are ignored, and a path whose existence
		// cannot be determined reads as off.
		return Files.exists(config.resolve(name));
	}
}

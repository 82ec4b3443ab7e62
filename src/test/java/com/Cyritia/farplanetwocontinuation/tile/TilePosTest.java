/*
 * Checks that TilePos survives pack and unpack with negative and extreme coordinates, that
 * isInsideWorld holds strict edges at level 0 and rejects out-of-range levels, and that
 * LoadOrder.score, called with (1, 0), ranks the tile ahead before the one behind at equal
 * distance.
 */
package com.Cyritia.farplanetwocontinuation.tile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TilePosTest {
    @Test
    void packUnpackKeepsLevelAndSignedCoordinates() {
        // (1 << 28) - 1 is 268435455 and -(1 << 28) is -268435456, so the round trip must keep
        // signed values this large at level 19.
        for (TilePos pos : new TilePos[] {new TilePos(2, -1, 3), new TilePos(19, -(1 << 28), (1 << 28) - 1), new TilePos(0, 0, -7)}) {
            assertEquals(pos, TilePos.unpack(pos.pack()));
        }
    }

    @Test
    void worldBoundsAreStrict() {
        // Level 0 tiles are 32 blocks wide; 29999984 / 32 = 937499.5.
        assertTrue(new TilePos(0, 937499, 0).isInsideWorld());
        assertFalse(new TilePos(0, 937500, 0).isInsideWorld());
        // The negative side takes one more tile index than the positive side: -937500 passes,
        // while 937500 fails.
        assertTrue(new TilePos(0, -937500, 0).isInsideWorld());
        assertFalse(new TilePos(0, -937501, 0).isInsideWorld());
        // Level 20 and level -1 both fail at the origin.
        assertFalse(new TilePos(20, 0, 0).isInsideWorld());
        assertFalse(new TilePos(-1, 0, 0).isInsideWorld());
    }

    @Test
    void loadOrderRanksATileAheadBeforeOneBehindAtTheSameDistance() {
        TilePos ahead = new TilePos(0, 10, 0);
        TilePos behind = new TilePos(0, -10, 0);
        assertEquals(ahead.distanceTo(16, 16), behind.distanceTo(16, 16), 1e-9);
        assertTrue(LoadOrder.score(ahead, 16, 16, 1, 0) < LoadOrder.score(behind, 16, 16, 1, 0));
        // With (0, 0) passed, the score is the plain distance. The first assertion makes both
        // distances equal, so the score matches the ahead tile's distance too.
        assertEquals(ahead.distanceTo(16, 16), LoadOrder.score(behind, 16, 16, 0, 0), 1e-9);
    }
}

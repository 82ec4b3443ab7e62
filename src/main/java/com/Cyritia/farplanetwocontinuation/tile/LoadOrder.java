package com.Cyritia.farplanetwocontinuation.tile;

/** Priority scoring for tiles. */
public final class LoadOrder {
    /** Tiles within this distance of the camera are scored by distance alone. */
    private static final double SURROUNDINGS = 64.0;
    /** Extra weight for tiles away from the view direction, largest when the camera faces directly away. */
    private static final double BEHIND_PENALTY = 1.5;

    private LoadOrder() {
    }

    /** Lower scores come first. */
    public static double score(TilePos pos, double camX, double camZ, double lookX, double lookZ) {
        double distance = pos.distanceTo(camX, camZ);
        // A zero look vector falls back to plain distance.
        if (distance < SURROUNDINGS || (lookX == 0 && lookZ == 0)) {
            return distance;
        }
        double half = pos.size() * 0.5;
        double directionX = pos.minX() + half - camX;
        double directionZ = pos.minZ() + half - camZ;
        double norm = Math.sqrt(directionX * directionX + directionZ * directionZ);
        // A tile centered on the camera gets no penalty.
        double facing = norm < 1.0 ? 1.0 : (directionX * lookX + directionZ * lookZ) / norm;
        // With a unit look vector, facing runs from 1 ahead to -1 behind, which scales distance by
        // 1 up to 2.5. A tile 100 away directly behind scores 250.
        return distance * (1.0 + BEHIND_PENALTY * 0.5 * (1.0 - facing));
    }
}

package com.Cyritia.farplanetwocontinuation.server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Virtual terrain and detail tiles from it, through the loader so the mod's mixins are applied. */
class VirtualTerrainTest {
    @TempDir
    Path world;

    @Test
    void detailFromVirtualChunks() throws Throwable {
        Knotted.run("VirtualTerrainProbe", "detailFromVirtualChunks", world);
    }

    @Test
    void virtualChunksStoredAndReadBack() throws Throwable {
        Knotted.run("VirtualTerrainProbe", "virtualChunksStoredAndReadBack", world);
    }

    @Test
    void materialSystemMixinKeepsVirtualSurfaceShallow() throws Throwable {
        Knotted.run("VirtualTerrainProbe", "shallowVirtualSurface", world);
    }
}

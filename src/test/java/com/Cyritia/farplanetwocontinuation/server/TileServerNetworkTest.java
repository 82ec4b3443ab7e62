/*
 * Runs each TileServerNetworkProbe method by name inside the loader through Knotted.run, passing
 * one temporary world directory. The probe keeps a single server for all of these tests, and stop
 * shuts it down once they have all run.
 */
package com.Cyritia.farplanetwocontinuation.server;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TileServer's network jobs with stand-in players joined to the stand-in server, through the loader (see TileServerNetworkProbe). */
class TileServerNetworkTest {
    /**
     * Static so every test, and the single server the probe starts, use the same directory.
     */
    @TempDir
    static Path world;

    @AfterAll
    static void stop() throws Throwable {
        Knotted.run("TestServer", "stop", world);
    }

    @Test
    void helloOnJoin() throws Throwable {
        Knotted.run("TileServerNetworkProbe", "helloOnJoin", world);
    }

    @Test
    void tileRequestAnsweredWithTileData() throws Throwable {
        Knotted.run("TileServerNetworkProbe", "tileRequestAnsweredWithTileData", world);
    }

    @Test
    void detailRequestAnsweredWithDetailData() throws Throwable {
        Knotted.run("TileServerNetworkProbe", "detailRequestAnsweredWithDetailData", world);
    }

    @Test
    void clearCacheOnlyForOperators() throws Throwable {
        Knotted.run("TileServerNetworkProbe", "clearCacheOnlyForOperators", world);
    }

    @Test
    void blockChangeSentAsDetailDirty() throws Throwable {
        Knotted.run("TileServerNetworkProbe", "blockChangeSentAsDetailDirty", world);
    }

    @Test
    void disconnectDropsTheQueue() throws Throwable {
        Knotted.run("TileServerNetworkProbe", "disconnectDropsTheQueue", world);
    }
}

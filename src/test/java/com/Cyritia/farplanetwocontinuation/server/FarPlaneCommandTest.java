/*
 * Drives the FarPlaneCommandProbe methods through Knotted, one per test, all against a single
 * static temp world. The server TestServer starts there on first use is shared by every test and
 * is stopped once after all of them have run.
 */
package com.Cyritia.farplanetwocontinuation.server;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's commands, as it registers them, on the stand-in server, through the loader (see FarPlaneCommandProbe). */
class FarPlaneCommandTest {
    /**
     * Static so that every test and the AfterAll stop work on the same world folder.
     */
    @TempDir
    static Path world;

    @AfterAll
    static void stop() throws Throwable {
        // Stopping goes through Knotted too, with the same world, after the last test.
        Knotted.run("TestServer", "stop", world);
    }

    @Test
    void helpListsTheCommandsInBothSpellings() throws Throwable {
        Knotted.run("FarPlaneCommandProbe", "help", world);
    }

    @Test
    void pregenAloneShowsTheUsage() throws Throwable {
        Knotted.run("FarPlaneCommandProbe", "usage", world);
    }

    @Test
    void detailPregenRunsToDone() throws Throwable {
        Knotted.run("FarPlaneCommandProbe", "detailPregen", world);
    }

    @Test
    void distantPregenRunsToDoneWritingTiles() throws Throwable {
        Knotted.run("FarPlaneCommandProbe", "distantPregen", world);
    }

    @Test
    void onlyOperatorsRunFarplane() throws Throwable {
        Knotted.run("FarPlaneCommandProbe", "onlyOperators", world);
    }
}

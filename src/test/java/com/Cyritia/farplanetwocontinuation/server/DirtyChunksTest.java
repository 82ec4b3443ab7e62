package com.Cyritia.farplanetwocontinuation.server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Block edits in full chunks, through the loader so LevelChunkMixin is applied. */
class DirtyChunksTest {
    @TempDir
    Path world;

    @Test
    void blockEditsMarkTheirChunk() throws Throwable {
        Knotted.run("DirtyChunksProbe", "blockEditsMarkTheirChunk", world);
    }
}

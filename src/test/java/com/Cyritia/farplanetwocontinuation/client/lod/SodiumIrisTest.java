package com.Cyritia.farplanetwocontinuation.client.lod;

import static com.Cyritia.farplanetwocontinuation.client.ClientStartTest.frames;
import static com.Cyritia.farplanetwocontinuation.client.ClientStartTest.lodDraws;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.Cyritia.farplanetwocontinuation.OnClientSide;
import com.Cyritia.farplanetwocontinuation.client.ClientStartTest;
import com.Cyritia.farplanetwocontinuation.client.FarplanetwocontinuationClient;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The client start with the stand-in Sodium and Iris installed: the shader-pack rule and Sodium's section answers. */
@ExtendWith(OnClientSide.class)
class SodiumIrisTest {
    static {
        // Made before the first test (there is no @BeforeAll), so the loader launched by it reads this.
        System.setProperty("farplane.mods", "sodium,iris");
    }

    private static Main start;

    private static Main start() throws IOException {
        if (start == null) {
            start = ClientStartTest.start();
        }
        return start;
    }

    @AfterAll
    static void leave() {
        if (start != null) {
            start.stop();
        }
    }

    @Test
    void shaderPackHidesLodTerrainUnlessAllowed() throws Exception {
        Main start = start();
        frames(start, () -> lodDraws() > 0, "LOD draws");
        start.handle("shaders on");
        for (int frame = 0; frame < 5; frame++) {
            start.frame();
            assertEquals(0, lodDraws(), "LOD draws with a shader pack");
        }
        FarplanetwocontinuationClient.manager().config().forceLodWithShaders = true;
        frames(start, () -> lodDraws() > 0, "LOD draws with Distant Terrain with Shaders on");
    }

    @Test
    void sectionSodiumReportsNotReadyKeepsItsChunkUndrawn() throws Exception {
        Main start = start();
        Minecraft minecraft = Minecraft.getInstance();
        // Behind the player, who looks south: off the vanilla list of visible sections, where the ViewArea
        // would count an uncompiled section as drawn.
        int chunkX = 0;
        int chunkZ = -2;
        frames(start, () -> minecraft.level != null && view(minecraft).chunkRendered(chunkX, chunkZ), "the chunk drawn");
        minecraft.levelRenderer.viewArea().sections().stream()
                .filter(section -> section.chunkX() == chunkX && section.chunkZ() == chunkZ)
                .forEach(section -> section.sectionMesh.set(CompiledSectionMesh.UNCOMPILED));
        assertFalse(view(minecraft).chunkRendered(chunkX, chunkZ), "a chunk whose sections Sodium reports not ready");
    }

    /** A new view for this frame (no chunk has settled in it yet). */
    private static LodView view(Minecraft minecraft) {
        LodView view = new LodView(minecraft);
        view.update(minecraft.level);
        return view;
    }
}

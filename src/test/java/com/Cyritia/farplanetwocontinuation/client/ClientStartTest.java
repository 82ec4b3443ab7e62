package com.Cyritia.farplanetwocontinuation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.Cyritia.farplanetwocontinuation.OnClientSide;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The client start end to end: integrated server and client joined, frames until LOD terrain is drawn, then F7. */
@ExtendWith(OnClientSide.class)
public class ClientStartTest {
    /** The LOD draws the stand-in device recorded in the last frame. */
    public static long lodDraws() {
        return RenderSystem.getDevice().draws().stream()
                .filter(draw -> draw.pipeline().getLocation().getNamespace().equals("farplanetwocontinuation")).count();
    }

    /** Runs frames of the start until {@code until} holds (at most two minutes). */
    public static void frames(Main start, BooleanSupplier until, String what) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120); !until.getAsBoolean(); Thread.sleep(10)) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
            start.frame();
        }
    }

    /** The client start on a new world, its config in that world's folder, with a small LOD distance and detail ring. */
    public static Main start() throws IOException {
        Path world = Files.createTempDirectory(Path.of("").toAbsolutePath(), "world");
        System.setProperty("farplane.configDir", world.resolve("config").toString());
        ClientConfig config = FarplanetwocontinuationClient.manager().config();
        // A small LOD distance and detail ring keep the server's work short.
        config.distant().lodDistance = 2048;
        config.detail().radiusChunks = 4;
        return new Main(world, 12345L, System.out);
    }

    @Test
    void joinedClientDrawsLodTerrainUntilF7() throws Exception {
        ClientConfig config = FarplanetwocontinuationClient.manager().config();
        Main start = start();
        try {
            frames(start, () -> lodDraws() > 0, "LOD draws");
            start.handle("F7");
            frames(start, () -> !config.enabled, "the toggle");
            for (int frame = 0; frame < 5; frame++) {
                assertEquals(0, lodDraws(), "LOD draws after F7");
                Thread.sleep(20);
                start.frame();
            }
        } finally {
            start.stop();
        }
    }
}

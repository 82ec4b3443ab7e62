/*
 * Each public method runs inside the loader through Knotted, sends command lines to the server
 * that TestServer starts once per world, and asserts on the feedback lines. console runs a line
 * with all permissions, as an operator would, while onlyOperators sends with no permissions. The
 * feedback list keeps growing after the command returns, so the pregen checks poll it with await
 * until the completion line shows up, then count the files the run wrote under the world folder.
 */
package com.Cyritia.farplanetwocontinuation.server;

import static com.Cyritia.farplanetwocontinuation.server.TestServer.await;
import static com.Cyritia.farplanetwocontinuation.server.TestServer.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.permissions.PermissionSet;

/** Runs inside the loader (see FarPlaneCommandTest): commands as the console runs them, on the started server. */
public final class FarPlaneCommandProbe {
    private FarPlaneCommandProbe() {
    }

    private static List<String> console(Path world, String line) {
        return command(TestServer.server(world), PermissionSet.ALL_PERMISSIONS, line);
    }

    /**
     * Counts regular files at any depth; folders are not counted.
     */
    private static long files(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).count();
        }
    }

    public static void help(Path world) {
        // Both spellings must give the same nine lines, so the help command answers in upper and
        // lower case.
        for (String line : List.of("/FPhelp", "/fphelp")) {
            List<String> help = console(world, line);
            assertEquals(9, help.size());
            assertEquals("FarPlaneTwoContinuation commands:", help.get(0));
            assertEquals("/FPhelp - this list", help.get(1));
            assertTrue(help.get(8).startsWith("Keys: F7 - distant terrain on/off"), help.get(8));
        }
    }

    public static void usage(Path world) {
        assertEquals(List.of("Usage: /farplane pregen detail start <radius in chunks, up to 256> [<x> <z>], "
                + "/farplane pregen distant start <radius in blocks> [<x> <z>], /farplane pregen detail|distant status|stop"),
                console(world, "/farplane pregen"));
    }

    public static void detailPregen(Path world) throws Exception {
        List<String> feedback = console(world, "/farplane pregen detail start 1 100 100");
        // Block 100, 100 lies in chunk 6, 6 (100 >> 4 = 6), and a radius of 1 chunk is reported as
        // a single area.
        assertEquals("Generating detailed terrain within 1 chunks around chunk 6 6: 1 areas", feedback.get(0));
        await(() -> feedback.stream().anyMatch(line -> line.startsWith("Detailed terrain generated: 1 areas in ")), "done");
        assertTrue(files(world.resolve("farplanetwocontinuation/virtual")) > 0);
    }

    public static void distantPregen(Path world) throws Exception {
        List<String> feedback = console(world, "/farplane pregen distant start 64 100 100");
        // The tile count is taken from the start line, so the completion line and the number of
        // files written must both match it.
        Matcher started = Pattern.compile("Generating distant terrain within 64 blocks: (\\d+) tiles").matcher(feedback.get(0));
        assertTrue(started.matches(), feedback.get(0));
        String tiles = started.group(1);
        await(() -> feedback.stream().anyMatch(line -> line.startsWith("Distant terrain generated: " + tiles + " tiles in ")), "done");
        // Exactly one file is expected per generated tile in the dimension's folder.
        assertEquals(Long.parseLong(tiles), files(world.resolve("farplanetwocontinuation/minecraft_overworld")));
    }

    public static void onlyOperators(Path world) {
        // Without permissions the farplane command is hidden, so the reply is "Unknown command"
        // rather than a permission error, while FPhelp still returns all nine lines.
        List<String> refused = command(TestServer.server(world), PermissionSet.NO_PERMISSIONS, "/farplane pregen");
        assertEquals(1, refused.size());
        assertTrue(refused.get(0).startsWith("Unknown command"), refused.get(0));
        assertEquals(9, command(TestServer.server(world), PermissionSet.NO_PERMISSIONS, "/FPhelp").size());
    }
}

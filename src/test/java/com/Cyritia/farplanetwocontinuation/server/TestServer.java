package com.Cyritia.farplanetwocontinuation.server;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.phys.Vec3;

/** Runs inside the loader (see Knotted): the test class's stand-in server, started once on its world, and waiting on it. */
public final class TestServer {
    private static MinecraftServer server;

    private TestServer() {
    }

    static synchronized MinecraftServer server(Path world) {
        if (server == null) {
            System.setProperty("farplane.configDir", world.resolve("config").toString());
            server = new MinecraftServer(world, 12345L);
            server.start();
        }
        return server;
    }

    public static synchronized void stop(Path world) {
        if (server != null) {
            server.halt(true);
        }
    }

    /** Runs the task on the server thread (after SERVER_STARTED) and returns its result. */
    static <T> T call(MinecraftServer server, Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        server.execute(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.orTimeout(60, TimeUnit.SECONDS).join();
    }

    /** Runs a command line as a source with these permissions; the list keeps receiving later feedback. */
    static List<String> command(MinecraftServer server, PermissionSet permissions, String line) {
        List<String> feedback = new CopyOnWriteArrayList<>();
        return call(server, () -> {
            CommandSourceStack source = new CommandSourceStack(message -> feedback.add(message.getString()),
                    Vec3.ZERO, server.overworld(), permissions, server, null);
            server.getCommands().performPrefixedCommand(source, line);
            return feedback;
        });
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120); !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
        }
    }
}

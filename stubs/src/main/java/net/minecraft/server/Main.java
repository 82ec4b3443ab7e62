// Stand-in for Minecraft's dedicated server Main: starts the server on a world folder and runs console lines from standard input as an operator.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadLocalRandom;

import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSourceStack;
import org.slf4j.Logger;

public final class Main {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Main() {
    }

    /** Arguments: the world folder, then the seed (default: the one the world was made with, or a random one). */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            LOGGER.error("Usage: <world folder> [seed]");
            return;
        }
        Path world = Files.createDirectories(Path.of(args[0]));
        MinecraftServer server = new MinecraftServer(world, seed(world, args));
        server.start();
        CommandSourceStack console = server.createCommandSourceStack();
        // Like the game's console handler: a daemon thread, so a server stopped by a command does not wait for input.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; server.isRunning() && (line = in.readLine()) != null; ) {
                    String command = line.strip();
                    if (!command.isEmpty()) {
                        server.execute(() -> server.getCommands().performPrefixedCommand(console, command));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                // After the commands read before the end of the input.
                server.execute(() -> server.halt(false));
            }
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
    }

    /** The seed given after the world folder, else the one the world was made with, else a random one; kept in seed.txt. */
    public static long seed(Path world, String[] args) throws IOException {
        Path seedFile = world.resolve("seed.txt");
        long seed = args.length > 1 ? Long.parseLong(args[1])
                : Files.exists(seedFile) ? Long.parseLong(Files.readString(seedFile).strip()) : ThreadLocalRandom.current().nextLong();
        Files.writeString(seedFile, Long.toString(seed));
        return seed;
    }
}

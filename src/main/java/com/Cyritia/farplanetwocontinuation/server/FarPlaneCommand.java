/*
 * Registers the help commands and the operator pregeneration command tree, then routes each leaf
 * to a handler that forwards to a TileServer. The TileServer is read from the supplier only when a
 * command runs, so the handlers must cope with null. Detailed pregeneration works in chunk
 * coordinates, while distant pregeneration works in block coordinates.
 */
package com.Cyritia.farplanetwocontinuation.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The {@code /FPhelp} command and the operator commands under
 * {@code /farplane pregen}, which start, stop and report the detailed and the
 * distant pregeneration of {@link TileServer}.
 */
public final class FarPlaneCommand {
    private FarPlaneCommand() {
    }

    /**
     * Every bare prefix of the tree (pregen, detail, distant, start) prints the usage text instead
     * of failing to parse. Optional center arguments reuse the same handlers with a non-null
     * ColumnPos.
     */
    public static void register(
            final CommandDispatcher<CommandSourceStack> dispatcher,
            final Supplier<@Nullable TileServer> server
    ) {
        // Brigadier literals are case-sensitive, so both spellings are registered.
        dispatcher.register(Commands.literal("FPhelp")
                .executes(context -> help(context.getSource())));
        dispatcher.register(Commands.literal("fphelp")
                .executes(context -> help(context.getSource())));

        // The requirement on the root literal applies to every subcommand below it.
        dispatcher.register(Commands.literal("farplane")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("pregen")
                        .executes(context -> usage(context.getSource()))
                        .then(Commands.literal("detail")
                                .executes(context -> usage(context.getSource()))
                                .then(Commands.literal("status")
                                        .executes(context -> status(context.getSource(), server.get()))
                                )
                                .then(Commands.literal("stop")
                                        .executes(context -> stop(context.getSource(), server.get()))
                                )
                                .then(Commands.literal("start")
                                        .executes(context -> usage(context.getSource()))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 256))
                                                .executes(context -> start(context, server.get(), null))
                                                .then(Commands.argument("center", ColumnPosArgument.columnPos())
                                                        .executes(context -> start(context, server.get(),
                                                                ColumnPosArgument.getColumnPos(context, "center"))))
                                        )
                                )
                        )
                        .then(Commands.literal("distant")
                                .executes(context -> usage(context.getSource()))
                                .then(Commands.literal("status")
                                        .executes(context -> statusDistant(context.getSource(), server.get()))
                                )
                                .then(Commands.literal("stop")
                                        .executes(context -> stopDistant(context.getSource(), server.get()))
                                )
                                .then(Commands.literal("start")
                                        .executes(context -> usage(context.getSource()))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(
                                                        64,
                                                        30000000))
                                                .executes(context -> startDistant(context, server.get(), null))
                                                .then(Commands.argument("center", ColumnPosArgument.columnPos())
                                                        .executes(context -> startDistant(context, server.get(),
                                                                ColumnPosArgument.getColumnPos(context, "center"))))
                                        )
                                )
                        )
                )
        );
    }

    /** Lists the commands; {@code /FPhelp} and {@code /fphelp} need no
     *  permission. */
    private static int help(final CommandSourceStack source) {
        // Each row pairs a translation key suffix with its English fallback text.
        final String[][] lines = {
                {"title", "FarPlaneTwoContinuation commands:"},
                {"fphelp", "/FPhelp - this list"},
                {"pregen", "/farplane pregen detail start <radius> - generate the detailed terrain within <radius> chunks (1-256) around you ahead of time"},
                {"distant", "/farplane pregen distant start <radius> - generate the distant terrain within <radius> blocks around you ahead of time, with all free CPU"},
                {"pregen_at", "... start <radius> <x> <z> - the same around the block column x z"},
                {"pregen_status", "/farplane pregen detail|distant status - progress and time left"},
                {"pregen_stop", "/farplane pregen detail|distant stop - stop; what is done stays saved"},
                {"operators", "The /farplane commands are for operators (in singleplayer: with cheats allowed)."},
                {"keys", "Keys: F7 - distant terrain on/off, F8 - settings, F3 + O - clear the LOD cache. They can be changed in Controls."}
        };
        for (final String[] line : lines) {
            // The false flag keeps the feedback from being broadcast to other operators.
            source.sendSuccess(
                    () -> Component.translatableWithFallback(
                            "farplanetwocontinuation.help." + line[0], line[1]),
                    false
            );
        }
        // Returns 1 so Brigadier counts the command as successful.
        return 1;
    }

    /** Short usage hint that is shown when only a prefix of the command is
     *  entered. */
    private static int usage(final CommandSourceStack source) {
        // The number 256 fills the %s placeholder for the detailed radius limit.
        source.sendSuccess(() -> message("usage",
                "Usage: /farplane pregen detail start <radius in chunks, up to %s> [<x> <z>], /farplane pregen distant start <radius in blocks> [<x> <z>], /farplane pregen detail|distant status|stop",
                256
        ), false);
        return 1;
    }

    private static int statusDistant(final CommandSourceStack source, @Nullable final TileServer server) {
        if (server != null) {
            server.distantPregenStatus(source);
        }
        return 1;
    }

    private static int start(
            final CommandContext<CommandSourceStack> context,
            @Nullable final TileServer server,
            @Nullable final ColumnPos center
    ) {
        final CommandSourceStack source = context.getSource();
        // Without a server the command fails with result 0 and sends no message.
        if (server == null) {
            return 0;
        }
        final int radius = IntegerArgumentType.getInteger(context, "radius");
        final Vec3 position = source.getPosition();
        // Block X becomes chunk X by shifting right by 4. Flooring before the shift keeps negative
        // positions in the correct chunk: x = -0.5 floors to -1 and lands in chunk -1, whereas the
        // cast alone would give 0 and chunk 0. Block 100 gives chunk 6.
        final int centerX = center != null ? center.x() >> 4 : (int) Math.floor(position.x) >> 4;
        final int centerZ = center != null ? center.z() >> 4 : (int) Math.floor(position.z) >> 4;
        // Maps the server's boolean to Brigadier's success count of 1 or 0.
        return server.startPregen(source, source.getLevel(), centerX, centerZ, radius) ? 1 : 0;
    }

    private static int startDistant(
            final CommandContext<CommandSourceStack> context,
            @Nullable final TileServer server,
            @Nullable final ColumnPos center
    ) {
        final CommandSourceStack source = context.getSource();
        if (server == null) {
            return 0;
        }
        final int radius = IntegerArgumentType.getInteger(context, "radius");
        final Vec3 position = source.getPosition();
        // Distant pregeneration stays in block coordinates, and the +0.5 centres it on the given
        // block column.
        final double centerX = center != null ? center.x() + 0.5 : position.x;
        final double centerZ = center != null ? center.z() + 0.5 : position.z;
        return server.startDistantPregen(source, source.getLevel(), centerX, centerZ, radius) ? 1 : 0;
    }

    private static int stopDistant(final CommandSourceStack source, @Nullable final TileServer server) {
        if (server != null) {
            server.stopDistantPregen(source);
        }
        return 1;
    }

    private static int status(final CommandSourceStack source, @Nullable final TileServer server) {
        if (server != null) {
            server.pregenStatus(source);
        }
        return 1;
    }

    private static int stop(final CommandSourceStack source, @Nullable final TileServer server) {
        if (server != null) {
            server.stopPregen(source);
        }
        return 1;
    }

    /** Localizable command source message. It also has English fallback text,
     *  so the feedback is not broken if the language file should be missing. */
    static Component message(final String key, final String fallback, final Object... args) {
        return Component.translatableWithFallback("farplanetwocontinuation.pregen." + key, fallback, args);
    }
}

// Stand-in for Minecraft's Commands: the server's command tree with the game's stop and setblock commands, the builders and permission checks mods use, and running a typed command line.
package net.minecraft.commands;

import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.Block;
import org.slf4j.Logger;

/**
 * Only stop and setblock are registered here from the game's commands, where Minecraft registers
 * its whole set before the mods' callback runs.
 */
public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final Permission LEVEL_GAMEMASTERS = Permissions.COMMANDS_GAMEMASTER;
    /** A block by its id: stone, minecraft:stone. */
    private static final ArgumentType<Block> BLOCK = reader -> {
        // Reads a bare block id with no state properties or data, unlike Minecraft's block state
        // argument, so every property keeps its default.
        int start = reader.getCursor();
        Identifier id = Identifier.tryParse(reader.readWord());
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
        if (block == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown block type", reader);
        }
        return block;
    };
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's commands the stand-in server has, then those mods add through CommandRegistrationCallback. */
    public Commands(CommandSelection selection, RegistryAccess registryAccess) {
        dispatcher.register(literal("stop")
                .requires(hasPermission(new Permission(PermissionLevel.OWNERS)))
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
                    context.getSource().getServer().halt(false);
                    return 1;
                }));
        // Takes plain integers, where Minecraft's setblock takes positions with ~ and ^ relative
        // parts and an optional replace, destroy or keep mode.
        dispatcher.register(literal("setblock")
                .requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("x", IntegerArgumentType.integer())
                        .then(argument("y", IntegerArgumentType.integer())
                                .then(argument("z", IntegerArgumentType.integer())
                                        .then(argument("block", BLOCK).executes(Commands::setBlock))))));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, selection);
    }

    /** Sets the block in the source's level (through LevelChunk.setBlockState, which notifies neighbours with flag 3). */
    private static int setBlock(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z"));
        // Only the height is checked here, where Minecraft's setblock also refuses a position that
        // is not loaded.
        if (pos.getY() < source.getLevel().getMinY() || pos.getY() >= source.getLevel().getMinY() + source.getLevel().getHeight()) {
            source.sendFailure(Component.literal("That position is out of the world"));
            return 0;
        }
        if (!source.getLevel().setBlock(pos, context.getArgument("block", Block.class).defaultBlockState(), 3)) {
            source.sendFailure(Component.literal("Could not set the block"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(Permission permission) {
        return source -> source.permissions().hasPermission(permission);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a typed line, with or without its leading slash; errors go back to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    /** Which kind of server the commands are for. */
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}

// Stand-in for Minecraft's ColumnPosArgument: a block column written as two integers "x z".
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.server.level.ColumnPos;

public final class ColumnPosArgument implements ArgumentType<ColumnPos> {
    private ColumnPosArgument() {
    }

    public static ColumnPosArgument columnPos() {
        return new ColumnPosArgument();
    }

    public static ColumnPos getColumnPos(CommandContext<?> context, String name) {
        return context.getArgument(name, ColumnPos.class);
    }

    @Override
    public ColumnPos parse(StringReader reader) throws CommandSyntaxException {
        // Reads plain integers only; the game's argument also takes ~ relative coordinates,
        // resolved against the command source.
        int x = reader.readInt();
        if (!reader.canRead() || reader.peek() != ' ') {
            throw new CommandSyntaxException("Incomplete (expected 2 coordinates)", reader);
        }
        reader.skip();
        return new ColumnPos(x, reader.readInt());
    }
}

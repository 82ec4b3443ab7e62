// Stand-in for brigadier's CommandDispatcher: holds the command tree, parses a command line against it and runs the command reached.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import org.jspecify.annotations.Nullable;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Adds a top-level command; registering a name again merges into it. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    /** Parses the whole line (no leading slash) and runs its command, returning the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(input, source);
        return context.getCommand().run(context);
    }

    /**
     * Parses the whole line for this source: nodes whose requirement the source fails are invisible. Errors are
     * an unknown command, an incomplete one (a node without a command at the end of the line), a word no child
     * takes, or the argument type's own error; of several failed branches the error furthest into the line wins.
     */
    public CommandContext<S> parse(String input, S source) throws CommandSyntaxException {
        return parse(root, new StringReader(input), source, new HashMap<>());
    }

    private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (node != root && reader.canRead()) {
            reader.expectSpace();
        }
        if (!reader.canRead()) {
            Command<S> command = node.getCommand();
            if (command == null) {
                throw new CommandSyntaxException(node == root ? "Unknown command" : "Incomplete command", reader);
            }
            return new CommandContext<>(source, reader.getString(), arguments, command);
        }
        int start = reader.getCursor();
        // A literal matching the next word is taken alone, before any argument is tried.
        CommandNode<S> literal = node.getChild(reader.readWord());
        reader.setCursor(start);
        @Nullable CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source) || (literal != null && literal.isLiteral() && child != literal)) {
                continue;
            }
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
                Map<String, Object> branch = new HashMap<>(arguments);
                if (!child.isLiteral()) {
                    branch.put(child.getName(), value);
                }
                return parse(child, reader, source, branch);
            } catch (CommandSyntaxException e) {
                if (error == null || e.getCursor() > error.getCursor()) {
                    error = e;
                }
            }
        }
        if (error == null || error.getCursor() == start && node == root) {
            reader.setCursor(start);
            error = new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", reader);
        }
        throw error;
    }
}

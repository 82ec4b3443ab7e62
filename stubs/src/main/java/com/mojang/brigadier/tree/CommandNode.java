// Stand-in for brigadier's command tree node: a literal word or a typed argument, with its requirement, command and children.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import org.jspecify.annotations.Nullable;

public class CommandNode<S> {
    private final String name;
    private final @Nullable ArgumentType<?> type;
    private final Predicate<S> requirement;
    private @Nullable Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /** {@code type} is null for a literal node, whose name is the word it matches. */
    public CommandNode(String name, @Nullable ArgumentType<?> type, Predicate<S> requirement, @Nullable Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public @Nullable ArgumentType<?> getType() {
        return type;
    }

    public @Nullable Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public @Nullable CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds a child; one with the same name already there takes over its command and children. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> child : node.getChildren()) {
            existing.addChild(child);
        }
    }

    /** Reads this node's value from the reader: the literal word itself, or the argument's value. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) {
            return type.parse(reader);
        }
        int start = reader.getCursor();
        if (!reader.readWord().equals(name)) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Incorrect argument for command", reader);
        }
        return name;
    }
}

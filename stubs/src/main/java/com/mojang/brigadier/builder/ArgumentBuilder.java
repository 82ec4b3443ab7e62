// Stand-in for brigadier's ArgumentBuilder: collects a node's children, command and requirement, then builds the node.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import org.jspecify.annotations.Nullable;

/**
 * Unlike brigadier's builder, this stub has no redirect, fork or forward, and then accepts only
 * builders, not built nodes.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private @Nullable Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    protected abstract CommandNode<S> createNode(Predicate<S> requirement, @Nullable Command<S> command);

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public @Nullable Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public CommandNode<S> build() {
        CommandNode<S> node = createNode(requirement, command);
        for (ArgumentBuilder<S, ?> child : children) {
            node.addChild(child.build());
        }
        return node;
    }
}

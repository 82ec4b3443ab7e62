// Stand-in for brigadier's LiteralArgumentBuilder: builds a node matching one fixed word.
package com.mojang.brigadier.builder;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import org.jspecify.annotations.Nullable;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    protected CommandNode<S> createNode(Predicate<S> requirement, @Nullable Command<S> command) {
        // Brigadier builds a LiteralCommandNode here; this stub builds a plain node with a null
        // type.
        return new CommandNode<>(literal, null, requirement, command);
    }
}

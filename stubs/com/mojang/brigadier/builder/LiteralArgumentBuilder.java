// Stand-in for Brigadier's literal node builder: one word, what it runs, and the words after it.
package com.mojang.brigadier.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

public final class LiteralArgumentBuilder<S> {
    private final Map<String, LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();
    private final String literal;
    private Command<S> command;

    private LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        children.put(child.literal, child);
        return this;
    }

    public Command<S> getCommand() { return command; }

    public LiteralArgumentBuilder<S> getChild(String word) { return children.get(word); }
}

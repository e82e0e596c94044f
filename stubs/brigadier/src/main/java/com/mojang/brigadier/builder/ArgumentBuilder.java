// Stand-in for Brigadier's ArgumentBuilder: a node of the command tree (literal or argument) with its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final Map<String, ArgumentBuilder<S, ?>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public abstract String getName();

    /** Adds a child; a child of the same name is merged into the existing one. */
    public T then(ArgumentBuilder<S, ?> child) {
        ArgumentBuilder<S, ?> existing = children.get(child.getName());
        if (existing == null) {
            // Keeps the builder itself, so later edits show; Brigadier stores a node built at this
            // call.
            children.put(child.getName(), child);
        } else {
            if (child.command != null) {
                existing.command = child.command;
            }
            for (ArgumentBuilder<S, ?> grandChild : child.children.values()) {
                existing.then(grandChild);
            }
        }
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

    public Command<S> getCommand() { return command; }

    public Collection<ArgumentBuilder<S, ?>> getChildren() { return children.values(); }

    public boolean canUse(S source) { return requirement.test(source); }
}

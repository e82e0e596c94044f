// Stand-in for Brigadier's ParseResults: what parsing a command line found.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final Command<S> command;
    private final CommandSyntaxException exception;
    final ArgumentBuilder<S, ?> suggestParent;
    final int suggestStart;

    ParseResults(CommandContext<S> context, Command<S> command, CommandSyntaxException exception,
                 ArgumentBuilder<S, ?> suggestParent, int suggestStart) {
        this.context = context;
        this.command = command;
        this.exception = exception;
        this.suggestParent = suggestParent;
        this.suggestStart = suggestStart;
    }

    public CommandContext<S> getContext() { return context; }

    /** The command the whole line reached, or null when the line is incomplete or wrong. */
    public Command<S> getCommand() { return command; }

    /** Why parsing stopped early, or null. */
    public CommandSyntaxException getException() { return exception; }
}

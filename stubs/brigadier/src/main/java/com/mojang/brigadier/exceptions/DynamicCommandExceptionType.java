// Stand-in for Brigadier's DynamicCommandExceptionType: makes a CommandSyntaxException whose message names a value.
package com.mojang.brigadier.exceptions;

import java.util.function.Function;

public class DynamicCommandExceptionType {
    private final Function<Object, String> message;

    public DynamicCommandExceptionType(Function<Object, String> message) {
        this.message = message;
    }

    public CommandSyntaxException create(Object arg) {
        return new CommandSyntaxException(message.apply(arg));
    }
}

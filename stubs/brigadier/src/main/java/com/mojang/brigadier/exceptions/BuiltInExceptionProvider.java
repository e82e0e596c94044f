// Stand-in for Brigadier's BuiltInExceptionProvider: the ready-made error kinds the project throws.
package com.mojang.brigadier.exceptions;

public class BuiltInExceptionProvider {
    /**
     * The message is the value alone; Brigadier's puts "Expected literal" before it.
     */
    private final DynamicCommandExceptionType literalIncorrect = new DynamicCommandExceptionType(String::valueOf);

    public DynamicCommandExceptionType literalIncorrect() { return literalIncorrect; }
}

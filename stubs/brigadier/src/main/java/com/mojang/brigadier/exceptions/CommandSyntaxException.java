// Stand-in for Brigadier's CommandSyntaxException: a bad command line, with where it went wrong.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public static final BuiltInExceptionProvider BUILT_IN_EXCEPTIONS = new BuiltInExceptionProvider();

    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message alone, without the position. */
    public String getRawMessage() { return super.getMessage(); }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return super.getMessage();
        }
        // This shows the whole line before the cursor, then "<--"; Brigadier shows at most ten
        // characters, then "<--[HERE]".
        return super.getMessage() + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--";
    }
}

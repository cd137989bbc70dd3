// Stand-in for Brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions.CommandSyntaxException).
package com.mojang.brigadier.exceptions;

/** A command line that does not parse, or a command that refuses its input. */
public class CommandSyntaxException extends Exception {

    private final String input;
    private final int cursor;

    /** {@code input} may be null when the error has no place in a line. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message alone, without the place in the line. */
    public String getRawMessage() {
        return super.getMessage();
    }

    /** The message and where in the line it happened, e.g. {@code ... at position 9: sapience <--[HERE]}. */
    @Override
    public String getMessage() {
        if (input == null) return getRawMessage();
        int at = Math.min(cursor, input.length());
        return getRawMessage() + " at position " + at + ": " + input.substring(0, at) + "<--[HERE]";
    }
}

// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (not the real class): a command
// line that does not parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        return input == null ? super.getMessage() : super.getMessage() + " at position " + cursor + ": " + input;
    }
}

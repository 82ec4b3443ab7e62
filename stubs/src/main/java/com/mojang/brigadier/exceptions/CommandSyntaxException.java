// Stand-in for brigadier's CommandSyntaxException: a parse or command error, with the input and the position it refers to.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;
import org.jspecify.annotations.Nullable;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final @Nullable String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = null;
        this.cursor = -1;
    }

    /** An error at the reader's current position. */
    public CommandSyntaxException(String message, StringReader reader) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = reader.getString();
        this.cursor = Math.min(reader.getCursor(), input.length());
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public @Nullable String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    /** Up to ten characters of input before the error, marked where it is, or null without input. */
    public @Nullable String getContext() {
        if (input == null) {
            return null;
        }
        return (cursor > 10 ? "..." : "") + input.substring(Math.max(0, cursor - 10), cursor) + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }
}

// Stand-in for brigadier's StringReader: a cursor over a command line, reading words and integers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    /** Reads up to the next space or the end. */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        // Brigadier takes only ASCII digits, '-' and '.' here. This loop also takes '+' and other
        // Unicode digits but stops at '.', so "1.5" reads 1 and leaves ".5".
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '+')) {
            cursor++;
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw new CommandSyntaxException("Expected integer", this);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + number + "'", this);
        }
    }

    /** Reads the single space that separates two arguments. */
    public void expectSpace() throws CommandSyntaxException {
        if (!canRead() || peek() != ' ') {
            throw new CommandSyntaxException("Expected whitespace", this);
        }
        cursor++;
    }
}

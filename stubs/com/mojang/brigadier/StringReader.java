// Stand-in for Brigadier's string reader (host not available here): reads words and numbers
// from a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String text;
    private int cursor;

    public StringReader(String text) {
        this.text = text;
    }

    public boolean canRead() {
        return cursor < text.length();
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public char peek() {
        return text.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** The next word, up to a space. */
    public String readUnquotedString() {
        // Brigadier stops at any character other than letters, digits and _ - . +, but this stub
        // stops only at a space or the end.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return text.substring(start, cursor);
    }

    public String getRemaining() {
        String rest = text.substring(cursor);
        cursor = text.length();
        return rest;
    }

    public long readLong() throws CommandSyntaxException {
        String word = readUnquotedString();
        try {
            return Long.parseLong(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid long '" + word + "'");
        }
    }

    public int readInt() throws CommandSyntaxException {
        String word = readUnquotedString();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + word + "'");
        }
    }
}

// Stand-in for Mojang's Brigadier, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over a command string. Failed reads leave the cursor where the read started. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String s) { this.string = s; }
    public StringReader(StringReader other) { this.string = other.string; this.cursor = other.cursor; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    /** A quoted string ("..." or '...', with backslash escapes) or else an unquoted one. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"' && peek() != '\'') return readUnquotedString();
        int start = cursor;
        char quote = read();
        StringBuilder sb = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == quote) return sb.toString();
            if (c == '\\') {
                if (!canRead()) break;
                char e = read();
                if (e != quote && e != '\\') {
                    // Brigadier leaves the cursor on the bad escaped character; this stub moves it
                    // back to the opening quote.
                    cursor = start;
                    throw new CommandSyntaxException("Invalid escape sequence '\\" + e + "' in quoted string");
                }
                c = e;
            }
            sb.append(c);
        }
        // For an unclosed quote Brigadier leaves the cursor at the end of the input; this stub
        // moves it back to the opening quote.
        cursor = start;
        throw new CommandSyntaxException("Unclosed quoted string");
    }

    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (peek() >= '0' && peek() <= '9' || peek() == '.' || peek() == '-')) skip();
        if (start == cursor) throw new CommandSyntaxException("Expected " + kind);
        return string.substring(start, cursor);
    }

    private CommandSyntaxException invalid(String kind, String number) {
        cursor -= number.length();
        return new CommandSyntaxException("Invalid " + kind + " '" + number + "'");
    }

    public int readInt() throws CommandSyntaxException {
        String n = readNumber("integer");
        try { return Integer.parseInt(n); } catch (NumberFormatException e) { throw invalid("integer", n); }
    }

    public long readLong() throws CommandSyntaxException {
        String n = readNumber("long");
        try { return Long.parseLong(n); } catch (NumberFormatException e) { throw invalid("long", n); }
    }

    public double readDouble() throws CommandSyntaxException {
        String n = readNumber("double");
        try { return Double.parseDouble(n); } catch (NumberFormatException e) { throw invalid("double", n); }
    }
}

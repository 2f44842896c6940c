/*
 * Turns source text into a flat token list in one left-to-right pass. Each round skips white space
 * and comments, then reads one name or $variable, number, quoted string or operator symbol,
 * tracking the current line for tokens and error messages. The list always ends with exactly one
 * END token, and malformed input stops the scan with a CompileException naming the line and source
 * offset.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits ZPE source text into tokens. White space, line breaks and comments (// to the end of the
 * line, and /* ... *&#47;) only separate tokens.
 */
final class ZPELexer {
    /**
     * VARIABLE marks a name that begins with $, and its text keeps the $; END is the sentinel
     * added once the source runs out.
     */
    enum Kind { NAME, VARIABLE, NUMBER, STRING, SYMBOL, END }

    /**
     * One token: a string's text is its decoded value; start and end are source offsets.
     */
    record Token(Kind kind, String text, int start, int end, int line) {
        /**
         * Strings and END never match, so a string literal whose text is ( is not taken for that
         * symbol; names can match, so words are tested the same way.
         */
        boolean is(String symbol) {
            return kind != Kind.STRING && kind != Kind.END && text.equals(symbol);
        }
    }

    // Longer symbols come first, so "===" is not read as "==" and "=".
    private static final String[] SYMBOLS = {
            "...", "===", "!==", "=>", "==", "!=", "<=", ">=", "->", "::", "++", "--", "+=", "-=",
            "*=", "/=", "^=", "&&", "||", "??", "(", ")", "[", "]", "{", "}", ",", ";", ":", "?",
            "+", "-", "*", "/", "%", "^", "&", "<", ">", "=", "!", ".", "|"
    };

    private ZPELexer() {
    }

    static List<Token> tokenize(String source) throws CompileException {
        List<Token> tokens = new ArrayList<>();
        // Lines count from 1, and each token records the line it starts on.
        int line = 1;
        int position = 0;
        while (true) {
            // White space and comments.
            while (position < source.length()) {
                char character = source.charAt(position);
                // A line comment stops before its newline, leaving that newline to the white-space
                // branch so the line count still rises.
                if (source.startsWith("//", position)) {
                    while (position < source.length() && source.charAt(position) != '\n') position++;
                } else if (source.startsWith("/*", position)) {
                    int close = source.indexOf("*/", position + 2);
                    if (close < 0) throw error("Unterminated comment", line, position);
                    line += count(source, position, close);
                    position = close + 2;
                } else if (Character.isWhitespace(character)) {
                    if (character == '\n') line++;
                    position++;
                } else {
                    break;
                }
            }
            if (position >= source.length()) {
                // The END token is zero-width at the source length; empty or comment-only source
                // gives a list holding just this token.
                tokens.add(new Token(Kind.END, "end of text", position, position, line));
                return tokens;
            }
            int start = position;
            char character = source.charAt(position);
            // A name starts with a letter, _ or $ and continues with letters, digits and _, so
            // $total_2 is one VARIABLE token and a $ can only come first.
            if (character == '$' || Character.isLetter(character) || character == '_') {
                position++;
                while (position < source.length() && (Character.isLetterOrDigit(source.charAt(position))
                        || source.charAt(position) == '_')) position++;
                // A lone $, as in $ = 1, has no name after it and is rejected.
                if (character == '$' && position == start + 1) throw error("A `$` without a name", line, start);
                tokens.add(new Token(character == '$' ? Kind.VARIABLE : Kind.NAME,
                        source.substring(start, position), start, position, line));
            } else if (Character.isDigit(character)) {
                while (position < source.length() && Character.isDigit(source.charAt(position))) position++;
                // The fraction is taken only when a digit follows the dot, so 3.25 is one NUMBER
                // while 3.x gives NUMBER 3, SYMBOL . and NAME x; signs are separate symbols, so -2
                // is two tokens.
                if (position + 1 < source.length() && source.charAt(position) == '.'
                        && Character.isDigit(source.charAt(position + 1))) {
                    position++;
                    while (position < source.length() && Character.isDigit(source.charAt(position))) position++;
                }
                tokens.add(new Token(Kind.NUMBER, source.substring(start, position), start, position, line));
            } else if (character == '"' || character == '\'') {
                // The closing quote must match the opening one, so a single-quoted string may hold
                // double quotes without escapes.
                StringBuilder text = new StringBuilder();
                // The token keeps the line the string opened on, while line goes on counting
                // newlines inside it for the tokens after.
                int startLine = line;
                position++;
                while (true) {
                    if (position >= source.length()) throw error("Unterminated string", startLine, start);
                    char next = source.charAt(position++);
                    if (next == character) break;
                    if (next == '\n') line++;
                    // Only \n, \t, the two quotes and backslash are decoded; any other escape is
                    // kept as written, so \r stays a backslash followed by r.
                    if (next == '\\' && position < source.length()) {
                        char escaped = source.charAt(position++);
                        if (escaped == 'n') text.append('\n');
                        else if (escaped == 't') text.append('\t');
                        else if (escaped == '"' || escaped == '\'' || escaped == '\\') text.append(escaped);
                        else text.append('\\').append(escaped);
                    } else {
                        text.append(next);
                    }
                }
                tokens.add(new Token(Kind.STRING, text.toString(), start, position, startLine));
            } else {
                String symbol = null;
                for (String candidate : SYMBOLS) {
                    if (source.startsWith(candidate, position)) {
                        symbol = candidate;
                        break;
                    }
                }
                // No symbol matched, as for @ or #, so the scan stops here.
                if (symbol == null) throw error("Unexpected character `" + character + "`", line, start);
                position += symbol.length();
                tokens.add(new Token(Kind.SYMBOL, symbol, start, position, line));
            }
        }
    }

    /**
     * Counts newlines in the half-open range from..to, used to move the line count past a block
     * comment.
     */
    private static int count(String source, int from, int to) {
        int lines = 0;
        for (int index = from; index < to; index++) {
            if (source.charAt(index) == '\n') lines++;
        }
        return lines;
    }

    static CompileException error(String what, int line, int offset) {
        return new CompileException(what + " on line " + line + " at source offset " + offset + ".");
    }
}

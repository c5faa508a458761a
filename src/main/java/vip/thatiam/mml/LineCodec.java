/*
 * Converts an array of string fields into one tab-separated line and back. appendEscaped writes
 * backslash, newline, carriage return and tab as two-character escapes, so a tab in the output
 * always separates fields and the line never contains a raw line break. Null fields are encoded as
 * empty strings, so after decoding they cannot be told apart from empty ones. For example,
 * encode("a\tb", null) yields a, backslash, t, b, a tab, and nothing after it, which decodes back
 * to ["a\tb", ""].
 */
package vip.thatiam.mml;

import java.util.ArrayList;
import java.util.List;

public final class LineCodec {
    private LineCodec() {
    }

    public static String encode(String... fields) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) out.append('\t');
            String field = fields[i] == null ? "" : fields[i];
            appendEscaped(out, field);
        }
        return out.toString();
    }

    /**
     * An escape followed by any character other than n, r or t yields that character itself. A
     * lone trailing backslash is kept as a backslash. An empty line decodes to one empty field,
     * never to an empty list.
     */
    public static List<String> decode(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean escaped = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (escaped) {
                if (c == 'n') current.append('\n');
                else if (c == 'r') current.append('\r');
                else if (c == 't') current.append('\t');
                else current.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '\t') {
                out.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (escaped) current.append('\\');
        out.add(current.toString());
        return out;
    }

    /**
     * Counts unescaped tabs plus one without building strings, so it always equals
     * decode(line).size(); an empty line counts as 1.
     */
    public static int encodedFieldCount(String line) {
        int fields = 1;
        boolean escaped = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (escaped) {
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '\t') {
                fields++;
            }
        }
        return fields;
    }

    /**
     * Stops as soon as maximumFields fields have been closed by a tab and leaves the rest of the
     * line unread. For example, "a\tb\tc" with a limit of 2 gives ["a","b"], while a limit of 3 or
     * more gives all three fields.
     */
    public static List<String> decodePrefix(String line, int maximumFields) {
        if (maximumFields < 1) throw new IllegalArgumentException("maximumFields must be positive");
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean escaped = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (escaped) {
                if (c == 'n') current.append('\n');
                else if (c == 'r') current.append('\r');
                else if (c == 't') current.append('\t');
                else current.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '\t') {
                out.add(current.toString());
                // The check comes only after a field is added, so a line with no more fields than
                // the limit still reaches the final add below and keeps its last field.
                if (out.size() == maximumFields) return out;
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (escaped) current.append('\\');
        out.add(current.toString());
        return out;
    }

    private static void appendEscaped(StringBuilder out, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') out.append("\\\\");
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else if (c == '\t') out.append("\\t");
            else out.append(c);
        }
    }
}

/*
 * Checks user search strings and shapes matching log text for display. normalizeQuery strips the
 * query and lower-cases it with Locale.ROOT, and matchesNormalized folds each candidate the same
 * way, so the match is a case-insensitive substring test. Result bodies are capped at 8192 code
 * points, and labels are folded onto one line and capped at 360. All limits count code points
 * rather than chars, and every cut is made through offsetByCodePoints, so a surrogate pair is
 * never split.
 */
package vip.thatiam.mml;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Character-string search policy for journal logs.
 */
public final class LogSearchPolicy {
    /** Maximum visible Unicode code points in a search argument. */
    public static final int MAX_QUERY_CODE_POINTS = 256;

    /** Maximum UTF-8 bytes retained after normalization. */
    public static final int MAX_QUERY_UTF8_BYTES = 1024;

    /** Maximum number of search results. */
    public static final int MAX_RESULTS = 250;

    /** Maximum visible Unicode code points for a result body. */
    public static final int MAX_RESULT_TEXT_CODE_POINTS = 8192;
    /** Maximum visible Unicode code points for a result label. */
    public static final int MAX_RESULT_LABEL_CODE_POINTS = 360;

    private LogSearchPolicy() {}

    /** Normalizes and validates a user-entered query. */
    public static String normalizeQuery(String query) {
        // A null query and a blank query both end up as an empty string and are rejected with the
        // same message.
        String trimmed = query == null ? "" : query.strip();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Enter a character string to search for.");
        }
        if (trimmed.codePointCount(0, trimmed.length()) > MAX_QUERY_CODE_POINTS
                || trimmed.getBytes(StandardCharsets.UTF_8).length > MAX_QUERY_UTF8_BYTES) {
            throw new IllegalArgumentException(
                    "The search string exceeds the supported 256-character limit.");
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }

    /** @return whether any candidate contains an already-normalized query */
    public static boolean matchesNormalized(String normalizedQuery, String... candidates) {
        if (normalizedQuery == null || normalizedQuery.isEmpty() || candidates == null) return false;
        for (String candidate : candidates) {
            if (candidate != null && candidate.toLowerCase(Locale.ROOT)
                    .contains(normalizedQuery)) return true;
        }
        return false;
    }

    /**
     * Returns the text unchanged when short enough, otherwise a bounded excerpt
     * around the first match, or the bounded start of the text.
     */
    public static String resultTextForMatch(String normalizedQuery, String text) {
        String value = text == null ? "" : text;
        int length = value.codePointCount(0, value.length());
        if (length <= MAX_RESULT_TEXT_CODE_POINTS) return value;
        String folded = value.toLowerCase(Locale.ROOT);
        // When folding changes the length, char indices found in folded no longer line up with
        // value, so the search is skipped and the method falls back to the start of the text.
        int match = normalizedQuery == null || normalizedQuery.isEmpty()
                || folded.length() != value.length()
                ? -1
                : folded.indexOf(normalizedQuery);
        if (match < 0 || match > value.length()) return boundedResultText(value);
        // indexOf gives a char index, which is converted to a code point position so that the
        // window arithmetic below is done in code points.
        int matchStart = value.codePointCount(0, match);
        int queryLength = Math.max(1, normalizedQuery.codePointCount(0, normalizedQuery.length()));
        // Room for the excerpt with an ellipsis on both sides.
        int capacity = Math.max(1, MAX_RESULT_TEXT_CODE_POINTS - 6);
        // The window places a third of the spare room before the match. With a 4-code-point query,
        // leading is (8186 - 4) / 3 = 2727. For a match at code point 10000 in a text of 20000,
        // the window runs from 7273 to 15459, and the output is "...", then 8186 code points, then
        // "...", 8192 in all.
        int leading = Math.max(0, (capacity - queryLength) / 3);
        int start = Math.max(0, matchStart - leading);
        int end = Math.min(length, start + capacity);
        // Near the end of the text the window is moved back to stay full. For a text of 9000 with
        // a match at 8900, start is first 6173 and end 9000; because that span is short of 8186,
        // start becomes 814, and no trailing ellipsis is added.
        if (end - start < capacity && start > 0) start = Math.max(0, end - capacity);
        int startOffset = value.offsetByCodePoints(0, start);
        int endOffset = value.offsetByCodePoints(0, end);
        return (start > 0 ? "..." : "") + value.substring(startOffset, endOffset)
                + (end < length ? "..." : "");
    }

    public static String boundedResultText(String text) {
        String value = text == null ? "" : text;
        if (value.codePointCount(0, value.length()) <= MAX_RESULT_TEXT_CODE_POINTS) return value;
        // The first 8189 code points plus the three-character ellipsis make exactly 8192.
        int capacity = Math.max(0, MAX_RESULT_TEXT_CODE_POINTS - 3);
        return value.substring(0, value.offsetByCodePoints(0, capacity)) + "...";
    }

    /** Prepares result label text as one compact presentation line. */
    public static String resultLabelText(String text) {
        String sanitized = oneLogicalLine(text);
        int length = sanitized.codePointCount(0, sanitized.length());
        if (length <= MAX_RESULT_LABEL_CODE_POINTS) return sanitized;
        // The first 357 code points plus "..." make exactly 360. The length is measured after
        // whitespace is collapsed, so the folding never counts against the limit.
        int capacity = Math.max(0, MAX_RESULT_LABEL_CODE_POINTS - 3);
        return sanitized.substring(0, sanitized.offsetByCodePoints(0, capacity)) + "...";
    }

    /**
     * Collapses every run of whitespace or space characters into a single space
     * and drops leading and trailing ones.
     */
    static String oneLogicalLine(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder out = new StringBuilder(text.length());
        boolean pendingSpace = false;
        for (int i = 0; i < text.length();) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
                // pendingSpace is set only once something has been written, so leading whitespace
                // is dropped; a space is written only before a later non-space, so trailing
                // whitespace is dropped too. For example, "  a \n\t b  " becomes "a b".
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) {
                out.append(' ');
                pendingSpace = false;
            }
            out.appendCodePoint(codePoint);
        }
        return out.toString();
    }

}

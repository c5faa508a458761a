/*
 * Limits user journal text in code points and in UTF-8 bytes. validationError returns the first
 * limit broken as a message, and requireWithinLimit turns that message into an IOException.
 */
package vip.thatiam.mml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Size limits for user-submitted journal text. Save paths enforce the same
 * limit so no caller can bypass the UI bound.
 */
public final class JournalTextPolicy {
    /** User-meaningful and bounded independently of Java's UTF-16 encoding. */
    public static final int MAX_CODE_POINTS = 32 * 1024;

    /**
     * A code point takes one or two UTF-16 units, so input capped at this many units can never
     * exceed MAX_CODE_POINTS.
     */
    public static final int MAX_INPUT_UTF16_UNITS = MAX_CODE_POINTS;

    /**
     * 32 Ki code points at up to four UTF-8 bytes each comes to exactly this many bytes.
     */
    public static final int MAX_UTF8_BYTES = 128 * 1024;
    public static final int MAX_DAY_DRAFTS = 16;

    private JournalTextPolicy() { }

    /** Returns the first human-facing rule the input violates, or null when it fits. */
    public static String validationError(String text) {
        // Null is treated as empty text and passes.
        String value = text == null ? "" : text;
        // The code point check runs first, so text over both limits reports the character limit.
        if (value.codePointCount(0, value.length()) > MAX_CODE_POINTS) {
            return "Text is limited to " + MAX_CODE_POINTS + " characters.";
        }
        int bytes = value.getBytes(StandardCharsets.UTF_8).length;
        if (bytes > MAX_UTF8_BYTES) {
            return "Text is limited to " + MAX_UTF8_BYTES + " UTF-8 bytes.";
        }
        return null;
    }

    public static void requireWithinLimit(String text) throws IOException {
        String violation = validationError(text);
        if (violation != null) throw new IOException(violation);
    }
}

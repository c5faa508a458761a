/*
 * Works out how a shortcut token is inserted into Comment text without touching any editor. plan
 * clamps and orders the selection, and moves its ends so no surrogate pair is split. It then adds
 * a space on each side where the neighbouring code point is not whitespace, splices the token in,
 * and checks the result's length and JournalTextPolicy. The returned Plan carries the range to
 * replace, the replacement string, the full result and the caret position after the insertion.
 */
package vip.thatiam.mml;

/**
 * Pure insertion policy behind the Comment editor's shortcut buttons.
 *
 * Offsets are expressed in UTF-16 code units, matching {@code EditText} and
 * {@link CharSequence#length()}. The planner never accepts a token that the
 * resulting text policy would reject.
 */
public final class ShortcutInsertion {
    public static final class Plan {
        private final int start;
        private final int end;
        private final String replacement;
        private final String result;

        private Plan(int start, int end, String replacement, String result) {
            this.start = start;
            this.end = end;
            this.replacement = replacement;
            this.result = result;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getReplacement() {
            return replacement;
        }

        public String getResultText() {
            return result;
        }

        /**
         * The caret lands after the trailing space, if any: a start of 4 with replacement " X "
         * gives 7.
         */
        public int getCursor() {
            return start + replacement.length();
        }
    }

    private ShortcutInsertion() {
    }

    public static Plan plan(String current, int selectionStart, int selectionEnd,
            String shortcut) {
        if (current == null) throw new NullPointerException();
        String token = CommentText.appShortcutToken(shortcut);
        // A negative start means append at the end; a start past the end is clamped to the length.
        int start = selectionStart < 0 ? current.length()
                : Math.min(selectionStart, current.length());
        // A negative end collapses the selection to a caret at start.
        int end = selectionEnd < 0 ? start : Math.min(selectionEnd, current.length());
        // A reversed selection is put in order: (7, 3) becomes 3..7.
        int requestedStart = Math.min(start, end);
        int requestedEnd = Math.max(start, end);
        int safeStart = requestedStart;
        int safeEnd = requestedEnd;
        boolean selected = requestedStart != requestedEnd;
        // A selection is widened outward so that a pair at either edge is replaced whole; a bare
        // caret between two surrogates moves forward past the pair.
        if (selected) {
            safeStart = boundaryBefore(current, safeStart);
            safeEnd = boundaryAfter(current, safeEnd);
        } else {
            safeStart = boundaryAfter(current, safeStart);
            safeEnd = safeStart;
        }
        StringBuilder replacement = new StringBuilder();
        // codePointBefore reads a whole pair, so the check is against the full character. Example:
        // "ab|cd" with token X gives "ab X cd", while "ab |cd" gives "ab X cd" with no extra space
        // before X.
        if (safeStart > 0 && !Character.isWhitespace(
                current.codePointBefore(safeStart))) {
            replacement.append(' ');
        }
        replacement.append(token);
        if (safeEnd < current.length() && !Character.isWhitespace(
                current.codePointAt(safeEnd))) {
            replacement.append(' ');
        }
        String result = current.substring(0, safeStart)
                + replacement + current.substring(safeEnd);
        // The same 32768-unit limit that SharedTextPolicy uses; the whole result is checked, not
        // only the added part.
        if (result.length() > 32768) {
            throw new IllegalArgumentException(
                    "Not enough room for this shortcut. Shorten the Comment first.");
        }
        String problem = JournalTextPolicy.validationError(result);
        if (problem != null) throw new IllegalArgumentException(problem);
        return new Plan(safeStart, safeEnd, replacement.toString(), result);
    }

    /**
     * An offset between a high and a low surrogate moves back one, so the range starts before the
     * high surrogate.
     */
    private static int boundaryBefore(String text, int offset) {
        return splitsSurrogate(text, offset) ? offset - 1 : offset;
    }

    private static int boundaryAfter(String text, int offset) {
        return splitsSurrogate(text, offset) ? offset + 1 : offset;
    }

    /**
     * Offsets 0 and length can never split a pair, and neither can an offset next to a lone
     * surrogate.
     */
    private static boolean splitsSurrogate(String text, int offset) {
        return offset > 0
                && offset < text.length()
                && Character.isHighSurrogate(text.charAt(offset - 1))
                && Character.isLowSurrogate(text.charAt(offset));
    }
}

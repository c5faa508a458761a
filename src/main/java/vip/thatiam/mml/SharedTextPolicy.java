package vip.thatiam.mml;

/** Neutral, UI-independent validation and composition rules for shared text. */
public final class SharedTextPolicy {
    private SharedTextPolicy() {
    }

    public static String plainText(CharSequence text) {
        if (text == null) return "";
        if (text.length() > 32768) {
            throw new IllegalArgumentException(
                    "Shared text is too long. Share a smaller selection.");
        }
        String value = text.toString().replace("\r\n", "\n").replace('\r', '\n');
        requireValid(value);
        return value;
    }

    public static void requireValid(String text) {
        if (text == null || text.length() > 32768) {
            throw new IllegalArgumentException(
                    "Text exceeds the Comment editor's 32768-unit limit.");
        }
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if (value == '\u0000') {
                throw new IllegalArgumentException("Shared text contains a null character.");
            }
            if (Character.isHighSurrogate(value)) {
                index++;
                if (index >= text.length() || !Character.isLowSurrogate(text.charAt(index))) {
                    throw new IllegalArgumentException(
                            "Shared text has an invalid Unicode character.");
                }
            } else if (Character.isLowSurrogate(value)) {
                throw new IllegalArgumentException(
                        "Shared text has an invalid Unicode character.");
            }
        }
        String journalProblem = JournalTextPolicy.validationError(text);
        if (journalProblem != null) throw new IllegalArgumentException(journalProblem);
    }

    public static void requireContent(String text) {
        requireValid(text);
        if (text.strip().isEmpty()) {
            throw new IllegalArgumentException(
                    "No text was shared. Select some text or a link.");
        }
    }

    public static String withSubject(CharSequence text, CharSequence subject) {
        String shared = plainText(text);
        requireContent(shared);
        String title = plainText(subject).strip();
        if (title.isEmpty() || shared.equals(title) || shared.startsWith(title + "\n")) {
            return shared;
        }
        return append(title, shared);
    }

    /** Appends pending text after the existing Draft, separated by a blank line. */
    public static String append(String existing, String pending) {
        requireContent(pending);
        String current = existing == null ? "" : existing;
        requireValid(current);
        String separator = current.isEmpty() ? "" : "\n\n";
        if ((long) current.length() + separator.length() + pending.length()
                > 32768L) {
            throw new IllegalArgumentException(
                    "The combined Comment is too long. Existing text and shared text were kept separately.");
        }
        String result = current + separator + pending;
        requireValid(result);
        return result;
    }
}

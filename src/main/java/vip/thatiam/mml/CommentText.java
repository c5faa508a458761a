/*
 * Text rules for stored comments. hasPayload tells a comment worth keeping from a blank one, and
 * forDisplay gives the text a reader sees: empty for null, otherwise the stored text as it is.
 */
package vip.thatiam.mml;

final class CommentText {
    private CommentText() { }

    /** False for null or blank text, so a blank save removes the date's comment. */
    static boolean hasPayload(String text) {
        return text != null && !text.isBlank();
    }

    static String forDisplay(String text) {
        return text == null ? "" : text;
    }
}

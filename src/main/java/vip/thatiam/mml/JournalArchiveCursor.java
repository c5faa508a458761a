/*
 * Immutable position in a journal archive: a section plus a non-negative offset, starting at
 * EVENTS offset 0 via first(). Value equality on both fields lets cursors be compared and used as
 * map keys.
 */
package vip.thatiam.mml;

import java.util.Objects;

public final class JournalArchiveCursor {
    public enum Section { EVENTS, LEGACY_NOTES }

    private final Section section;
    private final long offset;

    public JournalArchiveCursor(Section section, long offset) {
        // A null section throws NullPointerException; a negative offset throws
        // IllegalArgumentException.
        this.section = Objects.requireNonNull(section);
        if (offset < 0) {
            throw new IllegalArgumentException("Archive cursor offset cannot be negative.");
        }
        this.offset = offset;
    }

    public static JournalArchiveCursor first() {
        return new JournalArchiveCursor(Section.EVENTS, 0);
    }

    public Section getSection() { return section; }
    public long getOffset() { return offset; }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof JournalArchiveCursor)) {
            return false;
        }
        JournalArchiveCursor cursor = (JournalArchiveCursor) other;
        return section == cursor.section && offset == cursor.offset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(section, offset);
    }
}

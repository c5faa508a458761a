/*
 * Immutable result of reading one archive page: session metadata, the cursor it was read from,
 * cursors for the neighbouring pages, the events and legacy notes found, and counts of rows
 * skipped as oversized or malformed. The two lists are copied into unmodifiable lists when the
 * page is built, so later changes to the caller's lists do not reach the page. All other values
 * are stored as given, without checks.
 */
package vip.thatiam.mml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JournalArchivePage {
    private final JournalSession metadata;
    private final JournalArchiveCursor cursor;
    private final JournalArchiveCursor previousCursor;
    private final JournalArchiveCursor nextCursor;
    private final List<JournalEvent> events;
    private final List<JournalNote> legacyNotes;
    /**
     * Counts of rows left out of this page rather than returned, kept separately for oversized and
     * malformed rows.
     */
    private final int oversizedRowsSkipped;
    private final int malformedRowsSkipped;

    public JournalArchivePage(JournalSession metadata, JournalArchiveCursor cursor,
                              JournalArchiveCursor previousCursor, JournalArchiveCursor nextCursor,
                              List<JournalEvent> events, List<JournalNote> legacyNotes,
                              int oversizedRowsSkipped, int malformedRowsSkipped) {
        this.metadata = metadata;
        this.cursor = cursor;
        this.previousCursor = previousCursor;
        this.nextCursor = nextCursor;
        // Copying with new ArrayList throws NullPointerException when either list is null.
        this.events = Collections.unmodifiableList(new ArrayList<>(events));
        this.legacyNotes = Collections.unmodifiableList(new ArrayList<>(legacyNotes));
        this.oversizedRowsSkipped = oversizedRowsSkipped;
        this.malformedRowsSkipped = malformedRowsSkipped;
    }

    public JournalSession getMetadata() { return metadata; }
    public JournalArchiveCursor getCursor() { return cursor; }
    public JournalArchiveCursor getPreviousCursor() { return previousCursor; }
    public JournalArchiveCursor getNextCursor() { return nextCursor; }
    public List<JournalEvent> getEvents() { return events; }
    public List<JournalNote> getLegacyNotes() { return legacyNotes; }
    public int getOversizedRowsSkipped() { return oversizedRowsSkipped; }
    public int getMalformedRowsSkipped() { return malformedRowsSkipped; }
}

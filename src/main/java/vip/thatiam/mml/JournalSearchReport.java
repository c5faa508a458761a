/*
 * Immutable summary of a search: the retained results plus counters for matches, scanned rows, and
 * rows or files skipped. totalMatches may exceed the size of the retained list, which isTruncated
 * reports.
 */
package vip.thatiam.mml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JournalSearchReport {
    private final List<JournalSearchResult> results;
    private final long totalMatches;
    private final long scannedRows;
    private final int malformedRowsSkipped;
    private final int oversizedRowsSkipped;
    private final int unreadableFilesSkipped;

    public JournalSearchReport(List<JournalSearchResult> results, long totalMatches,
                               long scannedRows, int malformedRowsSkipped,
                               int oversizedRowsSkipped, int unreadableFilesSkipped) {
        // The list is copied before wrapping, so later changes to the caller's list do not show
        // here; a null list throws.
        this.results = Collections.unmodifiableList(new ArrayList<>(results));
        // Negative counts are clamped to zero, so every getter returns zero or more.
        this.totalMatches = Math.max(0L, totalMatches);
        this.scannedRows = Math.max(0L, scannedRows);
        this.malformedRowsSkipped = Math.max(0, malformedRowsSkipped);
        this.oversizedRowsSkipped = Math.max(0, oversizedRowsSkipped);
        this.unreadableFilesSkipped = Math.max(0, unreadableFilesSkipped);
    }

    public List<JournalSearchResult> getResults() { return results; }
    public long getTotalMatches() { return totalMatches; }
    public long getScannedRows() { return scannedRows; }
    public int getMalformedRowsSkipped() { return malformedRowsSkipped; }
    public int getOversizedRowsSkipped() { return oversizedRowsSkipped; }
    public int getUnreadableFilesSkipped() { return unreadableFilesSkipped; }
    /**
     * For example, 120 matches with 50 retained results counts as truncated; equal counts do not.
     */
    public boolean isTruncated() { return totalMatches > results.size(); }
}

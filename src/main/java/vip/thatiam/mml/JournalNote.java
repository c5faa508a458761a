/*
 * Immutable holder of one note: partition id, local date text, creation instant with its zone id,
 * and the note text. Values are stored as given without validation, so any of the strings may be
 * null.
 */
package vip.thatiam.mml;

public final class JournalNote {
    private final String partitionId;
    private final String localDate;
    private final long createdEpochMillis;
    private final String zoneId;
    private final String text;

    public JournalNote(String partitionId, String localDate, long createdEpochMillis,
                       String zoneId, String text) {
        this.partitionId = partitionId;
        this.localDate = localDate;
        this.createdEpochMillis = createdEpochMillis;
        this.zoneId = zoneId;
        this.text = text;
    }

    public String getPartitionId() { return partitionId; }
    public String getLocalDate() { return localDate; }
    public long getCreatedEpochMillis() { return createdEpochMillis; }
    public String getZoneId() { return zoneId; }
    public String getText() { return text; }
}

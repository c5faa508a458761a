/*
 * Immutable record of a comment's text, the local date and zone id it targets, and the instant it
 * was created, in epoch milliseconds, with the zone id it was created in. Values are stored as
 * given, with no validation or null checks. No equals or hashCode is defined, so instances compare
 * by identity.
 */
package vip.thatiam.mml;

public final class CalendarComment {
    private final String targetLocalDate;
    private final String targetZoneId;
    private final long createdEpochMillis;
    private final String createdZoneId;
    private final String text;

    public CalendarComment(String targetLocalDate, String targetZoneId, long createdEpochMillis,
                           String createdZoneId, String text) {
        this.targetLocalDate = targetLocalDate;
        this.targetZoneId = targetZoneId;
        this.createdEpochMillis = createdEpochMillis;
        this.createdZoneId = createdZoneId;
        this.text = text;
    }

    public String getTargetLocalDate() { return targetLocalDate; }
    public String getTargetZoneId() { return targetZoneId; }
    public long getCreatedEpochMillis() { return createdEpochMillis; }
    public String getCreatedZoneId() { return createdZoneId; }
    public String getText() { return text; }
}

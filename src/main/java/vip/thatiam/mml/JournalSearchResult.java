/*
 * Immutable single search hit. The constructor replaces missing values with defaults, so the zone,
 * category, session id and target date getters never return null.
 */
package vip.thatiam.mml;

public final class JournalSearchResult {
    private final long epochMillis;
    private final String zoneId;
    private final String category;
    private final String sessionId;
    private final String targetLocalDate;
    private final String text;

    public JournalSearchResult(long epochMillis, String zoneId, String category,
                               String sessionId, String targetLocalDate, String text) {
        this.epochMillis = epochMillis;
        // Null or blank zone ids become "UTC". A null category becomes "Log record", while an
        // empty category is kept as given.
        this.zoneId = zoneId == null || zoneId.isBlank() ? "UTC" : zoneId;
        this.category = category == null ? "Log record" : category;
        this.sessionId = sessionId == null ? "" : sessionId;
        this.targetLocalDate = targetLocalDate == null ? "" : targetLocalDate;
        // The stored text is whatever LogSearchPolicy.boundedResultText returns for the input.
        this.text = LogSearchPolicy.boundedResultText(text);
    }

    public long getEpochMillis() { return epochMillis; }
    public String getZoneId() { return zoneId; }
    public String getCategory() { return category; }
    public String getSessionId() { return sessionId; }
    public String getTargetLocalDate() { return targetLocalDate; }
    public String getText() { return text; }
}

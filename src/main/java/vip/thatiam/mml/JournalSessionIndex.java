/*
 * Lighter session record without events, carrying the id, start instant, status and a list of date
 * observations. Each observation is an instant with its zone id and a flag saying whether a user
 * comment exists. The list is copied into an unmodifiable one, and nothing is validated.
 */
package vip.thatiam.mml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Metadata-only session record with the dates on which the session was observed.
 */
public final class JournalSessionIndex {
    /**
     * Immutable pair of an instant and its zone id, plus a flag saying whether a user comment is
     * attached.
     */
    public static final class DateObservation {
        private final long epochMillis;
        private final String zoneId;
        private final boolean userComment;

        public DateObservation(long epochMillis, String zoneId) {
            // An observation made without the flag counts as having no user comment.
            this(epochMillis, zoneId, false);
        }

        public DateObservation(long epochMillis, String zoneId,
                               boolean userComment) {
            this.epochMillis = epochMillis;
            this.zoneId = zoneId;
            this.userComment = userComment;
        }

        public boolean hasUserComment() { return userComment; }
        public long getEpochMillis() { return epochMillis; }
        public String getZoneId() { return zoneId; }
    }

    private final String id;
    private final long startedEpochMillis;
    private final SessionStatus status;
    private final List<DateObservation> dateObservations;

    public JournalSessionIndex(String id, long startedEpochMillis,
                               SessionStatus status,
                               List<DateObservation> dateObservations) {
        this.id = id;
        this.startedEpochMillis = startedEpochMillis;
        this.status = status;
        // Copied so that later edits to the caller's list do not change this index; a null list
        // throws.
        this.dateObservations = Collections.unmodifiableList(
                new ArrayList<>(dateObservations));
    }

    public String getId() { return id; }
    public long getStartedEpochMillis() { return startedEpochMillis; }
    public SessionStatus getStatus() { return status; }
    public List<DateObservation> getDateObservations() { return dateObservations; }
}

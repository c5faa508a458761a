/*
 * Changes the hide-calendar-tip setting and records the change as a marker event in the open
 * Session's journal. The steps run in this order: check that the Session is writable, save the
 * setting, check again that the same journal is still current, then append the event. Only the
 * first check throws. Later save or append failures are returned inside Result, with the save
 * failure suppressed into the append failure.
 */
package vip.thatiam.mml;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Saves the local preference before adding a marker to the current Session journal. */
final class SessionTipPreference {
    static final String PREFERENCE_KEY = "hide-calendar-navigation-tip";
    static final String LABEL = "Dont show the tip again";

    interface Settings {
        boolean isHidden();

        /**
         * Returns true only when the save is confirmed; false makes change treat the save as
         * unconfirmed.
         */
        boolean saveHidden(boolean hidden);
    }

    /**
     * hidden is the requested value, which is not always the stored one. When the save was
     * unconfirmed, error can be set even though eventRecorded is true.
     */
    static final class Result {
        final boolean hidden;
        final boolean preferenceSaved;
        final boolean eventRecorded;
        final IOException error;

        Result(boolean hidden, boolean preferenceSaved, boolean eventRecorded, IOException error) {
            this.hidden = hidden;
            this.preferenceSaved = preferenceSaved;
            this.eventRecorded = eventRecorded;
            this.error = error;
        }
    }

    private SessionTipPreference() {
    }

    /** A null request toggles the setting from its saved value. */
    static Result change(Settings settings, JournalStore store, String sessionId,
            Boolean hidden, long timestampEpochMillis, String zoneId) throws IOException {
        // This overload treats the Session as always current, so only the store checks can block
        // the change.
        return change(settings, store, sessionId, hidden, timestampEpochMillis, zoneId,
                () -> true);
    }

    static Result change(Settings settings, JournalStore store, String sessionId,
            Boolean hidden, long timestampEpochMillis, String zoneId, BooleanSupplier current)
            throws IOException {
        // This runs before anything is saved, so a throw here leaves both the setting and the
        // journal unchanged.
        if (!current.getAsBoolean() || store == null || sessionId == null
                || !store.isSessionOpen(sessionId)) {
            throw new IOException("Current Session is not writable; the tip setting was not changed.");
        }
        // A null request inverts the stored value: if the tip is currently hidden, the request
        // becomes "show".
        boolean requested = hidden == null ? !settings.isHidden() : hidden;
        boolean saved = false;
        IOException failure = null;
        try {
            saved = settings.saveHidden(requested);
            if (!saved) {
                failure = new IOException("Could not confirm saving the calendar tip setting.");
            }
        } catch (RuntimeException e) {
            failure = new IOException("Could not save the calendar tip setting.", e);
        }

        // Example: a confirmed save of true gives "Dont show the tip again: ON"; an unconfirmed
        // false gives "Dont show the tip again: save unconfirmed (requested OFF)".
        String detail = saved
                ? LABEL + ": " + (requested ? "ON" : "OFF")
                : LABEL + ": save unconfirmed (requested "
                + (requested ? "ON" : "OFF") + ")";
        try {
            // Saving may take time, so the current journal is checked again; this throw is caught
            // below and returned in Result.
            if (!current.getAsBoolean()) {
                throw new IOException("The active journal changed while saving the tip setting.");
            }
            store.appendEventToOpenSession(sessionId, new JournalEvent(timestampEpochMillis, zoneId,
                    SessionIntroduction.TIP_SETTING_TYPE, detail));
            // eventRecorded is true here even when failure carries an unconfirmed save.
            return new Result(requested, saved, true, failure);
        } catch (IOException | RuntimeException evidenceFailure) {
            IOException error = new IOException(saved
                    ? "The tip setting was saved, but its log entry could not be confirmed."
                    : "The tip setting and its log entry could not be confirmed.",
                    evidenceFailure);
            // The save failure is kept as a suppressed exception, so both causes reach the caller.
            if (failure != null) error.addSuppressed(failure);
            return new Result(requested, saved, false, error);
        }
    }
}

/*
 * Decides when a reminder event may be written to the open journal session and writes at most one.
 * accepts folds the current UI state into a single yes or no. append turns a pending count of 0 or
 * 1 into at most one stored event, checking the preference supplier and then the session-content
 * supplier before the store is called. alwaysVisible matches the reminder event type and the
 * preference-change type defined here.
 */
package vip.thatiam.mml;

import java.io.IOException;
import java.util.function.BooleanSupplier;

final class HomeReminderPolicy {
    static final String PREFERENCE_KEY = "home-vegetarian-reminder-enabled";
    static final boolean DEFAULT_ENABLED = true;
    static final String EVENT_TYPE = "home_vegetarian_reminder";
    static final String SETTING_TYPE = "home_reminder_preference_changed";
    static final String LABEL = "Vegetarian reminder on Home (once per session)";

    private HomeReminderPolicy() { }

    static boolean alwaysVisible(String type) {
        return EVENT_TYPE.equals(type) || SETTING_TYPE.equals(type);
    }

    static int append(JournalStore store, String sessionId, int pending,
            BooleanSupplier preferenceAccepted, BooleanSupplier sessionHasContent,
            long createdAt, String zoneId) throws IOException {
        // Only 0 or 1 is valid, matching HomeReminderRequests.MAX_PENDING.
        if (pending < 0 || pending > HomeReminderRequests.MAX_PENDING) {
            throw new IllegalArgumentException("Invalid Home reminder batch");
        }
        // The preference supplier is not consulted when nothing is pending.
        if (pending == 0 || !preferenceAccepted.getAsBoolean()) {
            return 0;
        }
        // An empty session here is reported as a failure rather than skipped, so the caller learns
        // the journal changed underneath it.
        if (!sessionHasContent.getAsBoolean()) {
            throw new IOException("The journal changed before a Home reminder could be saved.");
        }
        // Returns 1 only when the store call returns true, otherwise 0.
        return store.appendHomeReminderOnceToOpenSession(sessionId, new JournalEvent(createdAt,
                zoneId, EVENT_TYPE, "Not vegetarian?  www.reminder-link.example will change your mind.")) ? 1 : 0;
    }

    static boolean accepts(boolean enabled, boolean sessionSelected, boolean linkPending,
            boolean editorOpen, boolean writerBusy) {
        return enabled && sessionSelected && !linkPending && !editorOpen && !writerBusy;
    }
}

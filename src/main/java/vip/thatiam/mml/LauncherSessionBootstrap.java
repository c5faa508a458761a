/*
 * Opens the launcher's journal session by reading the stored session id from an Identity, asking
 * the JournalStore to resume or start a session from it, and then writing the new session's id
 * back through activate. The two shorter overloads fill in callerOwnsBulletin as true and
 * ownerDisposition as an empty string, then delegate to the full version. The order is fixed: get
 * runs before the store call, and activate runs after it.
 */
package vip.thatiam.mml;

import java.io.IOException;

final class LauncherSessionBootstrap {
    /**
     * get returns the id that was last activated, and it may return null when there is none yet;
     * activate stores the id of the session that was just opened.
     */
    interface Identity {
        String get();
        void activate(String sessionId);
    }

    private LauncherSessionBootstrap() {
    }

    /**
     * Resumes the launcher session for the current identity and activates the
     * resulting journal session.
     */
    static JournalSessionWindow open(JournalStore store, Identity identity,
            long bootTimeMillis, long sessionStartMillis, String zoneId,
            LogVerbosity verbosity, int maximumSessions, int maximumLauncherSessions)
            throws IOException {
        return open(store, identity, bootTimeMillis, sessionStartMillis, zoneId,
                verbosity, maximumSessions, maximumLauncherSessions, true);
    }

    static JournalSessionWindow open(JournalStore store, Identity identity,
            long bootTimeMillis, long sessionStartMillis, String zoneId,
            LogVerbosity verbosity, int maximumSessions, int maximumLauncherSessions,
            boolean callerOwnsBulletin) throws IOException {
        return open(store, identity, bootTimeMillis, sessionStartMillis, zoneId,
                verbosity, maximumSessions, maximumLauncherSessions, callerOwnsBulletin, "");
    }

    static JournalSessionWindow open(JournalStore store, Identity identity,
            long bootTimeMillis, long sessionStartMillis, String zoneId,
            LogVerbosity verbosity, int maximumSessions, int maximumLauncherSessions,
            boolean callerOwnsBulletin, String ownerDisposition) throws IOException {
        String previous = identity.get();
        // ownerDisposition is forwarded only when no previous id exists; when an existing identity
        // is being resumed, an empty disposition is passed instead.
        JournalSessionWindow window = store.resumeLauncherSession(previous,
                bootTimeMillis, sessionStartMillis, zoneId, verbosity, callerOwnsBulletin,
                previous == null ? ownerDisposition : "",
                maximumSessions, maximumLauncherSessions);
        // activate is reached only if resumeLauncherSession returned without throwing, so a failed
        // resume leaves the identity's stored id unchanged.
        identity.activate(window.getSession().getId());
        return window;
    }
}

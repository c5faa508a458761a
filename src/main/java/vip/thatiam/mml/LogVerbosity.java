/*
 * Ranks logging detail from 0 to 3 and decides which event types are recorded at each rank.
 * includesEventType compares this constant's level with the minimum that requiredLevel gives the
 * type. comment, user_note, notification_captured and any type SessionIntroduction.alwaysVisible
 * accepts are recorded at every level, including NOTIFICATIONS_ONLY. Because every entry in the
 * switch requires at least level 1, NOTIFICATIONS_ONLY records only those types.
 */
package vip.thatiam.mml;

public enum LogVerbosity {
    NOTIFICATIONS_ONLY("notifications-only", "Notifications only", 0),
    IMPORTANT("important", "Important", 1),
    ACTIONS("actions", "Actions", 2),
    FULL("full", "Full", 3);

    public static final String PREFERENCE_KEY = "log-verbosity";
    public static final LogVerbosity DEFAULT = IMPORTANT;

    private static final String CAPTURED_NOTIFICATION_EVENT_TYPE = "notification_captured";

    private final String preferenceValue;
    private final String displayName;
    private final int level;

    LogVerbosity(String preferenceValue, String displayName, int level) {
        this.preferenceValue = preferenceValue;
        this.displayName = displayName;
        this.level = level;
    }

    public String getPreferenceValue() {
        return preferenceValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns true at every level; it does not depend on level.
     */
    public boolean includesNotifications() {
        return true;
    }

    public boolean includesEventType(String eventType) {
        // Null or blank types are refused before the always-visible checks are made.
        if (eventType == null || eventType.isBlank()) return false;
        if ("comment".equals(eventType) || "user_note".equals(eventType)
                || SessionIntroduction.alwaysVisible(eventType)) return true;
        if (CAPTURED_NOTIFICATION_EVENT_TYPE.equals(eventType)) return true;
        // For example, launch_requested needs ACTIONS (2), so IMPORTANT (1) leaves it out while
        // ACTIONS and FULL record it.
        int required = requiredLevel(eventType);
        return required >= 0 && level >= required;
    }

    /**
     * Null or unknown values give IMPORTANT. LauncherSessionRecord.decode relies on this, so an
     * unreadable level in a record becomes IMPORTANT rather than causing a failure.
     */
    public static LogVerbosity fromPreference(String value) {
        if (value != null) {
            for (LogVerbosity verbosity : values()) {
                if (verbosity.preferenceValue.equals(value)) return verbosity;
            }
        }
        return DEFAULT;
    }

    private static int requiredLevel(String type) {
        switch (type) {
            case "app_details_requested":
            case "notification_action_opened":
            case "calendar_comments_saved":
            case "launch_requested":
            case "future_event_opened":
            case "future_notification_opened":
                return ACTIONS.level;
            case "home_resumed":
            case "home_requested":
            case "session_opened":
            case "panel_opened":
            case "launcher_entry_requested":
            case "launcher_session_started":
                return FULL.level;
            case "launch_failed":
            case "journal_history_deleted":
            case "session_ended_cleanly":
            case "session_unclosed":
            case "later_launcher_startup_observed":
            case "prior_boot_boundary_inferred":
            case "shutdown_observed":
            case "session_boundary_observed":
            case "calendar_comments_cleared":
            case "calendar_comments_deleted":
            case "journal_history_cleared":
            case "system_brightness_changed":
            case "device_brightness_changed":
                return IMPORTANT.level;
            // Any type not listed needs FULL, so new event types are recorded only at the most
            // detailed level until they are listed here.
            default:
                return FULL.level;
        }
    }
}

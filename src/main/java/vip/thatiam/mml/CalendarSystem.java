/*
 * Lists the five calendars the app can show, each with the string stored in preferences and an
 * English display name. fromPreference maps a stored string back to its constant. Because it calls
 * equals on the constant's own value, a null or unknown input falls back to GREGORIAN instead of
 * failing.
 */
package vip.thatiam.mml;

/**
 * Application-wide presentation calendars.
 */
public enum CalendarSystem {
    GREGORIAN("gregorian", "Gregorian"),
    HEBREW("hebrew", "Hebrew"),
    ISLAMIC_CIVIL("islamic_civil", "Islamic civil"),
    ISLAMIC_UMM_AL_QURA("islamic_umm_al_qura", "Islamic Umm al-Qura"),
    CHINESE("chinese", "Chinese");

    private final String preferenceValue;
    private final String displayName;

    CalendarSystem(String preferenceValue, String displayName) {
        this.preferenceValue = preferenceValue;
        this.displayName = displayName;
    }

    public String getPreferenceValue() {
        return preferenceValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static CalendarSystem fromPreference(String value) {
        for (CalendarSystem system : values()) {
            if (system.preferenceValue.equals(value)) return system;
        }
        return GREGORIAN;
    }
}

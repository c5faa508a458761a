/*
 * Selects where logs are kept, stored under the key log-storage-mode by its preference value, and
 * carries a display name for the interface.
 */
package vip.thatiam.mml;

public enum LogStorageMode {
    WITH_APP("with-app", "APP-MANAGED LOGS"),
    USER_FILESPACE("user-filespace", "USER-MANAGED LOG DIRECTORY");

    public static final String PREFERENCE_KEY = "log-storage-mode";
    public static final LogStorageMode DEFAULT = WITH_APP;

    private final String preferenceValue;
    private final String displayName;

    LogStorageMode(String preferenceValue, String displayName) {
        this.preferenceValue = preferenceValue;
        this.displayName = displayName;
    }

    public String getPreferenceValue() { return preferenceValue; }
    public String getDisplayName() { return displayName; }

    /**
     * Both null and unrecognised values fall back to WITH_APP, since equals(null) is false for
     * every mode.
     */
    public static LogStorageMode fromPreference(String value) {
        for (LogStorageMode mode : values()) {
            if (mode.preferenceValue.equals(value)) return mode;
        }
        return DEFAULT;
    }
}

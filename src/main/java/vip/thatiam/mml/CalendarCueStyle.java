/*
 * Maps the stored string of the calendar cue preference to one of two styles. Each style carries
 * its stored value and a user-facing label. An unknown value falls back to TEXT.
 */
package vip.thatiam.mml;

/** The session's alternative reader-facing calendar affordances. */
enum CalendarCueStyle {
    TEXT("text", "Small text"),
    ICON("icon", "Calendar icon");

    static final String PREFERENCE_KEY = "session-calendar-cue";
    static final String TEXT_LABEL = "Tap for\ncalendar";
    static final CalendarCueStyle DEFAULT = TEXT;

    final String value;
    final String label;

    CalendarCueStyle(String value, String label) {
        this.value = value;
        this.label = label;
    }

    static CalendarCueStyle fromPreference(String preference) {
        for (CalendarCueStyle style : values()) {
            // Calling equals on the constant's value means a null preference is handled and yields
            // DEFAULT.
            if (style.value.equals(preference)) return style;
        }
        return DEFAULT;
    }
}

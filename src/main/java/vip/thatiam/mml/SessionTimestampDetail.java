/*
 * Four detail levels for the Current Session timestamp. Each level has a stored preference value,
 * a display label and a formatter that is built once from its pattern. fromPreference turns a
 * saved string back into a level, falling back to STANDARD, and format renders an
 * epoch-millisecond instant in a named zone.
 */
package vip.thatiam.mml;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Detail levels for the Current Session timestamp. */
public enum SessionTimestampDetail {
    COMPACT("compact", "Time only", "HH:mm"),
    STANDARD("standard", "Date and time", "uuuu-MM-dd HH:mm"),
    SECONDS("seconds", "Date, time and seconds", "uuuu-MM-dd HH:mm:ss"),
    /**
     * Adds the numeric offset, such as +02:00, followed by the region id in square brackets.
     */
    FULL("full", "Full (includes timezone)",
            "uuuu-MM-dd HH:mm:ss xxx '['VV']'");

    public static final String PREFERENCE_KEY = "session-timestamp-detail";
    // Header time text is shown at two-thirds of the normal size.
    public static final float HEADER_TIME_SCALE = 0.666_666_7f;
    public static final SessionTimestampDetail DEFAULT = STANDARD;

    private final String preferenceValue;
    private final String displayName;
    private final DateTimeFormatter formatter;

    SessionTimestampDetail(
            String preferenceValue, String displayName, String pattern) {
        this.preferenceValue = preferenceValue;
        this.displayName = displayName;
        // Locale.ROOT keeps the digits and field text the same whatever locale the device uses.
        this.formatter = DateTimeFormatter.ofPattern(pattern, Locale.ROOT);
    }

    public String getPreferenceValue() {
        return preferenceValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * A null or unparsable zone id falls back to UTC instead of throwing, so an id such as
     * "Not/AZone" is formatted as UTC time.
     */
    public String format(long epochMillis, String zoneId) {
        ZoneId zone;
        try {
            zone = zoneId == null ? ZoneOffset.UTC : ZoneId.of(zoneId);
        } catch (DateTimeException ignored) {
            zone = ZoneOffset.UTC;
        }
        return formatter.format(Instant.ofEpochMilli(epochMillis).atZone(zone));
    }

    /**
     * Unknown or null values return DEFAULT; equals is called on the stored value, so null does
     * not throw.
     */
    public static SessionTimestampDetail fromPreference(String value) {
        for (SessionTimestampDetail detail : values()) {
            if (detail.preferenceValue.equals(value)) return detail;
        }
        return DEFAULT;
    }
}

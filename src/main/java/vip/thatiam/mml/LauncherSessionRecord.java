/*
 * Holds one launcher session as an immutable value and converts it to and from a single journal
 * line. encode writes the header MMLC1, the state word pending or ready, and eight more fields
 * through LineCodec, adds previous as an eleventh field when it is present, and ends the line with
 * a newline. decode takes fields that are already split and returns null for any malformed input
 * instead of throwing. withId and ready return copies that differ in only one field.
 */
package vip.thatiam.mml;

import java.time.ZoneId;
import java.util.List;

/**
 * Small tab-separated record describing a launcher session, either pending or
 * ready.
 */
final class LauncherSessionRecord {
    final boolean pending;
    final String id;
    final long boot;
    final long started;
    final String zone;
    final LogVerbosity level;
    final boolean tip;
    final String token;
    final String reason;
    /**
     * Null means no eleventh field is written; decode turns a line without that field back into
     * null.
     */
    final String previous;

    LauncherSessionRecord(boolean pending, String id, long boot, long started,
            String zone, LogVerbosity level, boolean tip, String token,
            String reason) {
        this(pending, id, boot, started, zone, level, tip, token, reason, null);
    }

    LauncherSessionRecord(boolean pending, String id, long boot, long started,
            String zone, LogVerbosity level, boolean tip, String token,
            String reason, String previous) {
        this.previous = previous;
        this.pending = pending;
        this.id = id;
        this.boot = boot;
        this.started = started;
        this.zone = zone;
        this.level = level;
        this.tip = tip;
        this.token = token;
        this.reason = reason;
    }

    LauncherSessionRecord withId(String value) {
        return new LauncherSessionRecord(pending, value, boot, started, zone,
                level, tip, token, reason, previous);
    }

    /**
     * Clears only the pending flag; the id, the timestamps and previous all carry over into the
     * copy.
     */
    LauncherSessionRecord ready() {
        return new LauncherSessionRecord(false, id, boot, started, zone, level, tip,
                token, reason, previous);
    }

    /**
     * A ready record with no previous therefore encodes as "MMLC1", a tab, "ready", a tab, the id,
     * and so on, ten fields in all, followed by the newline.
     */
    String encode() {
        String record = LineCodec.encode("MMLC1", pending ? "pending" : "ready", id,
                Long.toString(boot), Long.toString(started), zone,
                level.getPreferenceValue(), Boolean.toString(tip), token, reason);
        return record + (previous == null ? "" : "\t" + previous) + "\n";
    }

    /**
     * Accepts only 10 or 11 fields. The id must be 1 to 128 characters from letters, digits, dot,
     * underscore and hyphen. The tip field must be exactly true or false, the token may be empty
     * or hold up to 128 characters and may include colons, the reason must be one of four fixed
     * words, and previous may be empty.
     */
    static LauncherSessionRecord decode(List<String> parts) {
        try {
            if ((parts.size() != 10 && parts.size() != 11)
                    || !"MMLC1".equals(parts.get(0))
                    || !("pending".equals(parts.get(1)) || "ready".equals(parts.get(1)))
                    || !parts.get(2).matches("[A-Za-z0-9._-]{1,128}")
                    || !("true".equals(parts.get(7)) || "false".equals(parts.get(7)))
                    || !parts.get(8).matches("[A-Za-z0-9:._-]{0,128}")
                    || !List.of("new", "resume", "reboot", "force_stop").contains(parts.get(9))
                    || (parts.size() == 11
                            && !parts.get(10).matches("[A-Za-z0-9._-]{0,128}"))) {
                return null;
            }
            // The result is discarded; the call is kept because an unknown or malformed zone id
            // throws here, and the catch below turns that into null.
            ZoneId.of(parts.get(5));
            // Long.parseLong throws on non-numeric timestamps, which also leads to null. An
            // unrecognised level is not rejected, though; fromPreference falls back to
            // LogVerbosity.DEFAULT.
            return new LauncherSessionRecord("pending".equals(parts.get(1)),
                    parts.get(2), Long.parseLong(parts.get(3)),
                    Long.parseLong(parts.get(4)), parts.get(5),
                    LogVerbosity.fromPreference(parts.get(6)),
                    Boolean.parseBoolean(parts.get(7)), parts.get(8), parts.get(9),
                    parts.size() == 11 ? parts.get(10) : null);
        } catch (RuntimeException exception) {
            return null;
        }
    }

}

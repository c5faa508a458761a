/*
 * Immutable journal entry whose constructor validates or trims every field. Factories stamp new
 * entries with a random uid, the system zone and the local day; with* methods rebuild through the
 * full constructor, so every copy is checked again. hash() yields the 64-character lowercase hex
 * form that notificationKeyHash accepts.
 */
package vip.thatiam.mml;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

/** A structured journal entry. */
public final class Entry {
    public static final int MAX_USER_ENTRY = 256 * 1024;
    /**
     * timeMs is when the event happened and capturedMs when the entry was built; factories set
     * capturedMs to the current time.
     */
    public final long rowId, timeMs, capturedMs, notifiedMs;
    public final String uid, day, zone, session, kind, source, type, title,
            body, stateKey, stateValue, notificationKeyHash;

    Entry(long rowId, String uid, long timeMs, long capturedMs, String day,
            String zone, String session, String kind, String source, String type,
            String title, String body, String stateKey, String stateValue) {
        // Shorter constructors default the notification hash to empty and notifiedMs to 0.
        this(rowId, uid, timeMs, capturedMs, day, zone, session, kind, source,
                type, title, body, stateKey, stateValue, "", 0L);
    }

    Entry(long rowId, String uid, long timeMs, long capturedMs, String day,
            String zone, String session, String kind, String source, String type,
            String title, String body, String stateKey, String stateValue,
            String notificationKeyHash) {
        this(rowId, uid, timeMs, capturedMs, day, zone, session, kind, source,
                type, title, body, stateKey, stateValue, notificationKeyHash, 0L);
    }

    Entry(long rowId, String uid, long timeMs, long capturedMs, String day,
            String zone, String session, String kind, String source, String type,
            String title, String body, String stateKey, String stateValue,
            String notificationKeyHash, long notifiedMs) {
        this.rowId = rowId;
        // require() turns null into an empty string and throws IllegalArgumentException when a
        // value exceeds its limit, while clip() shortens title and body instead of failing.
        this.uid = require(uid, 256);
        this.timeMs = timeMs;
        this.capturedMs = capturedMs;
        this.notifiedMs = Math.max(0L, notifiedMs);
        // LocalDate.parse throws DateTimeParseException for text that is not an ISO yyyy-MM-dd
        // date, so day is always a valid calendar day.
        this.day = LocalDate.parse(day).toString();
        this.zone = require(zone, 128);
        this.session = require(session, 256);
        this.kind = require(kind, 64);
        this.source = require(source, 512);
        this.type = require(type, 128);
        this.title = clip(title, 2_048);
        // USER bodies may reach MAX_USER_ENTRY characters; all other kinds are cut at 65,536.
        this.body = clip(body, "USER".equals(kind) ? MAX_USER_ENTRY : 65_536);
        this.stateKey = require(stateKey, 1_024);
        this.stateValue = require(stateValue, 256);
        String key = require(notificationKeyHash, 64);
        // An empty hash means none; otherwise it must be exactly 64 characters of 0-9 and a-f, the
        // shape hash() produces, so uppercase hex is rejected.
        if (!key.isEmpty()
                && (key.length() != 64
                || key.chars().anyMatch(value ->
                (value < '0' || value > '9') && (value < 'a' || value > 'f')))) {
            throw new IllegalArgumentException("Invalid notification identity hash.");
        }
        this.notificationKeyHash = key;
    }

    public static Entry event(String kind, String source, String type,
            String title, String body) {
        return at(System.currentTimeMillis(), kind, source, type, title, body);
    }

    public static Entry at(long timeMs, String kind, String source,
            String type, String title, String body) {
        ZoneId zone = ZoneId.systemDefault();
        // New entries get rowId 0, a random uid and empty session and state; the day is taken in
        // the system zone, so one instant can fall on different days in different zones.
        return new Entry(0L, UUID.randomUUID().toString(), timeMs,
                System.currentTimeMillis(),
                Instant.ofEpochMilli(timeMs).atZone(zone).toLocalDate().toString(),
                zone.getId(), "", kind, source, type, title, body, "", "");
    }

    public static Entry user(String body) {
        return event("USER", "You", "manual", "Log entry", body);
    }

    public static Entry sharedText(String body) {
        return event("USER", "Android share", "shared_text", "Shared text", body);
    }

    public static Entry appLaunch(String packageName, String label) {
        // A null or blank label falls back to the package name for the title.
        String name = label == null || label.trim().isEmpty()
                ? packageName : label.trim();
        return event("USER", packageName, "app_launch",
                "App launch: " + name, "");
    }

    public Entry withIdentity(String uid) {
        // with* methods keep rowId, times and content and only replace the named field.
        return copy(uid, day, session, stateKey, stateValue);
    }

    public Entry withDay(String day) {
        return copy(uid, day, session, stateKey, stateValue);
    }

    public Entry withSession(String session) {
        return copy(uid, day, session, stateKey, stateValue);
    }

    public Entry withState(String key, String value) {
        return copy(uid, day, session, key, value);
    }

    public Entry withNotificationKeyHash(String value) {
        return new Entry(rowId, uid, timeMs, capturedMs, day, zone, session,
                kind, source, type, title, body, stateKey, stateValue,
                value, notifiedMs);
    }

    public Entry withNotifiedMs(long value) {
        return new Entry(rowId, uid, timeMs, capturedMs, day, zone, session,
                kind, source, type, title, body, stateKey, stateValue,
                notificationKeyHash, value);
    }

    private Entry copy(String uid, String day, String session, String key, String value) {
        return new Entry(rowId, uid, timeMs, capturedMs, day, zone, session,
                kind, source, type, title, body, key, value, notificationKeyHash,
                notifiedMs);
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Encodes the SHA-256 digest of the UTF-8 bytes as lowercase hex, high nibble first: a byte
     * 0x3c becomes "3c". A null value throws NullPointerException.
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            char[] text = new char[digest.length * 2];
            for (int index = 0; index < digest.length; index++) {
                int unsigned = digest[index] & 0xff;
                text[index * 2] = HEX[unsigned >>> 4];
                text[index * 2 + 1] = HEX[unsigned & 0x0f];
            }
            return new String(text);
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private static String require(String value, int maximum) {
        if (value == null) value = "";
        if (value.length() > maximum) {
            throw new IllegalArgumentException("Journal metadata is too long.");
        }
        return value;
    }

    /**
     * A value over maximum is cut to maximum minus 36 characters and the shortening marker is
     * appended, keeping the result within maximum; the cut moves back one character rather than
     * split a surrogate pair.
     */
    public static String clip(String value, int maximum) {
        if (value == null) return "";
        if (value.length() <= maximum) return value;
        String marker = "\n[Text shortened at capture limit]";
        int end = maximum - 36;
        if (Character.isHighSurrogate(value.charAt(end - 1))) end--;
        return value.substring(0, end) + marker;
    }
}

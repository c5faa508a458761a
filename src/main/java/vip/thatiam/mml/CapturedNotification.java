/*
 * Holds one notification's identity, post time, zone, source and text after stripping control
 * characters and capping each field by code points. It rejects captures that lack an ID, zone or
 * package, or that have a negative time. Captures round-trip through encodeDetail and decodeDetail
 * as a nine-field LineCodec record. They render as a capped one-line summary or as a multi-line
 * detail view. sha256CaptureId derives a stable ID from source details for callers to pass into
 * create.
 */
package vip.thatiam.mml;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/** Immutable, bounded capture of one notification. */
public final class CapturedNotification {

  /**
   * First field of every encoded detail record; decodeDetail rejects records whose first field
   * differs, so changing it makes previously encoded details undecodable.
   */
  public static final String DETAIL_MARKER = "NC1";
  /**
   * Length of the ID produced by sha256CaptureId: 32 digest bytes at two hex digits each.
   */
  public static final int CAPTURE_ID_HEX_LENGTH = 64;
  /**
   * sanitize counts these caps in kept code points, not chars, so a supplementary character counts
   * once even though it occupies two chars.
   */
  public static final int MAX_CAPTURE_ID_CODE_POINTS = 512;
  public static final int MAX_SOURCE_PACKAGE_CODE_POINTS = 256;
  public static final int MAX_APP_LABEL_CODE_POINTS = 256;
  public static final int MAX_ZONE_ID_CODE_POINTS = 128;
  public static final int MAX_TITLE_CODE_POINTS = 1_024;
  public static final int MAX_BODY_CODE_POINTS = 8_192;
  public static final int MAX_SUB_TEXT_CODE_POINTS = 1_024;
  /**
   * Cap on the whole compactDisplay result, ellipsis included.
   */
  public static final int MAX_COMPACT_CODE_POINTS = 320;

  /**
   * Renders the post time with its offset, for example +02:00, followed by the zone ID in
   * brackets; Locale.ROOT keeps the layout independent of the device locale.
   */
  private static final DateTimeFormatter POSTED_TIME_FORMAT =
      DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss xxx '['VV']'", Locale.ROOT);

  /**
   * Every string field holds sanitize's output, so none is ever null; absent input becomes an
   * empty string.
   */
  private final String captureId;
  private final long postedEpochMillis;
  private final String capturedZoneId;
  private final String sourcePackage;
  private final String appLabel;
  private final String title;
  private final String body;
  private final String subText;

  /**
   * Sanitizes every field first and only then validates, so the checks see capped, control-free
   * values; an ID made only of control characters becomes empty and is rejected.
   */
  private CapturedNotification(
      String captureId,
      long postedEpochMillis,
      String capturedZoneId,
      String sourcePackage,
      CharSequence appLabel,
      CharSequence title,
      CharSequence body,
      CharSequence subText) {
    this.captureId = sanitize(captureId, MAX_CAPTURE_ID_CODE_POINTS);
    this.postedEpochMillis = postedEpochMillis;
    this.capturedZoneId = sanitize(capturedZoneId, MAX_ZONE_ID_CODE_POINTS);
    this.sourcePackage = sanitize(sourcePackage, MAX_SOURCE_PACKAGE_CODE_POINTS);
    this.appLabel = sanitize(appLabel, MAX_APP_LABEL_CODE_POINTS);
    this.title = sanitize(title, MAX_TITLE_CODE_POINTS);
    this.body = sanitize(body, MAX_BODY_CODE_POINTS);
    this.subText = sanitize(subText, MAX_SUB_TEXT_CODE_POINTS);
    validateIdentity();
  }

  /**
   * Throws IllegalArgumentException when validation fails; decodeDetail relies on this to turn
   * invalid records into null.
   */
  public static CapturedNotification create(
      String captureId,
      long postedEpochMillis,
      String capturedZoneId,
      String sourcePackage,
      CharSequence appLabel,
      CharSequence title,
      CharSequence body,
      CharSequence subText) {
    return new CapturedNotification(
        captureId, postedEpochMillis, capturedZoneId, sourcePackage, appLabel, title, body, subText);
  }

  /**
   * Derives the capture identity as the lowercase hex SHA-256 digest of the line-encoded source
   * details.
   */
  public static String sha256CaptureId(
      String sourcePackage,
      String sourceStableKey,
      long postedEpochMillis,
      String bootIdentity,
      String capturedZoneId,
      String entryHashBase64) {
    // The leading CID1 tag and the field order are part of the hashed input, so changing either
    // changes every derived ID.
    String encoded = LineCodec.encode(
        "CID1",
        sourcePackage,
        sourceStableKey,
        Long.toString(postedEpochMillis),
        bootIdentity,
        capturedZoneId,
        entryHashBase64);
    byte[] hash;
    try {
      hash = MessageDigest.getInstance("SHA-256")
          .digest(encoded.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException("SHA-256 is unavailable.", error);
    }
    StringBuilder identity = new StringBuilder(CAPTURE_ID_HEX_LENGTH);
    for (byte value : hash) {
      // The mask discards the sign extension of negative bytes; for example byte 0xA3 yields the
      // digits a and 3, and Character.forDigit always emits lowercase letters.
      identity.append(Character.forDigit((value >>> 4) & 0x0f, 16));
      identity.append(Character.forDigit(value & 0x0f, 16));
    }
    return identity.toString();
  }

  public String getCaptureId() {
    return captureId;
  }

  public long getPostedEpochMillis() {
    return postedEpochMillis;
  }

  public String getCapturedZoneId() {
    return capturedZoneId;
  }

  public String getSourcePackage() {
    return sourcePackage;
  }

  public String getAppLabel() {
    return appLabel;
  }

  public String getTitle() {
    return title;
  }

  public String getBody() {
    return body;
  }

  public String getSubText() {
    return subText;
  }

  /**
   * Field order here must match the indexes read by decodeDetail: marker, ID, posted millis, zone,
   * package, label, title, body, subtext.
   */
  public String encodeDetail() {
    return LineCodec.encode(
        DETAIL_MARKER,
        captureId,
        Long.toString(postedEpochMillis),
        capturedZoneId,
        sourcePackage,
        appLabel,
        title,
        body,
        subText);
  }

  public static CapturedNotification decodeDetail(String value) {
    if (value == null) {
      return null;
    }
    try {
      List<String> fields = LineCodec.decode(value);
      // Anything other than exactly nine fields led by the marker is treated as not a detail
      // record.
      if (fields.size() != 9 || !DETAIL_MARKER.equals(fields.get(0))) {
        return null;
      }
      // A non-numeric timestamp throws NumberFormatException and failed validation throws
      // IllegalArgumentException; the catch below maps both, and any RuntimeException from
      // LineCodec.decode, to null.
      long posted = Long.parseLong(fields.get(2));
      return create(
          fields.get(1),
          posted,
          fields.get(3),
          fields.get(4),
          fields.get(5),
          fields.get(6),
          fields.get(7),
          fields.get(8));
    } catch (RuntimeException error) {
      return null;
    }
  }

  /**
   * Returns a one-line summary of the source and its non-empty text fields, capped at
   * {@link #MAX_COMPACT_CODE_POINTS} code points.
   */
  public String compactDisplay() {
    String source = appLabel.isBlank() ? sourcePackage : appLabel;
    StringBuilder summary = new StringBuilder(source);
    appendCompactPart(summary, title);
    appendCompactPart(summary, body);
    appendCompactPart(summary, subText);
    // The joined text is collapsed to one line again, then capped. For example, label Mail, title
    // Hi and a two-line body give Mail - Hi - line1 line2. A 325-code-point summary keeps 317 code
    // points plus three dots.
    return truncate(oneLine(summary), MAX_COMPACT_CODE_POINTS, true);
  }

  public String fullDisplay() {
    StringBuilder detail = new StringBuilder();
    detail.append("Application: ").append(appLabel.isBlank() ? sourcePackage : appLabel)
        .append('\n');
    detail.append("Package: ").append(sourcePackage).append('\n');
    // See postedTime for the fallback when the time cannot be formatted.
    detail.append("Posted: ").append(postedTime()).append('\n');
    detail.append("Captured zone: ").append(capturedZoneId).append('\n');
    // Records whether any text field was shown, so a capture whose text fields are all blank still
    // gets an explicit no-text line.
    boolean hasPayload = false;
    if (!title.isBlank()) {
      detail.append("Title: ").append(title).append('\n');
      hasPayload = true;
    }
    if (!body.isBlank()) {
      detail.append("Body:\n").append(body).append('\n');
      hasPayload = true;
    }
    if (!subText.isBlank()) {
      detail.append("Subtext: ").append(subText).append('\n');
      hasPayload = true;
    }
    if (!hasPayload) {
      detail.append("Content: (no text)\n");
    }
    // Drops the newline appended after the last section.
    return detail.toString().stripTrailing();
  }

  /**
   * Checks the stored, sanitized values. A blank ID, a negative time, a blank or unparseable zone,
   * or a blank package throws IllegalArgumentException, and a ZoneId parse error is kept as the
   * cause.
   */
  private void validateIdentity() {
    if (captureId.isBlank()) {
      throw new IllegalArgumentException("Capture ID is required.");
    }
    if (postedEpochMillis < 0L) {
      throw new IllegalArgumentException("Posted timestamp cannot be negative.");
    }
    if (capturedZoneId.isBlank()) {
      throw new IllegalArgumentException("Captured timezone is required.");
    }
    try {
      ZoneId.of(capturedZoneId);
    } catch (DateTimeException error) {
      throw new IllegalArgumentException("Captured timezone is invalid.", error);
    }
    if (sourcePackage.isBlank()) {
      throw new IllegalArgumentException("Source package is required.");
    }
  }

  private String postedTime() {
    try {
      // If the time cannot be placed in or formatted for the zone, the raw milliseconds and zone
      // ID are shown instead of failing the whole detail view.
      ZonedDateTime posted = Instant.ofEpochMilli(postedEpochMillis).atZone(ZoneId.of(capturedZoneId));
      return POSTED_TIME_FORMAT.format(posted);
    } catch (DateTimeException error) {
      return postedEpochMillis + " ms [" + capturedZoneId + "]";
    }
  }

  private static void appendCompactPart(StringBuilder target, String value) {
    // Blank parts are skipped entirely, so no dangling separator appears.
    String part = oneLine(value);
    if (!part.isEmpty()) {
      target.append(" - ").append(part);
    }
  }

  private static String oneLine(CharSequence value) {
    StringBuilder out = new StringBuilder();
    boolean pendingSpace = false;
    for (int index = 0; index < value.length(); ) {
      int codePoint = Character.codePointAt(value, index);
      index += Character.charCount(codePoint);
      // isSpaceChar also catches space characters such as no-break space that isWhitespace
      // excludes. Leading runs are dropped because pendingSpace stays false until something is
      // output. Trailing runs are dropped because no later character emits the space.
      if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
        pendingSpace = out.length() > 0;
        continue;
      }
      if (pendingSpace) {
        out.append(' ');
        pendingSpace = false;
      }
      out.appendCodePoint(codePoint);
    }
    return out.toString();
  }

  /**
   * Walks by char index rather than codePointAt so that unpaired surrogates can be detected and
   * replaced.
   */
  static String sanitize(CharSequence raw, int maxCodePoints) {
    if (raw == null) {
      return "";
    }
    int length;
    try {
      // length and charAt of an arbitrary CharSequence may throw. A failure here yields an empty
      // string, and a failure inside the loop keeps what was built so far.
      length = raw.length();
    } catch (RuntimeException error) {
      return "";
    }
    StringBuilder sanitized = new StringBuilder(Math.min(length, maxCodePoints));
    int keptCodePoints = 0;
    // keptCodePoints counts the code points that were kept, so the loop stops once
    // maxCodePoints have been appended. For example, with limit 3 the input a, CR LF, b, BEL, c
    // gives a, newline, b.
    for (int index = 0; index < length && keptCodePoints < maxCodePoints; ) {
      try {
        int codePoint = raw.charAt(index);
        int nextIndex = index + 1;
        // A lone CR and a CR LF pair both become a single newline.
        if (codePoint == '\r') {
          if (nextIndex < length && raw.charAt(nextIndex) == '\n') {
            nextIndex++;
          }
          codePoint = '\n';
        } else if (Character.isHighSurrogate((char) codePoint)) {
          if (nextIndex < length && Character.isLowSurrogate(raw.charAt(nextIndex))) {
            codePoint = Character.toCodePoint((char) codePoint, raw.charAt(nextIndex));
            nextIndex++;
          } else {
            codePoint = 0xfffd;
          }
        } else if (Character.isLowSurrogate((char) codePoint)) {
          codePoint = 0xfffd;
        }
        index = nextIndex;
        // Among ISO control characters only newline and tab survive; other controls are dropped
        // and do not count toward the limit.
        if (codePoint == '\n' || codePoint == '\t' || !Character.isISOControl(codePoint)) {
          sanitized.appendCodePoint(codePoint);
          keptCodePoints++;
        }
      } catch (RuntimeException ignored) {
        break;
      }
    }
    return sanitized.toString();
  }

  private static String truncate(String value, int maxCodePoints, boolean ellipsis) {
    if (value.codePointCount(0, value.length()) <= maxCodePoints) {
      return value;
    }
    // With an ellipsis the prefix keeps maxCodePoints minus 3 code points, so the result is
    // exactly maxCodePoints long; below 3 the text is cut with no ellipsis.
    int suffixLength = ellipsis && maxCodePoints >= 3 ? 3 : 0;
    int prefixEnd = value.offsetByCodePoints(0, Math.max(0, maxCodePoints - suffixLength));
    return value.substring(0, prefixEnd) + (suffixLength == 0 ? "" : "...");
  }
}

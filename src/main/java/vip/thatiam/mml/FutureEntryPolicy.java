/*
 * Selects calendar comments whose target date falls after today in each comment's own zone, and
 * turns them into notification title, body and list text. futureEntries filters with isFutureEntry
 * and sorts the result. The notification builders use compactEventText for previews and the date
 * labels as line prefixes. Dates or zones that fail to parse make an entry be skipped or echo the
 * stored text, rather than throwing a DateTimeException.
 */
package vip.thatiam.mml;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Pure policy for calendar entries whose target date is later than "now" in the entry's timezone.
 *
 * <p>The methods take the clock explicitly.
 */
public final class FutureEntryPolicy {

  /**
   * Used when the target falls in the current year of the entry's zone, so the year is left out.
   */
  private static final DateTimeFormatter SHORT_DATE_FORMAT =
      DateTimeFormatter.ofPattern("M/d", Locale.ROOT);

  private static final DateTimeFormatter SHORT_DATE_WITH_YEAR_FORMAT =
      DateTimeFormatter.ofPattern("M/d/uuuu", Locale.ROOT);

  /**
   * Locale.ENGLISH fixes English month names regardless of the device locale.
   */
  private static final DateTimeFormatter LONG_DATE_FORMAT =
      DateTimeFormatter.ofPattern("MMMM d, uuuu", Locale.ENGLISH);

  private FutureEntryPolicy() {
  }

  /**
   * Counts future-dated entries with retained text.
   *
   * @param comments saved entries, which may contain corrupt or out-of-order values
   * @param nowEpochMillis current time as epoch milliseconds
   * @return the number of non-placeholder entries with a valid future local date
   */
  public static int countFutureEntries(List<CalendarComment> comments, long nowEpochMillis) {
    return futureEntries(comments, nowEpochMillis).size();
  }

  /**
   * Returns future-dated entries sorted by local date, then zone ID.
   *
   * @param comments saved entries, which may contain corrupt or out-of-order values
   * @param nowEpochMillis current time as epoch milliseconds
   * @return an immutable future-entry snapshot; malformed entries are skipped
   */
  public static List<CalendarComment> futureEntries(
      List<CalendarComment> comments,
      long nowEpochMillis) {
    List<CalendarComment> entries = new ArrayList<>();
    if (comments == null) {
      return Collections.unmodifiableList(entries);
    }
    for (CalendarComment comment : comments) {
      if (isFutureEntry(comment, nowEpochMillis)) {
        entries.add(comment);
      }
    }
    // Sorts by the stored date string; because only entries that parsed as ISO dates remain, this
    // matches date order for four-digit years. Ties are broken by zone ID text, and List.sort
    // keeps the input order for full ties.
    entries.sort(Comparator.comparing(CalendarComment::getTargetLocalDate)
        .thenComparing(CalendarComment::getTargetZoneId));
    return Collections.unmodifiableList(entries);
  }

  /**
   * Checks whether a comment is future-dated and has retained content.
   *
   * @param comment the comment or {@code null}
   * @param nowEpochMillis current time as epoch milliseconds
   * @return {@code true} when it should appear in the future-entry list
   */
  public static boolean isFutureEntry(CalendarComment comment, long nowEpochMillis) {
    // Entries whose text CommentText.hasPayload rejects are excluded before any date is parsed.
    if (comment == null || !CommentText.hasPayload(comment.getText())) {
      return false;
    }
    try {
      // Today is taken in the entry's own zone, so the same instant can be a different day for
      // different entries; a target equal to today is not future.
      LocalDate target = LocalDate.parse(comment.getTargetLocalDate());
      LocalDate today = Instant.ofEpochMilli(nowEpochMillis)
          .atZone(ZoneId.of(comment.getTargetZoneId()))
          .toLocalDate();
      return target.isAfter(today);
    } catch (DateTimeException error) {
      return false;
    }
  }

  /**
   * Returns the heading for the future-entry notification.
   *
   * @return "Future events..."
   */
  public static String notificationHeading() {
    return "Future events...";
  }

  /**
   * Returns the compact title for the notification.
   *
   * @param futureEntryCount positive or zero count of future-dated entries
   * @return a phrase such as "3 future events"
   */
  public static String notificationTitle(int futureEntryCount) {
    // For example, 1 gives "1 future event", and 0 gives "0 future events".
    return futureEntryCount + (futureEntryCount == 1 ? " future event" : " future events");
  }

  /**
   * Renders the notification body: one "date. preview" line per entry while it fits, then a
   * count of the entries left out.
   *
   * @param futureEntries the future-dated entries to list
   * @param futureEntryCount total number of future-dated entries
   * @param nowEpochMillis current time as epoch milliseconds
   * @param maxBodyLength maximum body length in code points, at least 1
   * @return the body text, the title when nothing fits, or empty for no entries
   */
  public static String notificationBody(
      List<CalendarComment> futureEntries,
      int futureEntryCount,
      long nowEpochMillis,
      int maxBodyLength) {
    if (futureEntryCount <= 0) {
      return "";
    }
    // A zero or negative limit is treated as 1.
    int limit = Math.max(1, maxBodyLength);
    StringBuilder body = new StringBuilder();
    int shown = 0;
    if (futureEntries != null) {
      for (CalendarComment comment : futureEntries) {
        // Entries past futureEntryCount are skipped rather than shown.
        if (comment == null || shown >= futureEntryCount) {
          continue;
        }
        // Entries whose preview is empty are not counted as shown, so they fall into the remaining
        // count below.
        String preview = compactEventText(comment.getText(), 120);
        if (preview.isEmpty()) {
          continue;
        }
        String line = notificationDateLabel(comment, nowEpochMillis) + ". " + preview;
        int separator = body.length() == 0 ? 0 : 1;
        // The first line that does not fit ends the listing, even if a shorter later line would
        // fit. For example, with limit 40 and 30 code points already in the body, a 12-code-point
        // line needs 30 + 1 + 12 = 43 and stops the loop.
        if (body.codePointCount(0, body.length()) + separator
            + line.codePointCount(0, line.length()) > limit) {
          break;
        }
        if (body.length() > 0) {
          body.append('\n');
        }
        body.append(line);
        shown++;
      }
    }
    int remaining = Math.max(0, futureEntryCount - shown);
    // The more-events line is appended only if it fits too; otherwise the left-out entries go
    // unmentioned.
    if (remaining > 0) {
      String more = "... " + remaining
          + (remaining == 1 ? " more future event" : " more future events");
      int separator = body.length() == 0 ? 0 : 1;
      if (body.codePointCount(0, body.length()) + separator
          + more.codePointCount(0, more.length()) <= limit) {
        if (body.length() > 0) {
          body.append('\n');
        }
        body.append(more);
      }
    }
    // For example, count 3 with limit 5: no entry line fits and "... 3 more future events" does
    // not fit, so the title "3 future events" is returned.
    if (body.length() == 0) {
      return notificationTitle(futureEntryCount);
    }
    return body.toString();
  }

  /**
   * Formats an event date compactly for the notification.
   *
   * @param comment the future-dated comment
   * @param nowEpochMillis current time as epoch milliseconds
   * @return month/day, adding the year only for another year's event
   */
  public static String notificationDateLabel(CalendarComment comment, long nowEpochMillis) {
    if (comment == null) {
      return "Unknown date";
    }
    try {
      LocalDate target = LocalDate.parse(comment.getTargetLocalDate());
      // The current year is taken in the entry's zone; a bad date or zone returns the stored date
      // text unchanged.
      int currentYear = Instant.ofEpochMilli(nowEpochMillis)
          .atZone(ZoneId.of(comment.getTargetZoneId()))
          .getYear();
      return target.getYear() == currentYear
          ? SHORT_DATE_FORMAT.format(target)
          : SHORT_DATE_WITH_YEAR_FORMAT.format(target);
    } catch (DateTimeException error) {
      return comment.getTargetLocalDate();
    }
  }

  /**
   * Formats an event's target date with the calendar's full month name.
   *
   * @param comment the future or historical entry
   * @return text such as "August 8, 2026"
   */
  public static String longDateLabel(CalendarComment comment) {
    if (comment == null) {
      return "Unknown date";
    }
    try {
      return LONG_DATE_FORMAT.format(LocalDate.parse(comment.getTargetLocalDate()));
    } catch (DateTimeException error) {
      return comment.getTargetLocalDate();
    }
  }

  /**
   * Formats a list row's content.
   *
   * @param comment the future or historical entry
   * @return the long date followed by its original text, or only the date for placeholders
   */
  public static String listLabel(CalendarComment comment) {
    if (comment == null) {
      return "Unknown future event";
    }
    // Only outer whitespace is stripped and line endings normalized; inner line breaks stay,
    // unlike in compactEventText.
    String content = normalizeLineEndings(comment.getText()).strip();
    if (content.isEmpty()) {
      return longDateLabel(comment);
    }
    return longDateLabel(comment) + "\n" + content;
  }

  /**
   * Converts saved comment text into a notification-safe preview.
   *
   * <p>A leading {@code #} on any line is dropped, line breaks become spaces, consecutive
   * whitespace collapses, and the result is capped by Unicode code point.
   *
   * @param text saved comment text
   * @param maxCodePoints maximum visible Unicode code points
   * @return a whitespace-normalized preview
   */
  public static String compactEventText(String text, int maxCodePoints) {
    if (maxCodePoints <= 0) {
      return "";
    }
    String normalized = normalizeLineEndings(text);
    // The -1 limit keeps trailing empty lines, which the loop then skips like any other empty
    // line.
    String[] lines = normalized.split("\n", -1);
    StringBuilder compact = new StringBuilder();
    for (String line : lines) {
      String content = line.strip();
      // Only one leading # is removed per line, so "## x" becomes "# x".
      if (content.startsWith("#")) {
        content = content.substring(1).strip();
      }
      content = collapseWhitespace(content);
      if (content.isEmpty()) {
        continue;
      }
      if (compact.length() > 0) {
        compact.append(' ');
      }
      compact.append(content);
    }
    return truncateCodePoints(compact.toString(), maxCodePoints);
  }

  private static String normalizeLineEndings(String text) {
    // CR LF is replaced first so that a pair becomes one newline rather than two.
    return (text == null ? "" : text).replace("\r\n", "\n").replace('\r', '\n');
  }

  private static String collapseWhitespace(String text) {
    StringBuilder collapsed = new StringBuilder(text.length());
    boolean pendingSpace = false;
    for (int index = 0; index < text.length(); ) {
      int codePoint = text.codePointAt(index);
      index += Character.charCount(codePoint);
      // Uses isWhitespace only, so no-break spaces are kept as content; leading and trailing runs
      // vanish because a space is only emitted before a following non-space.
      if (Character.isWhitespace(codePoint)) {
        pendingSpace = collapsed.length() > 0;
        continue;
      }
      if (pendingSpace) {
        collapsed.append(' ');
        pendingSpace = false;
      }
      collapsed.appendCodePoint(codePoint);
    }
    return collapsed.toString();
  }

  private static String truncateCodePoints(String text, int maxCodePoints) {
    if (text.codePointCount(0, text.length()) <= maxCodePoints) {
      return text;
    }
    // At 3 or fewer there is no room for an ellipsis, so the text is simply cut.
    if (maxCodePoints <= 3) {
      int end = text.offsetByCodePoints(0, maxCodePoints);
      return text.substring(0, end);
    }
    // For example, with max 10 the 17-code-point "hello world again" keeps "hello w" and becomes
    // "hello w...". Trailing whitespace is stripped before the dots, so the result can be shorter
    // than max.
    int contentEnd = text.offsetByCodePoints(0, maxCodePoints - 3);
    return text.substring(0, contentEnd).stripTrailing() + "...";
  }
}

/*
 * Holds one log entry as fixed text fields. Construction caps and cleans the fields. bytes()
 * writes a record as one tab-separated, backslash-escaped UTF-8 line, and parse() reads such a
 * line back, rejecting any line that would not come back unchanged. The factories stamp the
 * current time as an ISO offset date-time string, which displayTime later reparses. The display
 * helpers build either a multi-line detail view or a single-line summary of at most 240 chars. The
 * notification key and post time live in memory only: bytes() never writes them, so a parsed
 * record always has an empty key and a zero time.
 */
package vip.thatiam.mml3;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class LogRecord
{
    /**
     * These caps go through limit(), which keeps maxChars-15 chars plus the 12-char "
     * [truncated]". For example, a 9000-char body is stored as 8177 chars plus the suffix, 8189 in
     * all.
     */
    static final int MAX_TITLE_CHARS = 4096;
    static final int MAX_BODY_CHARS = 8192;

    static final String DEVICE = "DEVICE";
    static final String LAUNCH = "LAUNCH";
    static final String SHARED = "SHARED";
    static final String NOTIFICATION = "NOTIFICATION";
    static final String SESSION = "SESSION";

    private static final DateTimeFormatter SHORT_TIME =
            DateTimeFormatter.ofPattern("MMM d, HH:mm", Locale.US);
    private static final DateTimeFormatter DETAIL_TIME =
            DateTimeFormatter.ofPattern("MMM d, uuuu HH:mm:ss XXX", Locale.US);
    final String time;
    final String kind;
    final String pkg;
    final String title;
    final String body;
    /**
     * Empty unless the caller's key fits MAX_TITLE_CHARS and pkg, title and body all survived
     * limit and canonicalText unchanged.
     */
    final String notificationKey;
    final long notificationPostTime;

    LogRecord(String time, String kind, String pkg, String title, String body)
    {
        this(time, kind, pkg, title, body, "", 0L);
    }

    /**
     * Null pkg, title or body become "" through limit(). pkg is capped at 512 chars, the same
     * bound parse() enforces.
     */
    private LogRecord(String time, String kind, String pkg, String title, String body,
            String notificationKey, long notificationPostTime)
    {
        this.time = time;
        this.kind = kind;
        this.pkg = canonicalText(limit(pkg, 512));
        this.title = canonicalText(limit(title, MAX_TITLE_CHARS));
        this.body = canonicalText(limit(body, MAX_BODY_CHARS));
        // The key is kept only when the stored text is unchanged from the input.
        this.notificationKey = notificationKey == null
                || notificationKey.length() > MAX_TITLE_CHARS
                || !sameText(pkg, this.pkg)
                || !sameText(title, this.title)
                || !sameText(body, this.body)
                ? "" : notificationKey;
        this.notificationPostTime = notificationPostTime;
    }

    static LogRecord now(String kind, String pkg, String title, String body)
    {
        // withNano(0) drops fractional seconds, so the stored string ends in whole seconds
        // followed by the offset.
        return new LogRecord(OffsetDateTime.now().withNano(0)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), kind, pkg, title, body);
    }

    static LogRecord notification(String pkg, String title, String body,
            String notificationKey, long postTime)
    {
        return new LogRecord(OffsetDateTime.now().withNano(0)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), NOTIFICATION, pkg, title, body,
                notificationKey, postTime);
    }

    static LogRecord sessionStart()
    {
        return now(SESSION, "vip.thatiam.mml", "Session started.",
                "Not vegetarian?  www.campaign.example will change your mind.");
    }

    /**
     * With the short filter on, only NOTIFICATION, SESSION and SHARED records pass, so DEVICE,
     * LAUNCH and unknown kinds are hidden.
     */
    boolean visibleIn(boolean shortFilter)
    {
        return !shortFilter || NOTIFICATION.equals(kind) || SESSION.equals(kind)
                || SHARED.equals(kind);
    }

    String displayTime(boolean detail)
    {
        // Needs time to be an ISO offset date-time, as the factories and parse() supply. Any other
        // string given to the constructor makes this throw.
        return OffsetDateTime.parse(time).format(detail ? DETAIL_TIME : SHORT_TIME);
    }

    String marker()
    {
        switch (kind)
        {
        case DEVICE:
            return "◆";    // black diamond
        case LAUNCH:
            return "▲";    // black up-pointing triangle
        case SHARED:
            return "■";    // black square
        case NOTIFICATION:
            return "○";    // white circle
        case SESSION:
            return "•";    // bullet
        default:
            return "-";
        }
    }

    String displayKind()
    {
        // The non-breaking space keeps the marker and kind on one line when the text wraps.
        return marker() + "\u00A0" + kind;
    }

    boolean canDelete()
    {
        return !SESSION.equals(kind);
    }

    boolean canNotify()
    {
        return !DEVICE.equals(kind);
    }

    static int fullRowLines(float displayScale, int rootHeight, int headerHeight, int titleHeight)
    {
        if (displayScale >= 30f)
        {
            return 1;
        }
        // Fits as many title rows as the space below the header allows, clamped to 1..3. For
        // example, (900-300)/200 gives 3. A titleHeight of 0 divides by 1 instead.
        return Math.max(1, Math.min(3, (rootHeight - headerHeight) / Math.max(1, titleHeight)));
    }

    String displayRow(boolean detail)
    {
        // Falls back from title to pkg. The summary branch falls back further to kind when both
        // are empty.
        String primary = title.isEmpty() ? pkg : title;
        if (detail)
        {
            // SESSION records put the kind on its own line under the time.
            String header = displayTime(false) +
                    (SESSION.equals(kind) ? "\n" : "  ") + displayKind();
            // The body is shortened to 585 chars plus the suffix when it is longer than 600.
            return header + "\n" + primary + (body.isEmpty() ? "" : "\n" + limit(body, 600));
        }
        // appendPrefix stops the builder at 241 chars. One char past 240 is enough for limit()
        // below to see the overflow and add the truncation suffix.
        StringBuilder builder = new StringBuilder(241);
        if (SESSION.equals(kind))
        {
            appendPrefix(builder, displayKind());
            appendPrefix(builder, "  ");
            appendPrefix(builder, body);
            appendPrefix(builder, "  ");
            appendPrefix(builder, displayTime(false));
        }
        else
        {
            appendPrefix(builder, marker());
            appendPrefix(builder, "\u00A0");
            appendPrefix(builder, primary.isEmpty() ? kind : primary);
            appendPrefix(builder, "  ");
            appendPrefix(builder, displayTime(false));
            if (!body.isEmpty())
            {
                appendPrefix(builder, "  ");
                appendPrefix(builder, body);
            }
            if (!DEVICE.equals(kind))
            {
                appendPrefix(builder, "  ");
                appendPrefix(builder, kind);
            }
        }
        // Tabs, CR and LF become spaces so the summary stays on one line. An overflowing row ends
        // as 225 chars plus " [truncated]".
        return limit(builder.toString()
                .replace('\n', ' ').replace('\r', ' ').replace('\t', ' '), 240);
    }

    private static void appendPrefix(StringBuilder builder, String value)
    {
        // Appends only what fits under 241 chars, and nothing once full. For example, at length
        // 230 a 50-char value adds 11 chars.
        builder.append(value, 0, Math.min(value.length(), 241 - builder.length()));
    }

    byte[] bytes()
    {
        // Escaping turns every backslash, tab, CR and LF into two chars, so each record is exactly
        // one line of five fields.
        return (escape(time) + '\t' + escape(kind) + '\t' + escape(pkg) + '\t' +
                escape(title) + '\t' + escape(body) + '\n').getBytes(StandardCharsets.UTF_8);
    }

    static LogRecord parse(String line)
    {
        // The -1 limit keeps trailing empty fields, so a record with an empty body still splits
        // into five.
        String[] fields = line.split("\t", -1);
        if (fields.length != 5 || !(NOTIFICATION.equals(fields[1]) || LAUNCH.equals(fields[1]) ||
                SESSION.equals(fields[1]) || SHARED.equals(fields[1]) || DEVICE.equals(fields[1])))
        {
            return null;
        }
        try
        {
            // Throws on a malformed time, and the catch below turns that into null. The next check
            // also requires a plain four-digit year, month and day at the start.
            OffsetDateTime.parse(fields[0]);
            if (fields[0].length() < 10 ||
                    !fields[0].substring(0, 10).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
            {
                return null;
            }
            String parsedPkg = unescape(fields[2]);
            String parsedTitle = unescape(fields[3]);
            String parsedBody = unescape(fields[4]);
            // Oversized fields are rejected rather than truncated, so a stored line is never
            // silently changed.
            if (parsedPkg.length() > 512 ||
                    parsedTitle.length() > MAX_TITLE_CHARS ||
                    parsedBody.length() > MAX_BODY_CHARS)
            {
                return null;
            }
            LogRecord record = new LogRecord(fields[0], fields[1], parsedPkg,
                    parsedTitle, parsedBody);
            // canonicalText would replace lone surrogates, which unescape lets through, so such a
            // line is rejected instead of being loaded altered.
            return parsedPkg.equals(record.pkg) && parsedTitle.equals(record.title) &&
                    parsedBody.equals(record.body) ? record : null;
        }
        catch (RuntimeException parseFailure)
        {
            // Both unescape errors and date parse errors end here as null.
            return null;
        }
    }

    private static String limit(String value, int maxChars)
    {
        if (value == null)
        {
            return "";
        }
        // The cut moves back one char when it would split a surrogate pair, so no half pair
        // remains. This needs maxChars of at least 16.
        return value.length() <= maxChars ? value : value.substring(0,
                Character.isHighSurrogate(value.charAt(maxChars - 16))
                        ? maxChars - 16 : maxChars - 15) + " [truncated]";
    }

    private static boolean sameText(String left, String right)
    {
        // A null input counts as unchanged only when the stored text is empty, which limit()
        // always makes it.
        return left == null ? right.isEmpty() : left.equals(right);
    }

    static String canonicalText(String value)
    {
        // Copied only at the first replacement, so clean input comes back as the same instance.
        // The length never changes.
        char[] replacement = null;
        for (int index = 0; index < value.length(); index++)
        {
            char c = value.charAt(index);
            final char substitute;
            if (Character.isHighSurrogate(c) && index + 1 < value.length() &&
                    Character.isLowSurrogate(value.charAt(index + 1)))
            {
                // Skips the low half, so a valid pair is kept whole.
                index++;
                continue;
            }
            else if (Character.isSurrogate(c))
            {
                // A lone surrogate becomes '?'.
                substitute = '?';
            }
            else if (Character.isISOControl(c) && c != '\t' && c != '\r' && c != '\n')
            {
                substitute = ' ';
            }
            else
            {
                continue;
            }
            if (replacement == null)
            {
                replacement = value.toCharArray();
            }
            replacement[index] = substitute;
        }
        return replacement == null ? value : new String(replacement);
    }

    private static String escape(String value)
    {
        StringBuilder builder = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++)
        {
            char c = value.charAt(index);
            switch (c)
            {
            case '\\':
                builder.append("\\\\");
                break;
            case '\t':
                builder.append("\\t");
                break;
            case '\r':
                builder.append("\\r");
                break;
            case '\n':
                builder.append("\\n");
                break;
            default:
                builder.append(Character.isISOControl(c) ? ' ' : c);
                break;
            }
        }
        return builder.toString();
    }

    private static String unescape(String value)
    {
        // Reverses escape(). For example, the escaped text a\tb becomes a, tab, b. A trailing
        // backslash, an unknown escape or a raw control char throws.
        StringBuilder builder = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++)
        {
            char c = value.charAt(index);
            if (c == '\\')
            {
                if (++index >= value.length())
                {
                    throw new IllegalArgumentException("Incomplete log escape");
                }
                switch (value.charAt(index))
                {
                case '\\':
                    builder.append('\\');
                    break;
                case 't':
                    builder.append('\t');
                    break;
                case 'r':
                    builder.append('\r');
                    break;
                case 'n':
                    builder.append('\n');
                    break;
                default:
                    throw new IllegalArgumentException("Invalid log escape");
                }
            }
            else if (Character.isISOControl(c))
            {
                throw new IllegalArgumentException("Unescaped log control character");
            }
            else
            {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}

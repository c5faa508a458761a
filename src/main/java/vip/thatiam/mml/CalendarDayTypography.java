/*
 * Styles two-line calendar day cells: a larger bold date on the first line, and a monospace count
 * or an underlined bold text label on the second. Both lines take their colors from the two int
 * arguments. gridHeight measures the same fonts to get a fixed cell height. configureGridCell
 * applies that height with two lines and no extra spacing, so the content built by bind fits the
 * cell.
 */
package vip.thatiam.mml;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

/** Shared typography for calendar dates, local counts, and text labels. */
final class CalendarDayTypography {
    static final float COUNT_SP = 14f;
    static final float DATE_SP = 26f;

    private static final Typeface DATE_FACE = Typeface.DEFAULT_BOLD;
    private static final Typeface COUNT_FACE = Typeface.MONOSPACE;
    private static final Typeface NOTE_FACE = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    private CalendarDayTypography() {
    }

    static void bind(TextView cell, String date, String note, boolean text, int dateColor, int noteColor,
                     boolean compactArchiveCell) {
        // The date span scales from this base, so the date always shows at 26sp: 26/14 is about
        // 1.86 for compact cells, and 26/20 is 1.3 otherwise.
        float baseSize = compactArchiveCell ? COUNT_SP : 20f;
        cell.setTextSize(baseSize);
        cell.setTypeface(COUNT_FACE);
        SpannableStringBuilder content = new SpannableStringBuilder();
        content.append(date).append('\n').append(note);
        content.setSpan(new TypefaceSpan(DATE_FACE), 0, date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new RelativeSizeSpan(DATE_SP / baseSize), 0, date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new ForegroundColorSpan(dateColor), 0, date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This skips the newline; when the note is empty, countStart equals the length and the
        // second line gets no spans.
        int countStart = date.length() + 1;
        if (countStart < content.length()) {
            content.setSpan(new TypefaceSpan(text ? NOTE_FACE : COUNT_FACE), countStart, content.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setSpan(new ForegroundColorSpan(noteColor), countStart, content.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (text) {
                content.setSpan(new UnderlineSpan(), countStart, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        cell.setText(content, TextView.BufferType.SPANNABLE);
    }

    static void configureGridCell(TextView cell, int gridHeight) {
        cell.setIncludeFontPadding(false);
        cell.setFallbackLineSpacing(false);
        cell.setLineSpacing(0f, 1f);
        cell.setLines(2);
        // Turning off wrapping keeps each part on its own line, so the two-line limit holds.
        cell.setHorizontallyScrolling(true);
        // The minimum and the actual height get the same value, so the cell neither shrinks nor
        // grows.
        cell.setMinHeight(gridHeight);
        cell.setMinimumHeight(gridHeight);
        cell.setHeight(gridHeight);
    }

    static int gridHeight(TextView sizing, int minimumHeight, int verticalPadding) {
        // The sizing view's text size is taken as the count size, and the date is measured at that
        // size times 26/14. Each line's height runs from the highest top to the lowest bottom of
        // its fonts, rounded up. For example, lines of 33 and 18 with padding 4 give 33+18+8+2 =
        // 61, and the result is never below minimumHeight.
        Paint measure = new Paint(sizing.getPaint());
        measure.setTypeface(DATE_FACE);
        measure.setTextSize(sizing.getTextSize() * DATE_SP / COUNT_SP);
        Paint.FontMetrics date = measure.getFontMetrics();
        measure.setTextSize(sizing.getTextSize());
        measure.setTypeface(COUNT_FACE);
        Paint.FontMetrics count = measure.getFontMetrics();
        measure.setTypeface(NOTE_FACE);
        Paint.FontMetrics note = measure.getFontMetrics();
        int firstLine = (int) Math.ceil(Math.max(date.bottom, count.bottom) - Math.min(date.top, count.top));
        int secondLine = (int) Math.ceil(Math.max(count.bottom, note.bottom) - Math.min(count.top, note.top));
        return Math.max(minimumHeight, firstLine + secondLine + verticalPadding * 2 + 2);
    }
}

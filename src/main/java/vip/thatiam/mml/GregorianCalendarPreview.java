/*
 * Builds Gregorian month grids and date keys from an epoch-millisecond instant and a zone ID
 * string. Each entry point first converts the instant to a local date in that zone, so the same
 * instant can fall in different days or months for different zones. Month lists every day as a Day
 * that pairs its key with the instant of local noon. shiftMonth returns such a noon instant for
 * another month, which can be fed back into month or dateKey. ZoneId.of throws for an unknown zone
 * ID.
 */
package vip.thatiam.mml;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GregorianCalendarPreview {
    private GregorianCalendarPreview() { }

    public static Month month(long epochMillis, String zoneId) {
        ZoneId zone = ZoneId.of(zoneId);
        return new Month(YearMonth.from(Instant.ofEpochMilli(epochMillis).atZone(zone)), zone);
    }

    public static CalendarDateKey dateKey(long epochMillis, String zoneId) {
        return key(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.of(zoneId)).toLocalDate());
    }

    public static long shiftMonth(long epochMillis, String zoneId, int months) {
        ZoneId zone = ZoneId.of(zoneId);
        // Snapping to day 1 before adding months avoids end-of-month clamping: January 31 shifted
        // by one month becomes February 1, not the last day of February. Negative values move
        // backward.
        LocalDate first = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
                .withDayOfMonth(1).plusMonths(months);
        // Noon keeps the returned instant well away from both ends of the local day, so converting
        // it back in the same zone gives the same date.
        return first.atTime(12, 0).atZone(zone).toInstant().toEpochMilli();
    }

    public static final class Month {
        public final int year;
        /**
         * Zero-based: January is 0 and December is 11.
         */
        public final int monthIndex;
        public final int leadingBlankCount;
        public final List<Day> days;

        private Month(YearMonth source, ZoneId zone) {
            year = source.getYear();
            monthIndex = source.getMonthValue() - 1;
            // DayOfWeek values run from Monday as 1 to Sunday as 7, so modulo 7 counts blanks for
            // a Sunday-first week: a month starting on Sunday gets 0 blanks, on Wednesday 3, on
            // Saturday 6.
            leadingBlankCount = source.atDay(1).getDayOfWeek().getValue() % 7;
            List<Day> output = new ArrayList<>();
            for (int day = 1; day <= source.lengthOfMonth(); day++) {
                output.add(new Day(source.atDay(day), zone));
            }
            days = Collections.unmodifiableList(output);
        }
    }

    public static final class Day {
        public final CalendarDateKey key;
        public final long noonEpochMillis;

        private Day(LocalDate date, ZoneId zone) {
            key = GregorianCalendarPreview.key(date);
            noonEpochMillis = date.atTime(12, 0).atZone(zone).toInstant().toEpochMilli();
        }
    }

    /**
     * Uses the same zero-based month as Month and passes false for the last flag; for 2024-03-05
     * the key holds year 2024, month 2, day 5.
     */
    private static CalendarDateKey key(LocalDate date) {
        return new CalendarDateKey(CalendarSystem.GREGORIAN, date.getYear(),
                date.getMonthValue() - 1, date.getDayOfMonth(), false);
    }
}

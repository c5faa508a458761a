/*
 * Turns instants and ISO dates into day keys and month grids in five calendar systems. It builds
 * ICU calendars for a zone id and the default locale. newCalendar selects and configures the
 * calendar, keyFromCalendar reads a set calendar into a CalendarDateKey, and the grid methods
 * produce a leading blank count, day cells, an English title and a CalendarLabels label.
 * shiftMonth moves a representative instant by whole months so a grid can be paged. Every method
 * is static and makes fresh calendars, so no state is shared between calls.
 */
package vip.thatiam.mml;

import android.icu.util.Calendar;
import android.icu.util.ChineseCalendar;
import android.icu.util.GregorianCalendar;
import android.icu.util.HebrewCalendar;
import android.icu.util.IslamicCalendar;
import android.icu.util.TimeZone;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Presentation-only date and conversion provider over Android's ICU calendars. */
public final class CalendarProjection {
    private CalendarProjection() {
    }

    public static CalendarDateKey dateKey(CalendarSystem system, long epochMillis, String storageZoneId) {
        Calendar calendar = newCalendar(system, storageZoneId);
        calendar.setTimeInMillis(epochMillis);
        return keyFromCalendar(system, calendar);
    }

    public static CalendarDateKey dateKeyForGregorianLocalDate(
            CalendarSystem system, String localDate, String storageZoneId) {
        // Using noon keeps the instant far from day boundaries, so converting back in the same
        // zone lands on the same date even on days with daylight-saving shifts. LocalDate.parse
        // requires ISO text, and ZoneId.of throws for unknown ids.
        long noon = LocalDate.parse(localDate)
                .atTime(12, 0)
                .atZone(ZoneId.of(storageZoneId))
                .toInstant()
                .toEpochMilli();
        return dateKey(system, noon, storageZoneId);
    }

    /**
     * The result is the ISO yyyy-MM-dd text of the day containing the instant in that zone.
     */
    public static String gregorianLocalDate(long epochMillis, String storageZoneId) {
        return Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneId.of(storageZoneId))
                .toLocalDate()
                .toString();
    }

    public static MonthGrid gregorianPreviewMonthGrid(long representativeEpochMillis, String storageZoneId) {
        GregorianCalendarPreview.Month month = GregorianCalendarPreview.month(representativeEpochMillis, storageZoneId);
        // Each cell's displayed number comes from its key's day, and its instant is that day's
        // noon; leap flags are always false for Gregorian.
        List<DayCell> days = new ArrayList<>();
        for (GregorianCalendarPreview.Day day : month.days) {
            days.add(new DayCell(
                    day.key.getDay(), day.key, day.noonEpochMillis));
        }
        return new MonthGrid(
                "Gregorian " + month.year + "-" + twoDigits(month.monthIndex + 1),
                CalendarLabels.monthTitle(CalendarSystem.GREGORIAN, month.year, month.monthIndex, false, false),
                month.leadingBlankCount,
                Collections.unmodifiableList(days));
    }

    public static MonthGrid monthGrid(CalendarSystem system, long representativeEpochMillis, String storageZoneId) {
        Calendar month = newCalendar(system, storageZoneId);
        month.setTimeInMillis(representativeEpochMillis);
        // The calendar is moved to noon on the first of the month, so DAY_OF_WEEK gives the
        // weekday the grid starts on and every cloned cell keeps a noon time.
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 12);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);

        // For a Sunday-first week: DAY_OF_WEEK runs from 1 (Sunday) to 7, so a month starting on a
        // Wednesday (4) gets 3 blanks.
        int leadingBlankCount = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // The day count differs by month and system, for example 29 or 30 in Hebrew and Islamic
        // months.
        int dayCount = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<DayCell> days = new ArrayList<>();
        for (int day = 1; day <= dayCount; day++) {
            // Each cell works on a clone, so the month calendar still reads day 1 when the title
            // and label are built afterwards.
            Calendar cellCalendar = (Calendar) month.clone();
            cellCalendar.set(Calendar.DAY_OF_MONTH, day);
            days.add(new DayCell(
                    day,
                    keyFromCalendar(system, cellCalendar),
                    cellCalendar.getTimeInMillis()));
        }
        return new MonthGrid(
                title(system, month),
                CalendarLabels.monthTitle(
                        system,
                        month.get(Calendar.EXTENDED_YEAR),
                        month.get(Calendar.MONTH),
                        system == CalendarSystem.CHINESE && month.get(Calendar.IS_LEAP_MONTH) == 1,
                        system == CalendarSystem.HEBREW && hebrewHasAdarI(month)),
                leadingBlankCount,
                Collections.unmodifiableList(days));
    }

    public static long shiftMonth(CalendarSystem system, long representativeEpochMillis, String storageZoneId, int months) {
        Calendar calendar = newCalendar(system, storageZoneId);
        calendar.setTimeInMillis(representativeEpochMillis);
        // Going to day 1 first avoids clamping: from the 31st of January, adding a month in
        // Gregorian would clamp to the end of February and drift. The time of day is kept, and a
        // negative count moves backward.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    private static Calendar newCalendar(CalendarSystem system, String storageZoneId) {
        TimeZone timeZone = TimeZone.getTimeZone(storageZoneId);
        Locale locale = Locale.getDefault();
        if (system == CalendarSystem.HEBREW) return new HebrewCalendar(timeZone, locale);
        if (system == CalendarSystem.ISLAMIC_CIVIL) {
            IslamicCalendar calendar = new IslamicCalendar(timeZone, locale);
            // The two Islamic systems differ only in the ICU calculation type set here.
            calendar.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_CIVIL);
            return calendar;
        }
        if (system == CalendarSystem.ISLAMIC_UMM_AL_QURA) {
            IslamicCalendar calendar = new IslamicCalendar(timeZone, locale);
            calendar.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
            return calendar;
        }
        if (system == CalendarSystem.CHINESE) return new ChineseCalendar(timeZone, locale);
        // Any other value, including GREGORIAN, gets a Gregorian calendar.
        return new GregorianCalendar(timeZone, locale);
    }

    private static CalendarDateKey keyFromCalendar(CalendarSystem system, Calendar calendar) {
        int month = calendar.get(Calendar.MONTH);
        // Only the Chinese calendar carries a leap-month flag; Hebrew leap years add a separate
        // month index.
        boolean leap = system == CalendarSystem.CHINESE
                && calendar.get(Calendar.IS_LEAP_MONTH) == 1;
        return new CalendarDateKey(
                system,
                calendar.get(Calendar.EXTENDED_YEAR),
                month,
                calendar.get(Calendar.DAY_OF_MONTH),
                leap);
    }

    private static String title(CalendarSystem system, Calendar calendar) {
        // For example, Islamic civil year 1445 with month index 8 gives "Islamic civil 1445-09".
        int year = calendar.get(Calendar.EXTENDED_YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        if (system == CalendarSystem.CHINESE) {
            boolean leap = calendar.get(Calendar.IS_LEAP_MONTH) == 1;
            return "Chinese year " + year + ", " + (leap ? "leap month " : "month ") + month;
        }
        if (system == CalendarSystem.HEBREW) {
            return "Hebrew " + hebrewMonthName(calendar) + " " + year;
        }
        if (system == CalendarSystem.ISLAMIC_CIVIL) {
            return "Islamic civil " + year + "-" + twoDigits(month);
        }
        if (system == CalendarSystem.ISLAMIC_UMM_AL_QURA) {
            return "Islamic Umm al-Qura " + year + "-" + twoDigits(month);
        }
        return "Gregorian " + year + "-" + twoDigits(month);
    }

    // Month indexes follow ICU's HebrewCalendar numbering, where 5 is Adar I.
    private static String hebrewMonthName(Calendar calendar) {
        switch (calendar.get(Calendar.MONTH)) {
            case 0: return "Tishri";
            case 1: return "Heshvan";
            case 2: return "Kislev";
            case 3: return "Tevet";
            case 4: return "Shevat";
            case 5: return "Adar I";
            case 6:
                return hebrewHasAdarI(calendar) ? "Adar II" : "Adar";
            case 7: return "Nisan";
            case 8: return "Iyar";
            case 9: return "Sivan";
            case 10: return "Tammuz";
            case 11: return "Av";
            case 12: return "Elul";
            default: return "month " + (calendar.get(Calendar.MONTH) + 1);
        }
    }

    // A leap year is detected by the month following Shevat being Adar I.
    private static boolean hebrewHasAdarI(Calendar monthDate) {
        // The clone leaves the caller's calendar untouched, and day 1 keeps the jump to Shevat
        // (index 4) inside that month. In a common year ICU skips index 5, so adding one month
        // lands on 6.
        Calendar nextMonth = (Calendar) monthDate.clone();
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.set(Calendar.MONTH, 4);
        nextMonth.add(Calendar.MONTH, 1);
        return nextMonth.get(Calendar.MONTH) == 5;
    }

    private static String twoDigits(int value) {
        // Months 1 to 9 get a leading zero, for example 9 becomes "09".
        return value < 10 ? "0" + value : Integer.toString(value);
    }

    /**
     * Holds an English title, a CalendarLabels label, the number of blanks before day 1, and the
     * month's day cells in order, in an unmodifiable list.
     */
    public static final class MonthGrid {
        private final String title;
        private final CalendarLabels.Label displayLabel;
        private final int leadingBlankCount;
        private final List<DayCell> days;

        private MonthGrid(String title, CalendarLabels.Label displayLabel, int leadingBlankCount,
                          List<DayCell> days) {
            this.title = title;
            this.displayLabel = displayLabel;
            this.leadingBlankCount = leadingBlankCount;
            this.days = days;
        }

        public String getTitle() { return title; }
        public CalendarLabels.Label getDisplayLabel() { return displayLabel; }
        public int getLeadingBlankCount() { return leadingBlankCount; }
        public List<DayCell> getDays() { return days; }
    }

    /**
     * Holds one day's displayed number, its key, and an instant at noon on that day in the storage
     * zone.
     */
    public static final class DayCell {
        private final int displayedDay;
        private final CalendarDateKey key;
        private final long representativeEpochMillis;

        private DayCell(int displayedDay, CalendarDateKey key, long representativeEpochMillis) {
            this.displayedDay = displayedDay;
            this.key = key;
            this.representativeEpochMillis = representativeEpochMillis;
        }

        public int getDisplayedDay() { return displayedDay; }
        public CalendarDateKey getKey() { return key; }
        public long getRepresentativeEpochMillis() { return representativeEpochMillis; }
    }
}

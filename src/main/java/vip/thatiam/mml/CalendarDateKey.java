/*
 * A value naming one day by calendar system, ICU extended year, zero-based month, day of month and
 * leap-month flag. Equality and hashing use all five fields, so keys work in hash maps and sets.
 * Keys from different systems never match, even when they name the same instant.
 */
package vip.thatiam.mml;

import java.util.Objects;

/**
 * Identifies one visible calendar day without carrying any Android calendar
 * object across a presentation boundary.
 */
public final class CalendarDateKey {
    private final CalendarSystem system;
    /**
     * This is a continuous year number, so keys do not collide across eras or sixty-year cycles.
     */
    private final int extendedYear;
    private final int month;
    private final int day;
    private final boolean leapMonth;

    public CalendarDateKey(
            CalendarSystem system,
            int extendedYear,
            int zeroBasedMonth,
            int day,
            boolean leapMonth) {
        this.system = system;
        this.extendedYear = extendedYear;
        // The month is zero-based, as read from ICU's Calendar.MONTH.
        month = zeroBasedMonth;
        this.day = day;
        this.leapMonth = leapMonth;
    }

    public CalendarSystem getSystem() {
        return system;
    }

    public int getExtendedYear() {
        return extendedYear;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public boolean isLeapMonth() {
        return leapMonth;
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) return true;
        if (!(value instanceof CalendarDateKey)) return false;
        CalendarDateKey key = (CalendarDateKey) value;
        return extendedYear == key.extendedYear
                && month == key.month
                && day == key.day
                && leapMonth == key.leapMonth
                && system == key.system;
    }

    @Override
    public int hashCode() {
        // This uses the same five fields as equals, so equal keys hash alike.
        return Objects.hash(system, extendedYear, month, day, leapMonth);
    }
}

package net.zalranor.mahoor.Utilities;

/**
 * Converts a Gregorian date to the Solar Hijri (Jalali) calendar with the 33-year arithmetic
 * cycle.
 */
public class ConvertToPersian {

    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private int year;
    private int month;
    private int day;

    /**
     * Month and day are 1-based, so 21 March 2023 is (2023, 3, 21) and gives 1 Farvardin 1402.
     */
    public void GregorianToPersian(int gYear, int gMonth, int gDay) {
        // Leap days up to this date count from the year in which this date's February ends.
        int leapYear = gMonth > 2 ? gYear + 1 : gYear;
        int days = 355666 + 365 * gYear + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
                + gDay + DAYS_BEFORE_MONTH[gMonth - 1];

        year = -1595 + 33 * (days / 12053);
        days %= 12053;
        year += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            year += (days - 1) / 365;
            days = (days - 1) % 365;
        }

        // The first six months have 31 days, the next five 30, and Esfand 29 or 30.
        if (days < 186) {
            month = 1 + days / 31;
            day = 1 + days % 31;
        } else {
            month = 7 + (days - 186) / 30;
            day = 1 + (days - 186) % 30;
        }
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}

/*
 * Checks the app's text helpers directly under Robolectric, with no activity launched: digits and
 * font in the custom text view, toman prices, minute times, Jalali dates and Iranian mobiles.
 * Expected non-ASCII text is written as escapes so every code point is compared exactly.
 */
package net.zalranor.mahoor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.GregorianCalendar;

import net.zalranor.mahoor.Utilities.ConvertToPersian;
import net.zalranor.mahoor.Utilities.CustomTextView;
import net.zalranor.mahoor.Utilities.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text control and the formats of prices, digits, times, Jalali dates and mobiles. */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {

    private static final String TOMAN = " \u062a\u0648\u0645\u0627\u0646";
    private static final String MINUTES = " \u062f\u0642\u06cc\u0642\u0647";

    /**
     * Joins the converted fields with slashes and no zero padding, so the first day of a year
     * reads as year/1/1.
     */
    private static String jalali(int year, int month, int day) {
        ConvertToPersian date = new ConvertToPersian();
        date.GregorianToPersian(year, month, day);
        return date.getYear() + "/" + date.getMonth() + "/" + date.getDay();
    }

    @Test
    public void customTextViewUsesTheFontAndPersianDigits() {
        CustomTextView view = new CustomTextView(RuntimeEnvironment.getApplication(), null);
        view.setText("Price 1209");

        // Each ASCII digit d becomes U+06F0 + d, so 1209 turns into the four Persian digits shown
        // while the letters stay.
        assertEquals("Price \u06f1\u06f2\u06f0\u06f9", view.getText().toString());
        assertEquals("fonts/iransans.ttf", shadowOf(view.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void pricesAreTomansOfATenthOfTheRials() {
        // Rials are divided by ten and the fraction dropped: 125000 gives 12500, and 125009 gives
        // 12500.9, which still prints as 12,500; a null amount prints as 0.
        assertEquals("12,500" + TOMAN, Tools.getFormattedTextByTomanCurrency(125000.0));
        assertEquals("12,500" + TOMAN, Tools.getFormattedTextByTomanCurrency(125009));
        assertEquals("0" + TOMAN, Tools.getFormattedTextByTomanCurrency((Double) null));
    }

    @Test
    public void persianNumbersReplaceOnlyDigitsAndTheDecimalSign() {
        assertEquals("\u06f1\u06f2,\u06f5\u06f0\u06f0 a", Tools.toPersianNumber("12,500 a"));
        // Apart from digits, only the decimal sign changes, U+066B becoming U+060C; commas and
        // Latin letters pass through.
        assertEquals("\u060c", Tools.toPersianNumber("\u066b"));
        assertEquals("", Tools.toPersianNumber(""));
    }

    @Test
    public void timesAreMinutesAndPaddedSeconds() {
        // 125 seconds are 2 minutes and 5, shown as 2:05 with the seconds padded to two digits;
        // without seconds 119 gives 1 minute, the remainder dropped.
        assertEquals("2:05" + MINUTES, Tools.getFormattedTime(125));
        assertEquals(" \u0628\u062f\u0648\u0646 ", Tools.getFormattedTime(null));
        assertEquals("1" + MINUTES, Tools.getFormattedTimeWithoutSeconds(119));
    }

    @Test
    public void gregorianDatesConvertToJalaliOnKnownDays() {
        // The cases cover a year's first day, a last month of 29 days and one of 30, and dates on
        // both sides of 2000.
        assertEquals("1402/1/1", jalali(2023, 3, 21));
        assertEquals("1402/12/29", jalali(2024, 3, 19));
        assertEquals("1395/12/30", jalali(2017, 3, 20));
        assertEquals("1357/11/22", jalali(1979, 2, 11));
        assertEquals("1378/10/11", jalali(2000, 1, 1));
    }

    @Test
    public void jalaliDateNamesTheTimeWeekdayDayMonthAndYear() {
        // Calendar months are zero-based, so 2 is March; the expected text puts the unpadded hour
        // and padded minutes first, then weekday, day, month name and year, all in Persian digits.
        String date = Tools.getJalaliDate(new GregorianCalendar(2023, 2, 21, 9, 5).getTime());

        assertEquals("\u06f9:\u06f0\u06f5 \u0633\u0647 \u0634\u0646\u0628\u0647 \u06f1 "
                + "\u0641\u0631\u0648\u0631\u062f\u064a\u0646 \u06f1\u06f4\u06f0\u06f2", date);
        assertEquals(new GregorianCalendar(2023, 2, 21, 9, 5).getTime(), Tools.getDateFromString("2023-03-21T09:05:00.000Z"));
    }

    @Test
    public void mobilesBecomeInternationalIranianNumbers() {
        // A leading 0, a 0098 prefix or +98 with brackets all reduce to the 98 form; with a
        // separate country code, +1 just puts its digits before the number.
        assertEquals("989121234567", Tools.toIranInternationalMobile("09121234567"));
        assertEquals("989121234567", Tools.toIranInternationalMobile("+98(912)1234567"));
        assertEquals("989121234567", Tools.toIranInternationalMobile("00989121234567"));
        assertEquals("989121234567", Tools.toIranInternationalMobile("+98", "09121234567"));
        assertEquals("15551234", Tools.toIranInternationalMobile("+1", "5551234"));
        assertEquals("", Tools.toIranInternationalMobile(""));
    }
}

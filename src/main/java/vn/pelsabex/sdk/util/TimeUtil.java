package vn.pelsabex.sdk.util;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;

import java.util.Locale;

/**
 * Birthdays travel as dd-MM-yyyy.
 */
public class TimeUtil {
    private static final String DATE_FORMAT = "dd-MM-yyyy";

    /**
     * monthOfYear is zero-based, as DatePickerDialog gives it.
     */
    public static String getStringFormat(int year, int monthOfYear, int dayOfMonth) {
        return String.format(Locale.US, "%02d-%02d-%04d", dayOfMonth, monthOfYear + 1, year);
    }

    /**
     * Whole years from the dd-MM-yyyy birthday to today. A birthday of another shape throws.
     */
    public static int calculateAgeWithJodaTime(String birthday) {
        LocalDate birth = LocalDate.parse(birthday, DateTimeFormat.forPattern(DATE_FORMAT));
        return Years.yearsBetween(birth, LocalDate.now()).getYears();
    }
}

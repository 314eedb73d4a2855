package au.org.lorlalor.birdata.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A calendar date without a time or time zone. Months run 1–12. The string form is ISO
 * "yyyy-MM-dd", as the server sends and expects it.
 */
public class LocalDate implements Serializable {
    public int year;
    public int month;
    public int day;

    public LocalDate() {
    }

    public LocalDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    private static LocalDate fromCalendar(Calendar cal) {
        return new LocalDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    public static LocalDate today() {
        return fromCalendar(Calendar.getInstance());
    }

    public static LocalDate parse(String string) throws ParseException {
        return fromCalendar(parseInUTC("yyyy-MM-dd", string));
    }

    /** Parses strictly with the pattern, for LocalDate and LocalTime. */
    static Calendar parseInUTC(String pattern, String string) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        // Read in UTC, so no daylight-saving gap can shift the fields.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        format.setTimeZone(utc);
        Calendar cal = Calendar.getInstance(utc);
        cal.setTime(format.parse(string));
        return cal;
    }

    /**
     * Null sorts before any date.
     */
    public static int compare(LocalDate a, LocalDate b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a.year != b.year) return Integer.compare(a.year, b.year);
        if (a.month != b.month) return Integer.compare(a.month, b.month);
        return Integer.compare(a.day, b.day);
    }

    private Calendar calendar() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal;
    }

    /**
     * Midnight at the start of this date in the device's time zone.
     */
    public Date date() {
        return calendar().getTime();
    }

    public String formatted() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date());
    }

    /**
     * Without a time this is the same as formatted().
     */
    public String formattedWithTime(LocalTime time) {
        if (time == null) {
            return formatted();
        }
        Calendar cal = calendar();
        cal.set(Calendar.HOUR_OF_DAY, time.hour);
        cal.set(Calendar.MINUTE, time.minute);
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(cal.getTime());
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalDate)) return false;
        LocalDate other = (LocalDate) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        return (year * 12 + month) * 31 + day;
    }
}

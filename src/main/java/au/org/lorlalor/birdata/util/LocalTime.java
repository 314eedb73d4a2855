/*
 * Holds a time of day as public hour and minute fields and converts it to and from text. Parsing
 * goes through LocalDate.parseInUTC with the "HH:mm" pattern and reads hour and minute back from
 * the UTC calendar, so the device zone cannot shift them. toString gives the zero-padded wire form
 * and formatted the locale's short form.
 */
package au.org.lorlalor.birdata.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

/**
 * A time of day in hours (0–23) and minutes, without a date or time zone. The string form is
 * "HH:mm"; parsing also accepts a trailing seconds part such as "HH:mm:ss".
 */
public class LocalTime implements Serializable, Comparable<LocalTime> {
    public int hour;
    public int minute;

    public LocalTime() {
    }

    public LocalTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    private static LocalTime fromCalendar(Calendar cal) {
        return new LocalTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    public static LocalTime now() {
        return fromCalendar(Calendar.getInstance());
    }

    public static LocalTime parse(String string) throws ParseException {
        return fromCalendar(LocalDate.parseInUTC("HH:mm", string));
    }

    /**
     * Null sorts before any time.
     */
    public static int compare(LocalTime a, LocalTime b) {
        if (a == null || b == null) {
            // Two nulls are equal and a single null is less, so compare(null, 09:00) gives -1.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    @Override
    public int compareTo(LocalTime other) {
        if (hour != other.hour) return Integer.compare(hour, other.hour);
        return Integer.compare(minute, other.minute);
    }

    public String formatted() {
        Calendar cal = Calendar.getInstance();
        // clear resets the date fields to the calendar's defaults, so only hour and minute are set
        // before formatting.
        cal.clear();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalTime)) return false;
        LocalTime other = (LocalTime) o;
        return hour == other.hour && minute == other.minute;
    }

    @Override
    public int hashCode() {
        // Minutes since midnight, so every hour 0–23 and minute 0–59 gets its own hash; 13:05
        // gives 785.
        return hour * 60 + minute;
    }
}

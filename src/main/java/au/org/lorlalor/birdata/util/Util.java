/*
 * Static helpers for formatting durations, abbreviated numbers and ISO timestamps, converting map
 * bounds to and from flat arrays, iterating a list backwards, hashing to MD5 hex, opening a URL
 * with a fallback dialog, splitting camel-case text, and counting or finding items by predicate.
 * The methods are mostly independent and share no mutable state apart from the shared number
 * format. A few build on one another: oneOf uses the null-safe equals, and camelToSpaced and
 * camelToSnake both start from camelToWords, with camelToSpaced then passing through capitalise.
 */
package au.org.lorlalor.birdata.util;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.text.Charsets;

import org.apache.commons.io.IOUtils;

public class Util {

    /**
     * Built once for the default locale when the class loads, so digit grouping follows the device
     * locale; HomeView.plural formats counts with it.
     */
    public static final NumberFormat INTEGER_NUMBER_FORMAT = NumberFormat.getIntegerInstance();
    /**
     * Splits a second count into hours, minutes and seconds, each zero-padded to at least two
     * digits, and never wraps hours: 3725 gives 3725 % 60 = 5, 62 % 60 = 2 and 3725 / 3600 = 1, so
     * "01:02:05"; 90000 gives "25:00:00".
     */
    public static String formatDurationInSeconds(int durationSeconds) {
        int seconds = durationSeconds % 60;
        int minutes = (durationSeconds / 60) % 60;
        int hours = durationSeconds / 3600;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Leaves out any zero part, so 125 gives "2 hr 5 min", 120 gives "2 hr" and 45 gives "45 min";
     * 0 or a negative input gives an empty string because neither part is positive.
     */
    public static String formatDurationInMinutes(int durationMinutes) {
        int hours = durationMinutes / 60;
        int minutes = durationMinutes % 60;
        if (hours > 0 && minutes > 0) {
            return String.format("%d hr %d min", hours, minutes);
        } else if (hours > 0) {
            return String.format("%d hr", hours);
        } else if (minutes > 0) {
            return String.format("%d min", minutes);
        } else {
            return "";
        }
    }

    /**
     * Iterates the list from its last element to its first.
     */
    public static <T> Iterable<T> reverse(List<T> list) {
        // Returns a live view rather than a copy, and each iterator() call starts a fresh
        // ListIterator after the last element, so the result can be looped over repeatedly and
        // reflects later changes to the list.
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                ListIterator<T> it = list.listIterator(list.size());
                return new Iterator<T>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasPrevious();
                    }

                    @Override
                    public T next() {
                        return it.previous();
                    }

                    @Override
                    public void remove() {
                        // Removes the element most recently returned by previous(), so removal
                        // during a reverse loop works whenever the underlying list supports it.
                        it.remove();
                    }
                };
            }
        };
    }

    /**
     * Lays the corners out longitude-first as [west, south, east, north], the order
     * boundsFromArray reads back; a null input gives null.
     */
    public static double[] boundsToArray(LatLngBounds bounds) {
        if (bounds == null) {
            return null;
        }
        return new double[] { bounds.southwest.longitude, bounds.southwest.latitude,
                bounds.northeast.longitude, bounds.northeast.latitude };
    }

    public static LatLngBounds boundsFromArray(double[] bounds) {
        if (bounds == null) {
            return null;
        }
        // Indices 1 and 0, then 3 and 2, swap the pairs back into LatLng's (latitude, longitude)
        // order; the array needs at least four entries.
        LatLngBounds.Builder b = LatLngBounds.builder();
        b.include(new LatLng(bounds[1], bounds[0]));
        b.include(new LatLng(bounds[3], bounds[2]));
        return b.build();
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal and a null never equals a non-null; otherwise a.equals(b) decides.
        return a == b || a != null && a.equals(b);
    }

    /**
     * The digest becomes a positive BigInteger because signum 1 reads the bytes as unsigned.
     * toString(16) drops leading zeros, so a digest whose first byte is 0x0a prints 31 digits
     * until the loop pads it back to 32.
     */
    public static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(s.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);
            while (md5.length() < 32) {
                md5 = "0" + md5; // pad to 32 hex digits
            }
            return md5;
        } catch (NoSuchAlgorithmException e) {
            L.error(e);
            // The checked exception is rethrown as unchecked, so callers need no handler.
            throw new RuntimeException(e);
        }
    }

    /**
     * If no activity can handle the VIEW intent, a dialog shows the URL instead, and its Copy URL
     * button puts the URL on the clipboard and confirms this with a toast.
     */
    public static void openURL(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(context)
                .setTitle("No browser detected")
                .setMessage("Birdata is attempting to open the following URL but cannot find any browser installed on your device:\n\n" + url)
                .setPositiveButton("OK", null)
                .setNeutralButton("Copy URL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("URL", url);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, "Copied to clipboard: " + url, Toast.LENGTH_SHORT).show();
                    };
                }).show();
        }
    }


    /**
     * Compares with the null-safe equals, so oneOf(null, "x", null) is true; an empty argument
     * list gives false.
     */
    public static boolean oneOf(Object a, Object... args) {
        for (Object b : args) {
            if (equals(a, b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole asset as UTF-8 text. The stream is closed even when reading fails, and a
     * missing asset surfaces as IOException to the caller.
     */
    public static String loadAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            return IOUtils.toString(in, Charsets.UTF_8);
        }
    }

    /**
     * Splits the text wherever the case changes. "fooBar" cuts before 'B' into ["foo", "Bar"]. In
     * "HTTPServer" the cut comes when lowercase 'e' appears at index 5, one character back at 4,
     * so a run of capitals gives its last capital to the next word: ["HTTP", "Server"]. Digits and
     * symbols count as not uppercase.
     */
    public static List<String> camelToWords(String str) {
        List<String> words = new ArrayList<>();
        char[] chars = str.toCharArray();
        int wordBeginIndex = 0;
        boolean lastWasUpperCase = false;
        for (int i = 0; i < chars.length; i++) {
            boolean isUpperCase = Character.isUpperCase(chars[i]);
            if (isUpperCase != lastWasUpperCase) {
                int cutIndex = isUpperCase ? i : i - 1;
                // This guard stops empty words, for example when the text starts with a capital
                // and the cut index is still 0.
                if (cutIndex > wordBeginIndex) {
                    words.add(str.substring(wordBeginIndex, cutIndex));
                    wordBeginIndex = cutIndex;
                }
            }
            lastWasUpperCase = isUpperCase;
        }
        // The remaining tail is always added, so the list is never empty and "" gives [""].
        words.add(str.substring(wordBeginIndex));
        return words;
    }
    /**
     * Upper-cases only the first character. The same string comes back when it is null, empty, or
     * starts with a character that has no distinct uppercase form.
     */
    public static String capitalise(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        char c = s.charAt(0);
        char cc = Character.toUpperCase(c);
        if (c == cc) {
            return s;
        }
        return cc + s.substring(1);
    }

    /**
     * "fooBarBaz" becomes "foo Bar Baz", then "foo bar baz", then "Foo bar baz"; "HTTPServer" ends
     * up as "Http server".
     */
    public static String camelToSpaced(String s) {
        return capitalise(String.join(" ", camelToWords(s)).toLowerCase());
    }

    /**
     * Joins the words with underscores and lower-cases the result, so "HTTPServer" becomes
     * "HTTP_Server" and then "http_server".
     */
    public static String camelToSnake(String s) {
        StringBuilder b = new StringBuilder();
        int i = 0;
        for (String word : camelToWords(s)) {
            if (i > 0) {
                b.append("_");
            }
            b.append(word);
            i++;
        }
        return b.toString().toLowerCase();
    }


    /**
     * The list is presized to the total element count so addAll never has to grow it; input order
     * and duplicates are kept.
     */
    @SafeVarargs
    public static <T> List<T> concat(List<T>... args) {
        int sum = 0;
        for (List list : args) {
            sum += list.size();
        }
        List<T> list = new ArrayList<T>(sum);
        for (List<T> l : args) {
            list.addAll(l);
        }
        return list;
    }

    /**
     * Creates a new formatter on each call, with no milliseconds and a literal "Z" appended
     * because the pattern itself writes no zone.
     */
    public static String formatISODateTimeUTC(Date date) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        s.setTimeZone(TimeZone.getTimeZone("UTC"));
        return s.format(date) + "Z";
    }

    public static String formatISOLocalDateTime(Date date) {
        // Uses the device's default time zone, and no offset is written. Locale.US keeps the
        // digits ASCII and the calendar Gregorian.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Magnitudes under 1000 print as plain digits. 1500 becomes 1.5, "%.3g" gives "1.50",
     * stripping leaves "1.5", and the result is "1.5k". 2,500,000 first scales to 2500, crosses
     * 999.5 and scales to 2.5, giving "2.5m".
     */
    public static String formatNumberAbbreviated(int n) {
        String suffixes = "km";
        if (Math.abs(n) < 1000) {
            return String.valueOf(n);
        }
        double scaled = n / 1000.0;
        int index = 0;
        // Each further division by 1000 moves to the next suffix letter. "m" is the last letter,
        // so larger values stay in millions.
        // From 999.5 on, three significant digits round up to 1000, which is the next letter's 1.
        while (Math.abs(scaled) >= 999.5 && index < suffixes.length() - 1) {
            index += 1;
            scaled /= 1000;
        }
        // Three significant digits, after which trailing zeros after a point and a dangling point
        // are cut. "1.50" becomes "1.5", "2.00" becomes "2" and "100" stays.
        String value = String.format("%.3g", scaled);
        int stripIndex = value.length() - 1;
        // The stripIndex > 0 bound stops the scan at the first character.
        while (stripIndex > 0 && value.indexOf('.') >= 0 && value.charAt(stripIndex) == '0') {
            stripIndex -= 1;
        }
        if (value.charAt(stripIndex) == '.') {
            stripIndex -= 1;
        }
        value = value.substring(0, stripIndex + 1);
        // Index 0 selects 'k' and index 1 selects 'm'.
        value = value + suffixes.charAt(index);
        return value;
    }

    /**
     * Has a single abstract method, so callers of count and first can pass lambdas.
     */
    public interface Predicate<T> {
        boolean test(T t);
    }

    /**
     * Counts matching items in iteration order; an empty collection gives 0.
     */
    public static <T> int count(Collection<T> items, Predicate<T> pred) {
        int count = 0;
        for (T item : items) {
            if (pred.test(item)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Returns the first match in iteration order, or null when nothing matches. A matching null
     * element also yields null, so the two cases look the same to the caller.
     */
    public static <T> T first(Collection<T> items, Predicate<T> pred) {
        for (T item : items) {
            if (pred.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The separator goes only between items: ["a", "b", "c"] with ", " gives "a, b, c", a single
     * item gets no separator, and an empty list gives "".
     */
    public static String join(String separator, List<String> items) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }
}

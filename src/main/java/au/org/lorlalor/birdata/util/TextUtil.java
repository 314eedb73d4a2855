package au.org.lorlalor.birdata.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
    /**
     * Matches a bracketed group with no ']' inside. Group 1 is the text between the brackets.
     */
    static final Pattern PLURAL_PATTERN = Pattern.compile("\\[([^]]+)\\]");
    static final Pattern CARDINAL_PATTERN = Pattern.compile("\\$[Ccd]");

    public static String plural(int n, String template) {
        // Handle plural eg, "[s]".
        // eg, plural(2, "cat[s]") -> "cats", plural(1, "cat[s]") -> "cat".
        // Can use an alternative format to support irregular plural forms, eg:
        // plural(2, "[mouse,mice]") -> "mice", plural(1, "[mouse,mice]") -> "mouse"
        StringBuffer sb = new StringBuffer();

        Matcher m = PLURAL_PATTERN.matcher(template);
        while(m.find()) {
            // Splits only at the first comma, so "[a,b,c]" gives singular "a" and plural "b,c".
            String[] parts = m.group(1).split(",", 2);
            if(parts.length == 2) {
                // Only n == 1 is singular. 0 and negative numbers use the plural form. The
                // replacement is not quoted, so a '$' or '\' inside brackets is read as a group
                // reference or escape.
                m.appendReplacement(sb, parts[n == 1 ? 0 : 1]);
            } else {
                m.appendReplacement(sb, n == 1 ? "" : parts[0]);
            }
        }
        m.appendTail(sb);
        String pluralized = sb.toString();

        // Handle cardinal numbers
        // Supported formats:
        // $d: n as a number.
        // $c: n as a number, or the word "no" in lowercase if it is zero.
        // $C: n as a number, or the word "No" capitalised if it is zero.
        sb = new StringBuffer();
        // Plural forms are resolved first, so the $ codes here are those left after that step.
        Matcher m2 = CARDINAL_PATTERN.matcher(pluralized);
        while(m2.find()) {
            String match = m2.group();
            switch(match) {
                case "$d":
                    m2.appendReplacement(sb, String.valueOf(n));
                    break;
                case "$c":
                    m2.appendReplacement(sb, n == 0 ? "no" : String.valueOf(n));
                    break;
                case "$C":
                    m2.appendReplacement(sb, n == 0 ? "No" : String.valueOf(n));
                    break;
            }
        }
        m2.appendTail(sb);

        return sb.toString();
    }

    public static String count(int n, String noun) {
        // A convenience method that prefixes the noun with n and applies plural(), eg:
        // count(0, "bird[s]") -> "0 birds"
        // count(1, "bird[s]") -> "1 bird"
        // count(2, "bird[s]") -> "2 birds"
        return plural(n, "$d " + noun);
    }
}

/*
 * Checks two Util formatters: number abbreviation for Home's stats and UTC timestamps for
 * sightings.
 */
package au.org.lorlalor.birdata.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Locale;

/** The formats that Home's stats and the sightings sent to the server rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    @Test
    public void abbreviatedNumbersKeepTheirWholeZeros() {
        // 100000 becomes 100k, keeping the zeros of the whole part.
        assertEquals("100k", Util.formatNumberAbbreviated(100000));
    }

    @Test
    public void isoTimestampsHaveAsciiDigitsInAnyLocale() {
        Locale before = Locale.getDefault();
        try {
            // Egyptian Arabic formats numbers with non-ASCII digits by default; the finally block
            // puts the old default back so later tests are not affected.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            assertEquals("1970-01-01T00:00:00Z", Util.formatISODateTimeUTC(new Date(0)));
        } finally {
            Locale.setDefault(before);
        }
    }
}

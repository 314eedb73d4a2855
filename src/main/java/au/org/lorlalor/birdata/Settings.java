package au.org.lorlalor.birdata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * App settings, all kept in the private "birdata" preferences file, one key per setting.
 */
public class Settings {
    private Settings() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("birdata", Context.MODE_PRIVATE);
    }

    /**
     * Written by the toggle in SettingsView. A key that was never written reads as off.
     */
    public static boolean adjustBrightness(Context context) {
        return prefs(context).getBoolean("adjust_brightness", false);
    }

    /**
     * A copy of the stored codes; the set returned by SharedPreferences must not be modified.
     */
    public static Set<String> favouriteProgramCodes(Context context) {
        return new HashSet<>(prefs(context).getStringSet("favourite_program_codes", Collections.<String>emptySet()));
    }

    public static void setFavouriteProgramCodes(Context context, Set<String> codes) {
        prefs(context).edit().putStringSet("favourite_program_codes", new HashSet<>(codes)).apply();
    }
}

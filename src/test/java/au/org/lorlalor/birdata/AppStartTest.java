/*
 * Builds the launcher MainActivity with nobody signed in and runs the main looper. It then checks
 * that the root view's stack holds the sign-in screen alone, and that the running version name was
 * written to the preferences under "last_run_version".
 */
package au.org.lorlalor.birdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import au.org.lorlalor.birdata.view.LoginView;
import au.org.lorlalor.birdata.view.RootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the phone's start opens the launcher activity on the sign-in screen when nobody is signed in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheSignInScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BirdataApplication);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-thread work that was posted during setup, so the assertions below read the
        // view stack after it has settled.
        shadowOf(Looper.getMainLooper()).idle();

        RootView root = activity.findViewById(R.id.root);
        assertTrue(root.currentView() instanceof LoginView);
        // A stack size of one means sign-in is the first and only screen, not a screen pushed over
        // another.
        assertEquals(1, root.stack.size());
        assertEquals(BuildConfig.VERSION_NAME, Settings.prefs(activity).getString("last_run_version", null));
    }
}

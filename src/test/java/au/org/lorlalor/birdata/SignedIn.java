package au.org.lorlalor.birdata;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.org.lorlalor.birdata.model.Survey;
import au.org.lorlalor.birdata.view.LoginView;
import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.SurveyDetailsView;
import au.org.lorlalor.birdata.view.SurveyListView;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper for the screens behind Home: starts the app, signs in through the real LoginView and
 * waits for Home; reads what a screen shows; puts surveys on the stand-in server and in the upload
 * queue the way the app does.
 */
final class SignedIn {
    static final String SITE = "http://127.0.0.1:" + Stub.PORT;

    private SignedIn() {
    }

    /** Starts MainActivity with an empty upload queue, signs in as the user and returns the root on Home. */
    static RootView home(String username) throws Exception {
        // The upload queue is static: it starts each test empty, as on a new install.
        for (Survey queued : UploadSurveyManager.INSTANCE.surveys()) UploadSurveyManager.INSTANCE.remove(queued.uuid);
        Field status = UploadSurveyManager.class.getDeclaredField("status");
        status.setAccessible(true);
        ((Map<?, ?>) status.get(null)).clear();
        return Stub.startSignedIn(username);
    }

    static void signOut() {
        BirdataAPI.INSTANCE.logout();
        System.setProperty("birdata.site.url", SITE);
    }

    /** A survey as the app reads it from JSON. */
    static Survey survey(String json) throws Exception {
        return new Survey(new JSONObject(json));
    }

    /** Submits the survey as the app does, and waits for the server's answer. */
    static void upload(Survey survey) throws Exception {
        Object[] done = new Object[1];
        BirdataAPI.INSTANCE.uploadSurvey(survey).success(v -> done[0] = true).fail(e -> done[0] = e);
        Stub.idleUntil(() -> done[0] != null);
        if (done[0] instanceof Exception) throw (Exception) done[0];
    }

    /**
     * Waits until the image view shows a bitmap of the given width. Picasso hands on its decoded
     * images in timed batches, so the clock runs meanwhile.
     */
    static void waitForImage(ImageView image, int width) throws InterruptedException {
        Stub.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width;
        });
    }

    /** From Home, opens My surveys and returns its list, which may still be loading. */
    static ListView openMySurveys(RootView root) throws Exception {
        root.currentView().findViewById(R.id.stat_survey_count).performClick();
        Stub.idleUntil(() -> root.currentView() instanceof SurveyListView);
        return root.currentView().findViewById(R.id.list);
    }

    /** From Home, opens the details of the newest survey whose row in My surveys shows the name. */
    static SurveyDetailsView openSurveyDetails(RootView root, String name) throws Exception {
        ListView list = openMySurveys(root);
        Stub.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(name)) {
                list.performItemClick(row, i, 0);
                break;
            }
        }
        Stub.idleUntil(() -> root.currentView() instanceof SurveyDetailsView);
        ListView details = root.currentView().findViewById(R.id.list);
        Stub.idleUntil(() -> details.getVisibility() == View.VISIBLE);
        return (SurveyDetailsView) root.currentView();
    }

    /** The shown view under root that shows the text, or null. */
    static View withText(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts a view shows, in the order they are laid out. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}

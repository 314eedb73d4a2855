package au.org.lorlalor.birdata;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.survey.ProgramSelectionView;
import au.org.lorlalor.birdata.view.survey.RecordSurveyView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Test helper for the survey screens: signs in through the real screens and finds views. */
public final class SurveyFlow {
    private SurveyFlow() {
    }

    public static RootView startSignedIn() throws Exception {
        // As on a phone, binding with no flags to the route service that isn't running connects
        // nothing (Robolectric would otherwise connect with a null binder).
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), TrackSurveyRouteService.class));
        RootView root = Stub.startSignedIn("demo");
        idle(() -> BirdataAPI.userInfo != null);
        return root;
    }

    public static void signOut() {
        BirdataAPI.INSTANCE.logout();
    }

    /**
     * Runs the main looper, letting its clock move on 100 ms at a time (the screens post delayed
     * work), until the condition holds, for up to 15 seconds.
     */
    public static void idle(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Record Survey on Home, then the program's row in the program list. */
    public static RecordSurveyView recordSurvey(RootView root, String programName) throws Exception {
        root.currentView().findViewById(R.id.record_survey_button).performClick();
        idle(() -> root.currentView() instanceof ProgramSelectionView);
        clickRow(root.currentView(), programName);
        idle(() -> root.currentView() instanceof RecordSurveyView);
        return (RecordSurveyView) root.currentView();
    }

    /** Clicks the row of the program list whose title reads text, ignoring indentation. */
    public static void clickRow(View programSelection, String text) throws Exception {
        RecyclerView list = programSelection.findViewById(R.id.list);
        list.scrollToPosition(0);
        idle(() -> true);
        for (int i = 0; i < 40; i++) {
            for (View row : children(list)) {
                TextView title = row.findViewById(R.id.title);
                if (title != null && title.getText().toString().trim().equals(text)) {
                    row.performClick();
                    idle(() -> true);
                    return;
                }
            }
            list.scrollBy(0, 300);
            idle(() -> true);
        }
        throw new AssertionError("no row " + text);
    }

    /** The titles of the program list's rows, top to bottom. */
    public static List<String> rowTitles(View programSelection) throws Exception {
        RecyclerView list = programSelection.findViewById(R.id.list);
        list.scrollToPosition(0);
        idle(() -> true);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            for (View row : children(list)) {
                TextView title = row.findViewById(R.id.title);
                String t = title == null ? null : title.getText().toString();
                if (t != null && !t.isEmpty() && !titles.contains(t)) titles.add(t);
            }
            if (!list.canScrollVertically(1)) break;
            list.scrollBy(0, 300);
            idle(() -> true);
        }
        return titles;
    }

    public static List<View> children(ViewGroup group) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) out.add(group.getChildAt(i));
        return out;
    }

    public static List<View> descendants(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup) {
            for (View child : children((ViewGroup) view)) out.addAll(descendants(child));
        }
        return out;
    }

    /** The first shown view of the type that passes the test. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        for (View v : descendants(root)) {
            if (type.isInstance(v) && v.isShown() && test.test(type.cast(v))) return type.cast(v);
        }
        return null;
    }

    /** Taps the row that reads text in the list of the dialog shown last. */
    public static void chooseInDialog(String text) throws Exception {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = find(dialog.getWindow().getDecorView(), android.widget.ListView.class, l -> true);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, TextView.class, t -> t.getText().toString().equals(text)) != null || descendants(row).stream()
                    .anyMatch(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text))) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle(() -> true);
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /** Clicks a button of the dialog shown last. */
    public static void dialogButton(int which) throws Exception {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle(() -> true);
    }

    /** The view's top on the screen, in pixels. */
    public static int screenTop(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /** The shown text view that reads text. */
    public static TextView text(View root, String text) {
        return find(root, TextView.class, t -> t.getText().toString().equals(text));
    }
}

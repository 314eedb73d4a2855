/*
 * Takes a signed-in user to the details of a new Magpie sighting and adds two photos, one through
 * the camera path and one through the gallery path. It then deletes the first photo from the photo
 * detail screen. The camera is answered by writing JPEG bytes to the content URI in its intent;
 * the gallery by inserting a media-store image and returning its URI as clip data. Both answers go
 * through the activity's result handling, and the test checks the bytes stored under each photo's
 * id and which thumbnail remains. The After method logs out of the shared API so the next test
 * starts with no session.
 */
package au.org.lorlalor.birdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import au.org.lorlalor.birdata.model.field.MediaField;
import au.org.lorlalor.birdata.view.RootView;
import au.org.lorlalor.birdata.view.field.MediaFieldView;
import au.org.lorlalor.birdata.view.field.PhotoDetailView;
import au.org.lorlalor.birdata.view.survey.SightingDetailsView;
import au.org.lorlalor.birdata.view.survey.SpeciesSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

/** J18: photos of a sighting from the camera and the picker, shown and deleted in PhotoDetailView. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private MainActivity activity;
    private RootView root;

    @Before
    public void start() throws Exception {
        // The activity is taken from the root, so camera and picker intents are read from the same
        // activity that started them.
        root = Stub.startSignedIn("alex");
        activity = (MainActivity) root.activity;
    }

    @After
    public void signOut() {
        BirdataAPI.INSTANCE.logout();
    }

    /** Home, Record survey, the general program, Sightings, species search, "Magpie": the sighting's details. */
    private SightingDetailsView openSightingDetails() throws Exception {
        View survey = SurveyFlow.recordSurvey(root, "General Birdata Survey");
        SurveyFlow.text(survey, "Sightings").performClick();
        SurveyFlow.idle(() -> survey.findViewById(R.id.record_survey_sightings_view) != null);
        // No point was chosen: the app says so, and the user carries on.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        survey.findViewById(R.id.record_survey_sightings_view).findViewById(R.id.search_button).performClick();
        Stub.idleUntil(() -> root.currentView() instanceof SpeciesSearchView);
        ((EditText) root.currentView().findViewById(R.id.search)).setText("Magpie");
        // The results list fills only after the search text changes, so the test waits for a
        // nonzero count before clicking the first row.
        Stub.idleUntil(() -> ((ListView) root.currentView().findViewById(R.id.results)).getCount() > 0);
        shadowOf((ListView) root.currentView().findViewById(R.id.results)).performItemClick(0);
        Stub.idleUntil(() -> root.currentView() instanceof SightingDetailsView);
        return (SightingDetailsView) root.currentView();
    }

    /**
     * Encodes a blank bitmap of the given size as JPEG at quality 90. The sizes 40 by 30 and 30 by
     * 40 give the two photos different bytes, so each saved file can be matched to its source.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Taps "Add Photo" and picks a source in the "Select Source" dialog. */
    private ShadowActivity.IntentForResult addPhotoFrom(MediaFieldView photos, String source) {
        SurveyFlow.text(photos, "Add Photo").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView sources = dialog.getListView();
        // Clicks each row whose label equals the source; if no label matches, no row is clicked
        // and no intent is started for that source.
        for (int i = 0; i < sources.getCount(); i++) {
            if (sources.getItemAtPosition(i).equals(source)) shadowOf(sources).performItemClick(i);
        }
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static List<ImageView> thumbnails(MediaFieldView photos) {
        ViewGroup grid = photos.findViewById(R.id.thumbnails);
        List<ImageView> images = new java.util.ArrayList<>();
        // Only ImageView children count as thumbnails; any other kind of child in the grid is
        // skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof ImageView) images.add((ImageView) grid.getChildAt(i));
        }
        return images;
    }

    @Test
    public void photosFromTheCameraAndThePickerAreSavedShownAndDeleted() throws Exception {
        // Makes the device report a camera before the Select Source dialog is built, because
        // addPhotoFrom looks for a "Camera" row.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        SightingDetailsView details = openSightingDetails();
        // The "Photos" label sits two levels inside the MediaFieldView, so the label's parent's
        // parent is the field itself.
        MediaFieldView photos = (MediaFieldView) ((View) SurveyFlow.text(details, "Photos").getParent()).getParent();

        // The camera app writes its photo to the content URI it was given, then answers OK.
        ShadowActivity.IntentForResult camera = addPhotoFrom(photos, "Camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        byte[] taken = jpeg(40, 30);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(taken);
        }
        // The OK answer carries an empty intent, so the photo can only come from the URI that the
        // app placed in the camera intent.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        Stub.idleUntil(() -> thumbnails(photos).size() == 1);

        // The picker answers with the URIs of images in the media store.
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_1000.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        byte[] pickedBytes = jpeg(30, 40);
        try (OutputStream out = activity.getContentResolver().openOutputStream(picked)) {
            out.write(pickedBytes);
        }
        ShadowActivity.IntentForResult picker = addPhotoFrom(photos, "Photo Gallery");
        Intent answer = new Intent();
        // The URI is returned as clip data, the form a picker uses when it can return several
        // items.
        answer.setClipData(ClipData.newRawUri(null, picked));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        Stub.idleUntil(() -> thumbnails(photos).size() == 2);

        // The key order is taken as the order the photos were added: the camera photo first, then
        // the picked one. The two byte checks below depend on that order.
        List<UUID> ids = new java.util.ArrayList<>(photos.getDisplayedItems().keySet());
        // The "full" file under each id must match the written bytes exactly, which shows that
        // each source image was stored whole.
        assertArrayEquals(taken, Files.readAllBytes(MediaField.Companion.mediaPath(activity, ids.get(0), "full").toPath()));
        assertArrayEquals(pickedBytes, Files.readAllBytes(MediaField.Companion.mediaPath(activity, ids.get(1), "full").toPath()));

        // Tapping the first photo shows it; Delete, confirmed, removes it from the sighting.
        thumbnails(photos).get(0).performClick();
        Stub.idleUntil(() -> root.currentView() instanceof PhotoDetailView);
        PhotoDetailView detail = (PhotoDetailView) root.currentView();
        // The title bar's first item is taken to be Delete; the confirmation button's text,
        // checked below, bears that out.
        detail.getTitleBar().items().getChildAt(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming pops the detail screen back to the same details view. The grid then shrinks
        // to just the picked photo.
        Stub.idleUntil(() -> root.currentView() == details);
        Stub.idleUntil(() -> thumbnails(photos).size() == 1);
        assertEquals(List.of(ids.get(1)), List.copyOf(photos.getDisplayedItems().keySet()));
        // isShown needs the remaining thumbnail and all of its ancestors to be visible, which is
        // more than just being a child of the grid.
        assertTrue(thumbnails(photos).get(0).isShown());
    }
}

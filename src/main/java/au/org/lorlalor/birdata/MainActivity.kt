/*
 * Single activity that hosts a RootView layout and forwards lifecycle, back, low-memory,
 * saved-state and activity-result events to it. Camera capture and media picking use activity
 * result launchers whose results go to the RecordSurveyView found in the root view, if one is
 * present. Permission results for that view's two request codes are routed to it the same way.
 * isPaused is false only between onResume and onPause.
 */
package au.org.lorlalor.birdata

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import au.org.lorlalor.birdata.extensions.wapest.WAPestSpecies
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.MediaUtil
import au.org.lorlalor.birdata.view.RootView
import au.org.lorlalor.birdata.view.survey.RecordSurveyView

import com.google.android.gms.maps.MapsInitializer

import io.sentry.Sentry

class MainActivity : AppCompatActivity() {
    var isPaused = true

    /**
     * Remembered here because the TakePicture result callback reports only a success flag, not the
     * URI.
     */
    private var takePictureUri: Uri? = null

    fun takePicture() {
        // When createMediaUri returns null, nothing is launched and the stored URI becomes null.
        takePictureUri = MediaUtil.createMediaUri(this)?.also { uri ->
            takePictureLauncher.launch(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before content is added, so this comes
        // ahead of super.onCreate and setContentView.
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(
                Color.TRANSPARENT,
            ),
        )
        setContentView(R.layout.activity_main)

        WAPestSpecies.setContext(this)

        // Set before init so the root view already has its activity during setup.
        rootView().activity = this

        // Only a fresh start calls init; a recreated activity gets the root view's onCreate with
        // the saved bundle from onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            rootView().init()
        }

        try {
            // Failures are logged and reported to Sentry rather than ending startup.
            MapsInitializer.initialize(applicationContext)
        } catch (e: Exception) {
            L.error(e)
            Sentry.captureException(e)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        rootView().onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for requests 1 and 2 are handled by the survey view.
        if (requestCode == RecordSurveyView.LOCATION_PERMISSION_REQUEST_CODE || requestCode == RecordSurveyView.NOTIFICATION_PERMISSION_REQUEST_CODE) {
            val recordSurveyView = rootView().findView(RecordSurveyView::class.java)
            recordSurveyView?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Result launchers must be registered before the activity starts, which property initialisers
     * satisfy; the picker allows at most five items.
     */
    val pickMultipleVisualMedia = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxItems = 5)) { uris ->
        val recordSurveyView = rootView().findView(RecordSurveyView::class.java)
        recordSurveyView?.handlePickMultipleVisualMedia(uris)
    }

    /**
     * A successful capture goes through the same handler as picked media, as a one-item list;
     * failed or cancelled captures are dropped.
     */
    val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
        takePictureUri?.let { uri ->
            if (success) {
                val recordSurveyView = rootView().findView(RecordSurveyView::class.java)
                recordSurveyView?.handlePickMultipleVisualMedia(listOf(uri))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        // The settings item is reported as handled without doing anything.
        if (id == R.id.action_settings) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun rootView() : RootView {
        // The cast throws if the root layout view is not a RootView.
        return findViewById<View>(R.id.root) as RootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        rootView().onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // back(true) returning true means the root view consumed the press; otherwise the default
        // back handling runs.
        if (!rootView().back(true)) {
            super.onBackPressed()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        rootView().onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        rootView().onDestroy()
    }

    override fun onPause() {
        super.onPause()
        rootView().onPause()
        isPaused = true
    }

    override fun onResume() {
        // Cleared before super.onResume and the root view's onResume, so code run there already
        // sees the activity as active.
        isPaused = false
        super.onResume()
        rootView().onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        rootView().onSaveInstanceState(outState)
    }
}

/*
 * Shows a MediaField as a grid of photo thumbnails followed by an add button. setField subscribes
 * the view, and every change rebuilds the grid in update. The rebuild reuses thumbnails cached in
 * displayedItems by id and drops any whose id is no longer in the list. The add button saves the
 * field's path to preferences and then asks MainActivity to take a picture or open the photo
 * picker, so results arrive through that activity rather than this view. Tapping a thumbnail
 * pushes a PhotoDetailView for that item onto the root view.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.gridlayout.widget.GridLayout
import au.org.lorlalor.birdata.MainActivity
import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.Settings
import au.org.lorlalor.birdata.databinding.FieldMediaBinding
import au.org.lorlalor.birdata.model.field.MediaField
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.MediaUtil
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.util.activity
import com.bumptech.glide.Glide
import com.renlevan.bind.Subscriber
import java.util.UUID
import kotlin.math.max

class MediaFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), FieldView<MediaField>, Subscriber<List<UUID>?> {

    internal lateinit var field: MediaField
    /**
     * There is one column per 180 dp of screen width, and never fewer than one. A 412 dp wide
     * screen gives 2.
     */
    private val columnCount = max(1, (context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density / 180f).toInt())
    protected var binding: FieldMediaBinding
    private val margin: Int

    /**
     * Thumbnails are keyed by media id and kept across updates, so existing image views are reused
     * instead of being rebuilt.
     */
    var displayedItems: MutableMap<UUID, ImageView> = mutableMapOf()

    init {
        binding = FieldMediaBinding.inflate(LayoutInflater.from(context), this, true)
        getChildAt(0).isClickable = false
        // Photo columns alternate with Space columns, so 2 photo columns need 3 grid columns.
        binding.thumbnails.columnCount = columnCount * 2 - 1
        margin = ViewUtil.dp(this, 8f).toInt()
    }

    private val addButton by lazy {
        Button(ContextThemeWrapper(context, R.style.MediaAddButton)).apply {
            text = "Add Photo"
            stateListAnimator = null
            setOnClickListener {
                val activity = context.activity
                if (activity is MainActivity) {
                    // The field's path is saved before any picker opens. Nothing in this view
                    // reads it back.
                    Settings.prefs(context).edit().putString("last_image_picker_field_path", field.path()).apply()
                    showMediaSourceSelectionDialog()
                } else {
                    L.debug("Couldn't get reference to activity")
                }
            }
            setLayoutParams(this)
        }
    }

    override fun setField(field: MediaField) {
        this.field = field

        binding.fieldLabel.text = field.label

        field.value.subscribe(this)
    }

    override fun changed(newValue: List<UUID>?) {
        update()
    }

    private fun imageView(id: UUID): ImageView {
        return ImageView(context).apply {
            adjustViewBounds = false
            setOnClickListener {
                field.value.get()?.let {
                    // The position is looked up at click time, because removals can shift indexes
                    // after the view was made.
                    val itemIndex = it.indexOf(id)
                    val detailView = PhotoDetailView(context)
                    detailView.setField(field, itemIndex)
                    ViewUtil.root(this).push(detailView, true)
                }
            }
            Glide.with(context)
                    .load(MediaField.mediaPath(context, id, "full"))
                    .fitCenter()
                    .into(this)

            setLayoutParams(this)
        }
    }

    private fun launchCameraInterface() {
        val activity = context.activity
        if (activity is MainActivity) {
            activity.takePicture()
        }
    }

    private fun launchPhotoPicker() {
        val activity = context.activity
        if (activity is MainActivity) {
            activity.pickMultipleVisualMedia?.launch(PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    .build())
        }
    }

    private fun showMediaSourceSelectionDialog() {
        // Without a camera, the source dialog is skipped and the gallery picker opens directly.
        if (!MediaUtil.isCameraAvailable(context)) {
            launchPhotoPicker()
            return
        }

        AlertDialog.Builder(context)
                .setTitle("Select Source")
                .setItems(arrayOf("Camera", "Photo Gallery")) { _, i ->
                    if (i == 0) {
                        launchCameraInterface()
                    } else {
                        launchPhotoPicker()
                    }
                }
                .show()
    }

    private fun setLayoutParams(view: View) {
        // Zero width with weight 1 makes cells share the row width equally, and each cell is 100
        // dp tall.
        view.setLayoutParams(GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
            width = 0
            height = ViewUtil.dp(view, 100f).toInt()
            topMargin = margin
        })
    }

    private fun space(): Space {
        return Space(context).apply {
            minimumWidth = margin
            minimumHeight = margin
        }
    }

    private fun update() {
        // All children are detached first, so cached thumbnails can be added again without still
        // having a parent.
        binding.thumbnails.removeAllViews()
        // A null list is treated as empty.
        val media = field.value.get() ?: mutableListOf()
        media.forEachIndexed { index, id ->
            if (index % columnCount > 0) {
                binding.thumbnails.addView(space())
            }
            val imageView = this.displayedItems.getOrElse(id) {
                val imageView = imageView(id)
                this.displayedItems[id] = imageView
                imageView
            }
            binding.thumbnails.addView(imageView)
        }

        // Cached thumbnails whose ids have left the list are forgotten.
        this.displayedItems.keys.subtract(media.toSet()).forEach {
            this.displayedItems.remove(it)
        }

        // When the last row is not full, a spacer comes before the add button so the button lands
        // in the next photo column. With 2 columns and 3 photos, the button sits beside the third
        // photo.
        if (media.size % columnCount > 0) {
            binding.thumbnails.addView(space())
        }

        if (field.canAddItem()) {
            binding.thumbnails.addView(addButton)
        }

        // With no photos, a spacer and an empty weighted cell follow the button. With 2 columns
        // this fills the row, so the button keeps one photo column's width.
        if (media.isEmpty()) {
            binding.thumbnails.addView(space())
            binding.thumbnails.addView(Space(context).apply {
                setLayoutParams(this)
            })
        }
    }

    override fun fieldClass(): Class<MediaField> {
        return MediaField::class.java
    }
}

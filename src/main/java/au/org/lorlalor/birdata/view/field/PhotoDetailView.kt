/*
 * Shows one photo, picked by index from a media field's list of GUIDs, in a zoomable image view.
 * The title bar's icon pops the navigation stack. The Delete button asks for confirmation, then
 * removes that GUID from the field, tells UploadMediaManager to drop the media, and pops. Saved
 * state keeps only the index and not the field. On restore, a parent that is a ChildViewBinder is
 * asked to bind this view again.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import au.org.lorlalor.birdata.UploadMediaManager
import au.org.lorlalor.birdata.databinding.PhotoDetailViewBinding
import au.org.lorlalor.birdata.model.field.MediaField
import au.org.lorlalor.birdata.util.ViewUtil

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.renlevan.android.ChildViewBinder
import com.renlevan.android.NavigationView
import com.renlevan.android.TitleBar

import java.io.Serializable

class PhotoDetailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), NavigationView.HasTitleBar, NavigationView.NavigationChildView {

    private val titleBar: TitleBar
    override fun getTitleBar() = titleBar
    /**
     * This is the position in the field's GUID list, and it is null until setField runs or state
     * is restored.
     */
    var index: Int? = null
    private var navigationView: NavigationView? = null
    private var field: MediaField? = null

    override fun setNavigationView(navigationView: NavigationView) {
        this.navigationView = navigationView
    }

    /**
     * The state must be the Bundle built by onSaveInstanceState, because any other type makes the
     * cast throw.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        // If the index was never set, the stored null reads back as null.
        index = bundle.getSerializable("index") as? Int
        // The parent can be found only if setNavigationView was called before the restore, and
        // otherwise no rebinding happens.
        val parent = navigationView?.parentOf(this)
        if (parent is ChildViewBinder)
            parent.bindChild(this)
    }

    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putSerializable("index", index as Serializable?)
        return bundle
    }

    private val binding: PhotoDetailViewBinding

    init {
        titleBar = TitleBar(context)
        titleBar.setTitle("")
        titleBar.icon().setOnClickListener {
            // The root is asserted non-null, so this throws if the view is not attached under a
            // navigation root.
            ViewUtil.root(it)!!.pop(true)
        }
        binding = PhotoDetailViewBinding.inflate(LayoutInflater.from(context), this, true)

        //Rotate based on the image's EXIF metadata
        binding.photoView.orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF

        val deleteButton = titleBar.createButton("Delete")
        deleteButton.setOnClickListener{
            AlertDialog.Builder(context)
                    .setTitle("Delete photo")
                    .setPositiveButton("Delete") { _, _ ->
                        val index = this.index
                        val field = this.field
                        var guids = field?.value?.get()
                        if (index != null && guids != null) {
                            // The list is copied, so the field receives a new list through set and
                            // the stored list is never changed in place.
                            guids = guids.toMutableList()
                            // The index must lie inside the list, or removeAt throws. The removed
                            // GUID is then handed to the upload manager.
                            val guid = guids.removeAt(index)
                            this.field?.value?.set(guids)
                            UploadMediaManager.removeMedia(guid)
                        }

                        // The view pops even when nothing was deleted because the index or list
                        // was null.
                        ViewUtil.root(this)!!.pop(true)
                    }
                    .setNegativeButton("Cancel") { _, _ -> }.show()
        }
        titleBar.items().addView(deleteButton)
    }

    fun setField(field: MediaField, index: Int) {
        this.field = field
        this.index = index
        val guids = field.value.get()
        // If there is no list, nothing is shown, but an index past the end throws.
        val guid = guids?.get(index)
        if (guid != null) {
            // The path is built from the GUID and the "full" variant name.
            val file = MediaField.mediaPath(context, guid, "full")
            binding.photoView.setImage(ImageSource.uri(Uri.fromFile(file)))
        }
    }
}

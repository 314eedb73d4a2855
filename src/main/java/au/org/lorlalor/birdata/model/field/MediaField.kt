/*
 * Holds a list of media UUIDs as a field value and keeps each item's files on disk. Values pass
 * through JSON as an array of UUID strings. Each UUID gets its own directory under the app's
 * "media" folder, where files named "full", "type" and "thumbnail" live side by side. saveImage
 * writes "full" and "type", and loadThumbnail reads "thumbnail". generateThumbnail works from any
 * file path, correcting EXIF orientation and scaling the image down to fit a maximum dimension.
 */
package au.org.lorlalor.birdata.model.field

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import au.org.lorlalor.birdata.util.JSONUtil
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.safeToListOfStrings
import org.apache.commons.io.IOUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import kotlin.math.abs

class MediaField : Field<List<UUID>> {
     val maxCount: Int?

    constructor(json: JSONObject): super(json) {
        // A null limit means canAddItem allows any number of items.
        maxCount = JSONUtil.optInt(json, "maxCount")
    }

    constructor(name: String, sortIndex: Int?): super(name, sortIndex) {
        maxCount = null
    }

    override fun jsonValue(value: Any?) {
        // Input that is not a JSONArray sets the value to null. Strings rejected by
        // UUID.fromString are skipped one by one, so one bad entry does not discard the rest of
        // the list.
        this.value.set((value as? JSONArray)?.safeToListOfStrings()?.mapNotNull { strUUID ->
            try {
                UUID.fromString(strUUID)
            } catch (ex: IllegalArgumentException) {
                null
            }
        })
    }

    override fun jsonValue(): JSONArray? {
        // A null value gives null here, not an empty array.
        return value.get()?.map { uuid -> uuid.toString() }?.let { JSONUtil.jsonArrayOfStrings(it) }
    }

    fun itemCount(): Int {
        return value.get()?.size ?: 0
    }

    override fun formattedValue(): String {
        return when(val count = itemCount()) {
            0 -> "No items"
            1 -> "1 item"
            else -> "$count items"
        }
    }

    fun canAddItem(): Boolean {
        // For example, a maxCount of 3 with 3 items returns false.
        return itemCount() < (maxCount ?: Int.MAX_VALUE)
    }

    companion object {
        fun mediaDirectory(context: Context): File {
            // mkdirs runs on every call so the directory exists before anything is written into
            // it.
            return File(context.filesDir, "media").apply { mkdirs() }
        }

        fun mediaPath(context: Context, uuid: UUID, type: String): File {
            // Makes the per-UUID directory, then names a file inside it, for example
            // media/<uuid>/full.
            return File(mediaDirectory(context), uuid.toString()).apply { mkdirs() }.resolve(type)
        }

        /**
         * copy the source into media storage, converting HEIC to JPEG where possible
         */
        fun saveImage(context: Context, sourceUri: Uri, uuid: UUID) {
            val mimeType = context.contentResolver.getType(sourceUri)
            // Only HEIC is re-encoded. If that fails, the error is logged and control falls
            // through to the byte copy below, which rewrites "full" and records the original MIME
            // type.
            if (mimeType == "image/heic") {
                try {
                    val source = ImageDecoder.createSource(context.contentResolver, sourceUri)
                    val bitmap = ImageDecoder.decodeBitmap(source)
                    mediaPath(context, uuid, "full").outputStream().use { os ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os)
                    }
                    // The recorded type must say JPEG because the stored bytes no longer match the
                    // source's MIME type.
                    mediaPath(context, uuid, "type").writeText("image/jpeg")
                    return
                } catch (ex: Exception) {
                    L.error("Failed to convert HEIC to JPEG, will upload as HEIC", ex)
                }
            }

            context.contentResolver.openInputStream(sourceUri).use { `is` ->
                mediaPath(context, uuid, "full").outputStream().use { os -> IOUtils.copy(`is`, os) }
            }
            // When the resolver reports no type, no "type" file is written.
            mimeType?.let { mediaPath(context, uuid, "type").writeText(it) }
        }

        fun loadThumbnail(context: Context, uuid: UUID): Bitmap? {
            val path = mediaPath(context, uuid, "thumbnail")
            // decodeFile returns null when the file is missing or cannot be decoded.
            return BitmapFactory.decodeFile(path.path)
        }

        fun orientationMatrix(path: String): Matrix {
            val matrix = Matrix()
            // When the tag is missing, the value is NORMAL and the matrix stays the identity.
            val orientation = ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            L.debug("orientation: $orientation")

            // Orientations not listed here, such as transpose and transverse, also leave the
            // identity.
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
                else ->  {}
            }

            return matrix
        }

        fun generateThumbnail(path: String, maxDimension: Int): Bitmap {
            val matrix = orientationMatrix(path)

            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true

            // load bounds (so we can get the dimensions)
            BitmapFactory.decodeFile(path, options)

            // apply transform to dimension vector
            val dimensionVector = floatArrayOf(options.outWidth.toFloat(), options.outHeight.toFloat())

            // mapVectors ignores translation, and a 90 or 270 degree rotation swaps the axes and
            // can negate them. For example, 4000x3000 rotated 90 degrees becomes about (-3000,
            // 4000), hence the abs below.
            matrix.mapVectors(dimensionVector)

            val width = abs(dimensionVector[0].toInt())
            val height = abs(dimensionVector[1].toInt())

            L.debug("original dimensions: $width, $height")

            // calculate a sample size to reduce memory use while decoding
            var currentSample = 2
            // Doubles the sample until either side falls to maxDimension or below, then halves it
            // once. The result is the largest power of two that keeps both sides above
            // maxDimension, or 1. For example, 4000x3000 with a maximum of 200: at 16 the height
            // is 187, so the sample is 8.
            while ((width / currentSample > maxDimension) && (height / currentSample > maxDimension))
                currentSample *= 2

            currentSample /= 2

            L.debug("sample size: $currentSample")

            options.inJustDecodeBounds = false
            options.inSampleSize = currentSample

            val bitmap = BitmapFactory.decodeFile(path, options)

            // calc the target dimensions for the final image
            val targetWidth = if (width > height) maxDimension else (width * maxDimension / height)
            // The longer side becomes maxDimension and the other is scaled by integer division, so
            // 4000x3000 with 200 gives 200x150. A square gives maxDimension on both sides.
            val targetHeight = if (width >= height) (height * maxDimension / width) else maxDimension

            L.debug("target dimensions: $targetWidth, $targetHeight")

            // After a full decode, outWidth and outHeight hold the sampled size of the unrotated
            // image, for example 500x375. That size is the source rectangle passed to
            // createBitmap.
            val sampledWidth = options.outWidth
            val sampledHeight = options.outHeight

            L.debug("sampled dimensions: $sampledWidth, $sampledHeight, (${bitmap.width}, ${bitmap.height})")

            val transform = Matrix()

            // offset the bitmap to it's centre
            transform.setTranslate(-sampledWidth.toFloat() / 2f, -sampledHeight.toFloat() / 2f)

            // Multiplying by the sample gives a scale relative to the decoded bitmap. For example,
            // 200*8/4000 = 0.4, which turns the sampled 500 into 200.
            val scale = (targetWidth.toFloat() * currentSample) / width

            // The orientation is applied while the image is centred on the origin, so rotating or
            // flipping it does not move it off canvas.
            transform.postConcat(matrix)

            L.debug("scale $scale")

            // then apply scale to the desired dimensions
            transform.postScale(scale, scale)

            // then offset back to the desired size
            transform.postTranslate(targetWidth.toFloat() / 2f, targetHeight.toFloat() / 2f)

            // Filtering is enabled, so the downscale is smoothed. The output comes out at roughly
            // targetWidth x targetHeight.
            return Bitmap.createBitmap(bitmap, 0, 0, sampledWidth, sampledHeight, transform, true)
        }
    }
}

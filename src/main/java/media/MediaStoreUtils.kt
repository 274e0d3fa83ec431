package media

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import android.content.Context

/**
 * Looks up and creates images in the device's shared photo collection.
 */
object MediaStoreUtils {

    /**
     * Creates an empty JPEG entry named [displayName] in the shared pictures collection and
     * returns its URI to write to, or null when the collection gives no place to write to or the
     * fragment is detached.
     */
    @JvmStatic
    fun createImageUri(fragment: Fragment, displayName: String): Uri? {
        val context = fragment.context ?: return null
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        return try {
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The URIs of the images taken between [fromMillis] and [toMillis] (epoch milliseconds,
     * both inclusive), oldest first. Empty when nothing was found or the photos can't be read.
     */
    @JvmStatic
    fun findImages(context: Context, fromMillis: Long, toMillis: Long): List<Uri> {
        val result = mutableListOf<Uri>()
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val selection = "${MediaStore.Images.Media.DATE_TAKEN} >= ? AND ${MediaStore.Images.Media.DATE_TAKEN} <= ?"
        val args = arrayOf(fromMillis.toString(), toMillis.toString())
        try {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                args,
                "${MediaStore.Images.Media.DATE_TAKEN} ASC"
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                while (cursor.moveToNext()) {
                    result.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn)))
                }
            }
        } catch (e: SecurityException) {
            // No permission to read the photos
        }
        return result
    }
}

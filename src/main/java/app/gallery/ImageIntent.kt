package app.gallery

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import java.io.File
import java.io.IOException

/**
 * Hands images over to the device's photo collection.
 */
object ImageIntent {

    /**
     * Saves [bitmap] as a JPEG named [fileName] (by default a time-stamped name) to the shared
     * pictures collection. Returns false when the
     * collection gives no place to write to or the bitmap cannot be encoded; a failing write
     * throws [IOException].
     */
    @JvmStatic
    @Throws(IOException::class)
    @JvmOverloads
    fun saveImage(context: Context, bitmap: Bitmap, fileName: String = "image_${System.currentTimeMillis()}.jpg"): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        val written = try {
            resolver.openOutputStream(uri)?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            } ?: false
        } catch (e: IOException) {
            resolver.delete(uri, null, null)
            throw e
        }
        if (!written) {
            resolver.delete(uri, null, null)
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return true
    }

    /**
     * The shared pictures folder that [saveImage] writes to, or null while [fragment] is not
     * attached or the folder is not there (and [create] is false or creating it fails).
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getMediaFolder(fragment: Fragment, create: Boolean): File? {
        if (fragment.context == null) return null
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) ?: return null
        if (!folder.exists() && !(create && folder.mkdirs())) return null
        return folder
    }
}

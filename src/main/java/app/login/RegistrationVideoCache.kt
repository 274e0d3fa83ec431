/*
 * Copies a raw video resource into the app cache and reports its path; the copy is written to a
 * ".part" file and renamed afterwards, so the final name appears only with complete content.
 */
package app.login

import android.content.Context
import java.io.File

/** Copies the registration background video (raw resource "registration__video") into the cache. */
object RegistrationVideoCache {
    private const val RAW_NAME = "registration__video"
    private const val FILE_NAME = "registration_video.mp4"

    @JvmStatic
    fun cacheRegistrationVideo(context: Context) {
        val resId = context.resources.getIdentifier(RAW_NAME, "raw", context.packageName)
        val target = File(context.cacheDir, FILE_NAME)
        // A resource id of 0 means no such resource exists.
        if (resId == 0 || target.exists()) return
        val partial = File(context.cacheDir, "$FILE_NAME.part")
        context.resources.openRawResource(resId).use { input ->
            partial.outputStream().use { input.copyTo(it) }
        }
        partial.renameTo(target)
    }

    /**
     * Null until a copy has been renamed into place.
     */
    @JvmStatic
    fun getVideoPath(context: Context): String? =
        File(context.cacheDir, FILE_NAME).takeIf { it.isFile }?.absolutePath
}

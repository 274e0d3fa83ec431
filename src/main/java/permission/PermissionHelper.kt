/*
 * Wraps Android runtime permission checks and requests for camera, location, storage and
 * notifications, and tags each request with a fixed request code. A request method returns true
 * when the permission is already held. Otherwise it starts the system dialog and returns false, so
 * the caller has to wait for its permission-result callback and pass the arrays on to
 * handleCameraPermissionResult or handlePermissionResult. Those two route by request code to
 * processPermissionResult, which checks every grant, refreshes the location-dependent caches after
 * a location grant and may show a denial toast.
 */
package permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import cache.BookmarkCacheManager
import cache.FeedCacheManager
import cache.LastLocationCache
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Little helper class to handle Android permissions
 */
object PermissionHelper {

    /**
     * Requests CAMERA with request code 14, the only code handleCameraPermissionResult accepts. A
     * false result means the answer arrives later through the fragment's permission-result
     * callback.
     */
    @JvmStatic
    fun requestCameraPermission(fragment: Fragment): Boolean {
        val context = fragment.requireContext()

        if (!hasCameraPermission(context)) {
            val permissions = arrayOf(
                Manifest.permission.CAMERA
            )

            fragment.requestPermissions(permissions, 14)

            return false
        }

        return true
    }

    /**
     * Requests fine and coarse location together whenever either one is missing. With the default
     * code 12, handlePermissionResult shows the location-denied toast on refusal; with code 11,
     * passed by requestLocationPermissionPrimary, it does not.
     */
    @JvmStatic
    @JvmOverloads
    fun requestLocationPermission(fragment: Fragment, requestCode: Int = 12): Boolean {
        val context = fragment.requireContext()

        if (!hasLocationPermission(context)) {
            val permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )

            fragment.requestPermissions(permissions, requestCode)

            return false
        }

        return true
    }

    @JvmStatic
    fun requestLocationPermissionPrimary(fragment: Fragment): Boolean {
        return requestLocationPermission(fragment, 11)
    }

    /**
     * Uses the activity rather than a fragment, so the result goes to the activity's own callback
     * with request code 15.
     */
    @JvmStatic
    fun requestNotificationPermission(activity: Activity): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions count
        // as granted without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }

        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

            activity.requestPermissions(permissions, 15)

            return false
        }

        return true
    }

    /**
     * Returns true if the request code is the camera request code (14) and all permissions were granted.
     * Shows a toast message with [denyToast] on error.
     */
    @JvmStatic
    fun handleCameraPermissionResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        denyToast: Int
    ): Boolean {
        return if (requestCode == 14) {
            processPermissionResult(
                context, requestCode, permissions, grantResults,
                denyToast
            )
        } else false
    }

    /**
     * Returns true if the request code is one of the location request codes (11 or 12) and all the
     * required permissions were granted. Shows a toast message on error for request code 12.
     */
    @JvmStatic
    fun handlePermissionResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // Codes 12 and 11 share the same processing, cache refresh included, and differ only in
        // whether a denial toast is passed. Any other code, such as camera's 14, yields false.
        return when (requestCode) {
            12 -> {
                processPermissionResult(
                    context, requestCode, permissions, grantResults,
                    R.string.location_permission_denied
                )
            }
            11 -> {
                processPermissionResult(context, requestCode, permissions, grantResults)
            }
            else -> false
        }
    }

    @JvmStatic
    fun hasCameraPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Needs both fine and coarse location. Coarse alone gives false, which makes
     * requestLocationPermission ask again.
     */
    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        var result = true

        for (permission in permissions) {
            // The && stops calling checkSelfPermission once one permission has failed.
            result = result && ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }

        return result
    }

    /**
     * Asks for READ_MEDIA_IMAGES on Android 13 and later and for READ_EXTERNAL_STORAGE before
     * that, the same permission hasStoragePermission checks, under request code 13.
     */
    fun requestStoragePermission(fragment: Fragment): Boolean {
        val context = fragment.requireContext()
        return if (!hasStoragePermission(context)) {
            val permission =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
            val permissions = arrayOf(permission)

            fragment.requestPermissions(permissions, 13)

            false
        } else true
    }

    /**
     * A denyToast of 0 means no toast is shown; code 11 relies on this default.
     */
    fun processPermissionResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        @StringRes denyToast: Int = 0
    ): Boolean {
        // The system delivers empty arrays when the permission interaction was interrupted, and
        // that counts as not granted.
        if (permissions.isEmpty() || grantResults.isEmpty()) {
            // Request cancelled
            return false
        }

        var result = true

        // Every entry must be granted. Results of [GRANTED, DENIED] give false, so partial
        // location consent fails.
        for (grantResult in grantResults) {
            result = result && grantResult == PackageManager.PERMISSION_GRANTED
        }

        if (result) {
            // Only the location codes refresh the last-location, feed and bookmark caches. A
            // granted camera result returns true without touching them.
            if (requestCode == 12 || requestCode == 11) {
                // Refresh the caches that depend on the location
                LastLocationCache.Updater.getInstance(context).refresh()
                FeedCacheManager.getInstance(context).refresh()
                BookmarkCacheManager.getInstance(context).refresh()
            }
        } else {
            if (denyToast != 0) {
                Toast.makeText(context, denyToast, Toast.LENGTH_LONG).show()
            }
        }

        return result
    }

    fun hasStoragePermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}

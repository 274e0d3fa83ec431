/*
 * Checks and requests Health Connect write permissions for exercise sessions, distance, elevation
 * gained, speed and heart rate. The companion offers one-shot suspend checks. An instance holds a
 * launcher and a pending callback. registerLauncher must run first so that requestPermissions can
 * launch the system request. The launcher's result becomes a single Boolean passed to the callback
 * stored by the latest requestPermissions call. checkHealthConnectPermissionsAndRun reads the
 * granted permissions in the fragment's lifecycle scope and only falls back to that request when
 * part of the set is missing.
 */
package healthconnect

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class HealthConnectPermissions {

    companion object {
        /**
         * Every all-granted check in this class compares against exactly this set, so a record
         * type added here becomes required everywhere.
         */
        val permissions = setOf(
            HealthPermission.getWritePermission(ExerciseSessionRecord::class),
            HealthPermission.getWritePermission(DistanceRecord::class),
            HealthPermission.getWritePermission(ElevationGainedRecord::class),
            HealthPermission.getWritePermission(SpeedRecord::class),
            HealthPermission.getWritePermission(HeartRateRecord::class)
        )

        suspend fun hasAllPermissions(context: Context): Boolean {
            // Returns false rather than throwing when there is no application context or
            // HealthConnectManager yields no client.
            val applicationContext = context.applicationContext ?: return false
            val client = HealthConnectManager.getInstance(applicationContext)
                .getClient() ?: return false
            val grantedPermissions =
                client.permissionController.getGrantedPermissions()

            return grantedPermissions.containsAll(permissions)
        }

        suspend fun hasSomePermission(context: Context): Boolean {
            val applicationContext = context.applicationContext ?: return false
            val client = HealthConnectManager.getInstance(applicationContext)
                .getClient() ?: return false

            val grantedPermissions =
                client.permissionController.getGrantedPermissions()

            // True when the app holds any permission at all, even one outside permissions.
            return grantedPermissions.isNotEmpty()
        }
    }

    /**
     * Holds the callback from the latest requestPermissions call; a second call before the result
     * arrives replaces the first, so only the newer callback hears the outcome.
     */
    private var resultCallback: ((Boolean) -> Unit?)? =
        null
    private var permissionLauncher: ActivityResultLauncher<Set<String>>? = null


    fun checkHealthConnectPermissionsAndRun(
        fragment: Fragment,
        hasPermissionCallback: (Boolean) -> Unit
    ) {
        // Without a context or a client this returns without ever calling hasPermissionCallback.
        val client = HealthConnectManager.getInstance(fragment.context?.applicationContext ?: return)
            .getClient() ?: return

        fragment.lifecycleScope.launch {
            val grantedPermissions =
                client.permissionController.getGrantedPermissions()
            if (grantedPermissions.containsAll(permissions)) {
                hasPermissionCallback(true)
            } else {
                requestPermissions(hasPermissionCallback)
            }
        }
    }

    private lateinit var permissionContract: ActivityResultContract<Set<String>, Set<String>>

    /**
     * AndroidX requires registerForActivityResult before the fragment is started, so this must be
     * called early; until then permissionLauncher stays null.
     */
    fun registerLauncher(fragment: Fragment) {
        permissionContract =
            PermissionController.createRequestPermissionResultContract()
        permissionLauncher =
            fragment.registerForActivityResult(permissionContract) { grantedPermissions: Set<String> ->
                if (grantedPermissions.containsAll(permissions)) {
                    resultCallback?.invoke(true)
                } else {
                    resultCallback?.invoke(false)
                }
            }
    }

    fun requestPermissions(callback: (granted: Boolean) -> Unit?) {
        resultCallback = callback
        // Before registerLauncher the launcher is null, so the callback is stored but no request
        // is made and it is never invoked.
        permissionLauncher?.launch(permissions)
    }

    fun revokeHealthConnectPermissions(
        fragment: Fragment, hasPermissionCallback: (Boolean) -> Unit
    ) {
        // Same early return as in checkHealthConnectPermissionsAndRun, so no client means no
        // callback.
        val client = HealthConnectManager.getInstance(fragment.context?.applicationContext ?: return)
            .getClient() ?: return
        fragment.lifecycleScope.launch {
            client.permissionController.revokeAllPermissions()
            // Reports true once revokeAllPermissions() returns, without checking the set afterwards.
            hasPermissionCallback(true)
        }
    }

}

/*
 * Compares the installed build number with a value in a private preferences file to tell a first
 * install, an update and an unchanged build apart. It also stores a default API environment as a
 * resource string. determineVersionState only reads, while updateVersionState also saves the build
 * number and a timestamp, so later calls see UpToDate. The companion holds fixed build constants
 * and assembles a multi-line version text with device details.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.annotation.Keep
import com.zendelix.navigation.R
import com.zendelix.sdk.Configuration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VersionInfo(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)

    fun determineVersionState(): VersionState {
        // A missing key reads as -1, which is taken as a first install.
        val savedVersionCode = prefs.getInt(PREFERENCES_APPVERSIONCODE_KEY, -1)

        return when {
            savedVersionCode == -1 -> FirstInstall(APP_BUILD_NUMBER)
            // Example: a saved code of 100 with a build number of 105 gives Update(100, 105). A
            // saved code equal to or above the build number gives UpToDate.
            savedVersionCode < APP_BUILD_NUMBER -> Update(savedVersionCode, APP_BUILD_NUMBER)
            else -> UpToDate
        }
    }

    fun updateVersionState(): VersionState {
        val versionState = determineVersionState()

        // Only the two changed states write. The install time is set once, and the update time is
        // set on each upgrade.
        when (versionState) {
            is FirstInstall -> {
                prefs.edit()
                    .putInt(PREFERENCES_APPVERSIONCODE_KEY, versionState.appVersionCode)
                    .putLong(PREFERENCES_INSTALLINGTIME_KEY, System.currentTimeMillis())
                    .apply()
            }
            is Update -> {
                prefs.edit()
                    .putInt(PREFERENCES_APPVERSIONCODE_KEY, versionState.newAppVersionCode)
                    .putLong(PREFERENCES_UPDATINGTIME_KEY, System.currentTimeMillis())
                    .apply()
            }
            UpToDate -> {/* nothing */
            }
        }

        return versionState
    }

    /** Saves the given api-environment to prefs. */
    fun saveDefaultApiServer(context: Context, apiServer: Configuration.ApiServer) {
        // Flags are tested in order, so the first one that is true decides the saved string; when
        // none of the three is set the value is null.
        val saveString = when {
            apiServer.isProduction ->
                context.getString(R.string.preference_value_app_developer_api_server_production)
            apiServer.isApproval ->
                context.getString(R.string.preference_value_app_developer_api_server_approval)
            apiServer.isDevelopment ->
                context.getString(R.string.preference_value_app_developer_api_server_development)
            else -> null
        }

        // Putting null removes the key, so getDefaultApiServer then returns null.
        prefs.edit()
            .putString(PREFERENCES_DEFAULT_API_SERVER, saveString)
            .apply()
    }

    /**
     * The saved default api-environment.
     */
    fun getDefaultApiServer(context: Context): Configuration.ApiServer? {
        // Maps the stored string back by comparing it with the same three resources; a string that
        // matches none of them gives null.
        val saveString = prefs.getString(PREFERENCES_DEFAULT_API_SERVER, null)
            ?: return null

        val production = context.getString(R.string.preference_value_app_developer_api_server_production)
        val approval = context.getString(R.string.preference_value_app_developer_api_server_approval)
        val development = context.getString(R.string.preference_value_app_developer_api_server_development)

        var apiServer: Configuration.ApiServer? = null

        if (saveString == production) {
            apiServer = Configuration.ApiServer.production()
        } else if (saveString == approval) {
            apiServer = Configuration.ApiServer.approval()
        } else if (saveString == development) {
            apiServer = Configuration.ApiServer.development()
        }

        return apiServer
    }

    companion object {
        private const val PREFERENCES_FILE_NAME = "version_info_preferences"

        private const val PREFERENCES_INSTALLINGTIME_KEY = "app_install_time"
        private const val PREFERENCES_UPDATINGTIME_KEY = "app_update_time"
        private const val PREFERENCES_APPVERSIONCODE_KEY = "app_version_code"

        private const val PREFERENCES_DEFAULT_API_SERVER = "version_default_api_server"

        /**
         * determineVersionState compares the stored code with this number, and updateVersionState
         * writes it back.
         */
        const val APP_BUILD_NUMBER = 3703160

        @JvmStatic
        val VERSION_NAME: String = "3.14.7 (3703160)"
        /**
         * Formatted once, when the companion is initialised, in the device's default locale.
         */
        private val BUILD_DATE: String = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(1705414788330L))

        @Keep
        @JvmStatic
        fun getVersionInfo(context: Context) = with(context) {
            "${getString(R.string.app__display_name)} (${getString(R.string.app__name)})" +
                    "\norg.example.tourguide" +
                    "\n$VERSION_NAME" +
                    "\n$BUILD_DATE" +
                    "\nmaster (7e10c76027)" +
                    "\nfastlane_deploy_internal_aab" +
                    "\nrelease" +
                    " (noFirebaseNoFacebookNoAdmobNoIap)" +
                    "\n\n${Build.MODEL} (${Build.DEVICE})" +
                    "\nAndroid ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})" +
                    "\n"
        }
    }
}

package app.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import app.livedata.OfflineMapsLiveData
import app.overlay.OfflineMapOverlay
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.settings.Update
import com.zendelix.showcase.settings.VersionState

/**
 * A ViewModel for the app start that keeps the offline maps loaded and handles
 * version and device language changes.
 */

internal class AppStartViewModel(application: Application) : AndroidViewModel(application) {

    private class DeviceLanguageStore(context: Context) {
        // obtained from strings.xml
        val systemLanguageCode: String =
            context.getString(com.zendelix.wearcommunication.R.string.app__system_language_code)

        private val prefs: SharedPreferences =
            context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)

        // If we've not saved the language yet then that's the device language, and
        // we always start with this one.
        val deviceLanguage: String
            get() {
                return prefs.getString(DEVICE_LANGUAGE_PREF_KEY, systemLanguageCode)
                    ?: systemLanguageCode
            }

        fun setDeviceLanguage(newLanguage: String) {
            prefs.edit()
                .putString(DEVICE_LANGUAGE_PREF_KEY, newLanguage)
                .apply()
        }

        companion object {
            private const val PREFERENCES_FILE_NAME = "device_language_settings"
            private const val DEVICE_LANGUAGE_PREF_KEY = "device_language"
        }
    }

    private class IgnoringObserver : Observer<OfflineMapOverlay?> {
        // Does nothing; it only keeps the LiveData active.
        override fun onChanged(value: OfflineMapOverlay?) {}
    }

    /**
     * Declared above init together with languageObserver, because init runs in declaration order
     * and uses both.
     */
    private val oax: OAX = OAX(application)

    // Observer that keeps the offline maps LiveData active.
    private val languageObserver = IgnoringObserver()

    init {
        // starts loading immediately
        val offlineMapLiveData = OfflineMapsLiveData.getInstance(application)
        offlineMapLiveData.start()
        // Observed forever here. onCleared removes the observer and stops the LiveData only when
        // offline__enabled is set.
        offlineMapLiveData.observeForever(languageObserver)

        // warm up the cache if the device language has changed
        if (isLanguageChanged) {
            // The language is saved only after the warm-up has finished. If the warm-up never
            // completes, the next start sees the change again and repeats it.
            oax.util().block { warmUpCache() }.async { saveDeviceLanguage(it) }
        }
    }

    override fun onCleared() {
        super.onCleared()
        oax.cancel()

        val app = getApplication<Application>()
        if (app.resources.getBoolean(R.bool.offline__enabled)) {
            val offlineMapsLiveData = OfflineMapsLiveData.getInstance(app)
            offlineMapsLiveData.removeObserver(languageObserver)
            offlineMapsLiveData.stop()
        }
    }

    fun isVersionUpgrade(versionEvent: VersionState?): Boolean {
        return when (versionEvent) {
            is Update -> {
                // an update crossing this version code requires a logout
                val firstVersionWithNewSync = 849126
                // Only an update crossing this code logs out. For example, 849000 to 849200 is
                // true, 849126 to 849127 is true, and 849127 to 849200 is false.
                versionEvent.previousVersionCode() <= firstVersionWithNewSync && versionEvent.currentVersionCode() > firstVersionWithNewSync
            }
            else -> false
        }
    }

    val isLanguageChanged: Boolean
        get() {
            val deviceLanguageStore = DeviceLanguageStore(getApplication())
            // False on first start, because an unsaved language falls back to the system code.
            // True once the system code differs from the saved one.
            return deviceLanguageStore.deviceLanguage != deviceLanguageStore.systemLanguageCode
        }

    fun onVersionEvent(versionEvent: VersionState) {
        if (isVersionUpgrade(versionEvent)) {
            // The logout runs without a callback, so its result is not awaited.
            RepositoryManager.instance(getApplication<Application>()).logoutUser().async(null)
        }
    }

    private fun warmUpCache() {
        CacheClearViewModel.clearAllCaches(getApplication<Application>())
    }

    private fun saveDeviceLanguage(unused: Unit?) {
        val deviceLanguageStore = DeviceLanguageStore(getApplication())
        deviceLanguageStore.setDeviceLanguage(deviceLanguageStore.systemLanguageCode)
    }
}

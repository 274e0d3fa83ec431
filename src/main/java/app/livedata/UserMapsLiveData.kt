package app.livedata

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.offline.OfflineMapsManager
import app.offline.MapRepository
import app.offline.MapSelector
import util.SingletonHolder
import app.snippet.Logger2

/**
 * A LiveData object that loads the [MapConfiguration]
 * for the current user and provides a [MapSelector] object.
 *
 * The class also caches the user's membership level and last modification
 * timestamp to detect when the user has changed. In that case it reloads the
 * map configuration.
 *
 * @see MapSelector
 * @see MapConfigurationLiveData
 */
class UserMapsLiveData private constructor(application: Application) : CompositeLiveData<MapSelector>(application) {
    private class UserCacheStore(context: Context) {
        private val prefs: SharedPreferences = context.getSharedPreferences("user_cache_settings", Context.MODE_PRIVATE)
        var lastModifiedAt: String?
            get() = prefs.getString("user_last_modified_at", null)
            set(value) = prefs.edit().putString("user_last_modified_at", value).apply()
        /**
         * Int.MIN_VALUE never equals a current level, which is at least -1 when missing. So the
         * first callback after install or clear always reloads.
         */
        var proLevel: Int
            get() = prefs.getInt("user_pro_level", Int.MIN_VALUE)
            set(value) = prefs.edit().putInt("user_pro_level", value).apply()
        fun clear() = prefs.edit().clear().apply()
        companion object
    }
    // Persisted userLevel+lastModifiedAt of the last loaded configuration,
    // so changes are detected across app restarts
    private val cacheStore = UserCacheStore(application)
    private var userLoaded = false
    private var loadRetryCount = 0
    /**
     * Retries run on the main looper, and removeCallbacksAndMessages(null) drops all of them at
     * once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var userSource: UserDataSource = UserDataSource.getInstance(application)
    /**
     * Loads the map configuration for the user's pro level.
     */
    private val mapConfigLiveData = MapConfigurationLiveData()

    init {
        addSource(userSource) { user ->
            // check if user has changed -> reload maplist!
            val lastKnownProLevel = cacheStore.proLevel
            val lastKnownlastModifiedAt = cacheStore.lastModifiedAt
            // -1 stands for a missing user or membership, so a logged-out user still gets a
            // comparable level.
            val currentProLevel = user?.membership?.level ?: -1
            val currentlastModifiedAt = user?.meta?.timestamp?.lastModifiedAt
            Logger2.debug(
                TAG, "UserLiveData callback: " +
                    "proLevel:" + currentProLevel + ", lastModifiedAt:" + currentlastModifiedAt
            )
            // The pro level is compared first, so a level change is logged as such even when
            // lastModifiedAt changed too; both branches reload the same way.
            if (lastKnownProLevel != currentProLevel) {
                Logger2.debug(
                    TAG, "UserLiveData callback: user proLevel changed: current:" +
                    currentProLevel + ", lastKnownl=" + lastKnownProLevel
                )
                // Set before reloading, because loadConfiguration and reloadConfiguration throw
                // while userLoaded is false.
                userLoaded = true
                mapConfigLiveData.reloadConfiguration(currentProLevel) // reload for new pro level
            } else if (lastKnownlastModifiedAt != currentlastModifiedAt) {
                Logger2.debug(
                    TAG, "UserLiveData callback: user lastModifiedAt changed: current:" +
                    currentlastModifiedAt + ", lastKnown=" + lastKnownlastModifiedAt
                )
                userLoaded = true
                mapConfigLiveData.reloadConfiguration(currentProLevel) // reload for invalidation
            } else {
                // user not changed yet
                val settings = OAApplication.getAppServices(application)
                if (settings != null && settings.isMapConfigNotCached()) {
                    Logger2.debug(TAG, "UserLiveData callback: Force reload via developer settings with user level:" + currentProLevel)
                    userLoaded = true
                    mapConfigLiveData.reloadConfiguration(currentProLevel)
                } else if (!userLoaded) {
                    // load initial user
                    Logger2.debug(TAG, "UserLiveData callback: !userLoaded")
                    userLoaded = true
                    mapConfigLiveData.loadConfiguration(userProLevel = currentProLevel)
                }
            }
        }

        //observe the maps configuration to build the MapSelector
        addSource(mapConfigLiveData) {mapConfiguration: MapConfiguration? ->
            if (userLoaded) {
                Logger2.debug(TAG, "Configuration callback")
                if (mapConfiguration != null) {
                    // A result arrived, so any retry still queued from an earlier failure is
                    // dropped.
                    mainHandler.removeCallbacksAndMessages(null) //cancel all pending tasks in queue
                    Logger2.debug(TAG, "Configuration callback: userLoaded and configuration!=nil")
                    // We have map configuration result from the server,
                    // so create the finished map selector
                    val mapSelector = MapSelector(userSource.value, mapConfiguration)
                    // Observers get the selector right away, without waiting for the offline maps
                    // update.
                    this.value = mapSelector
                    // save changes to our cached store
                    cacheStore.lastModifiedAt = userSource.value?.meta?.timestamp?.lastModifiedAt
                    // proLevel is stored only inside the updateMaps callback, after the offline
                    // maps are updated. If that callback never runs, the next start still sees a
                    // changed level and reloads.
                    val lastKnownProLevel = cacheStore.proLevel
                    val currentProLevel = userSource.value?.membership?.level ?: -1
                    OfflineMapsManager.updateMaps(application, mapSelector, lastKnownProLevel, currentProLevel) {
                        if (lastKnownProLevel != currentProLevel) {
                            cacheStore.proLevel = currentProLevel
                            MapRepository.instance(application).reset()
                            // Set again so observers are notified after the repository reset.
                            this.value = mapSelector
                            Logger2.debug(CONFIG_TAG, "async-callback: userLevelChanged: currentUserLevel:" +
                                currentProLevel + ", lastKnownUserLevel=" + lastKnownProLevel)
                        }
                    }
                } else { //we have network error or invalid (null) config
                    Logger2.warn(TAG, "Configuration callback: failed to load mapConfiguration: nil")
                    var delay: Long
                    // While online, the first 10 failures retry after 5 s. After that, or while
                    // offline, retries come every 15 s.
                    if (ConnectivityHelper.isNetworkAvailable(application) && (loadRetryCount < 10)) {
                        ++loadRetryCount
                        delay = 5000 //retry soon
                    } else {
                        delay = 15000 //wait longer before next retry
                    }
                    //prevent duplicate requests in a row
                    mainHandler.removeCallbacksAndMessages(null) // cancel all pending tasks in queue
                    // The level is read when the retry fires, not when it was scheduled.
                    mainHandler.postDelayed({
                        val currentProLevel = userSource.value?.membership?.level ?: -1
                        mapConfigLiveData.reloadConfiguration(currentProLevel)
                    }, delay)
                }
            } else {
                // Every load path sets userLoaded first, so a configuration without it means that
                // order was broken.
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }
        }
    }
    inner class MapConfigurationLiveData : MutableLiveData<MapConfiguration>() {
        fun loadConfiguration(cachingOptions: CachingOptions =
            CachingOptions.builder()
                .maxStale(86400) // Cache max 1 day
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build(), userProLevel: Int) {
            if (userLoaded) {
                Logger2.debug(CONFIG_TAG, "loadConfiguration: userProLevel?" + userProLevel)
                oax.cancel()
                oax.projectX().mapConfiguration(cachingOptions).async { configuration ->
                        Logger2.debug(CONFIG_TAG, "loadConfiguration async-callback: userProLevel?" + userProLevel + ", config!=null?" + (configuration != null))
                        // A null result re-sends the previous value. The retry branch only sees
                        // null when nothing has loaded yet.
                        this.value = configuration ?: this.value //FORCE notification even if the same config instance!
                }
            } else {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }
        }
        fun reloadConfiguration(userProLevel: Int) {
            if (userLoaded) {
                Logger2.debug(CONFIG_TAG, "reloadConfiguration: userProLevel $userProLevel")
                loadConfiguration(
                    CachingOptions.builder()
                        .maxStale(-1)
                        .policy(CachingOptions.Policy.UPDATE)
                        .build(),
                    userProLevel
                )
            } else {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }
        }
    }
    /**
     * Clears the cached user level and last modification timestamp.
     */
    fun clearUserCache() {
        // Both values are cleared, so the next user callback reloads the configuration.
        cacheStore.clear()
    }
    companion object : SingletonHolder<UserMapsLiveData, Application>(::UserMapsLiveData) {
        private const val TAG = "UserMapsLiveData"
        private const val CONFIG_TAG = "MapConfigurationLiveData"
    }
}

/*
 * Gathers the data a home screen observes: the user, profile banners, recommendations, one
 * detailed ooi and the sync status. Each loader builds and starts its source on the first call,
 * stores it in a field, and returns that same instance on later calls. The ooi source is the
 * exception: it is rebuilt whenever a different id is asked for. onCleared stops every stored
 * source. The sync status comes from the SyncManager singleton and is neither stored nor stopped
 * here.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import app.livedata.OfflineMapsLiveData
import app.livedata.OoiDetailLiveData
import app.livedata.UserDataSource
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.workmanager.sync.SyncManager
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * These fields stay null until their loader or getter runs, so every use of them goes through
     * a safe call.
     */
    var userData: UserDataSource? = null
    var syncWatcher: OfflineMapsLiveData? = null
    var profileBanners: BroadcastLiveData<List<ProfileBanner>>? = null
    private var ooiData: OoiDetailLiveData? = null
    var forYouData: BroadcastLiveData<ForYouAnswer>? = null

    override fun onCleared() {
        super.onCleared()
        userData?.stop()
        syncWatcher?.stop()
        profileBanners?.stop()
        forYouData?.stop()
        ooiData?.stop()
    }

    /**
     * Stops the current ooi source and drops it, so the next loadOoi call builds a new one even
     * for the same id.
     */
    fun clearOoi() {
        ooiData?.stop()
        ooiData = null
    }

    fun loadForYou() : LiveData<ForYouAnswer> {
        forYouData?.let { return it }

        // The three filters are passed to the new source. They cover user profile updates, with
        // "*" as the second argument, and both sync manager reset actions.
        val userProfileFilter = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*")
        val resetFilter = IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET")
        val safeResetFilter = IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
        ForYouLiveData(getApplication(), arrayOf(userProfileFilter, resetFilter, safeResetFilter)).let { liveData ->
            forYouData = liveData
            liveData.start()
            return liveData
        }
    }

    fun loadProfileBanners(): LiveData<List<ProfileBanner>> {
        profileBanners?.let { return it }

        ProfileBannersLiveData(getApplication()).let { liveData ->
            liveData.start()
            this.profileBanners = liveData
            return liveData
        }
    }

    /**
     * This does nothing until loadProfileBanners has created the source.
     */
    fun reloadProfileBanners() {
        profileBanners?.load()
    }

    val syncStatus: LiveData<SyncStatus?>
        get() {
            return SyncManager.getInstance(getApplication()).syncStatusLiveData
        }

    /**
     * When the stored source has the same id, this returns it at once. Otherwise it stops any
     * previous source and builds and starts a new one, so at most one ooi source is kept at a
     * time.
     */
    fun loadOoi(ooiId: String): LiveData<OoiDetailed> {
        ooiData?.takeIf { it.ooiId == ooiId }
            ?.let {
                return it
            }
            ?: kotlin.run {
                ooiData?.stop()
            }

            OoiDetailLiveData(getApplication(), ooiId).let { ooiDetailLiveData ->
                ooiDetailLiveData.start()
                ooiData = ooiDetailLiveData
                return ooiDetailLiveData

        }
    }

    /**
     * Takes the instance returned by UserDataSource.getInstance, starts it on the first access,
     * and caches it for later reads.
     */
    val user: LiveData<User>
        get() {
            userData?.let { return it }

            UserDataSource.getInstance(getApplication()).let { dataSource ->
                dataSource.start()
                userData = dataSource
                return dataSource
            }
        }

    class ForYouLiveData(application: Application, filters: Array<IntentFilter>) :
        BroadcastLiveData<ForYouAnswer>(application, filters) {

        override fun load() {
            oax
                .community()
                .recommendations()
                .loadRecommendedForYou()
                .async(
                    ::postForYou
                )
        }

        private fun postForYou(result: ForYouAnswer?) {
            value = result
        }
    }

    class ProfileBannersLiveData(application: Application) :
        BroadcastLiveData<List<ProfileBanner>>(application) {

        override fun load() {
            oax.communityX().incentives()
                .profileBanners("3.14.7")
                .async { result ->
                    postBanners(result)
                }
        }

        /**
         * A null list becomes empty, so observers receive an empty list rather than null.
         */
        private fun postBanners(banners: List<ProfileBanner>?) {
            var result: List<ProfileBanner> = banners ?: emptyList()

            // Append the session token to banner links that don't carry one yet
            oax.communityX().user().getActiveSession()?.token?.let { token ->
                result = result.map { banner ->
                    val url = banner.buttonUrl?.let { Uri.parse(it) }

                    // A banner with no button URL, or with a URL that already has a token
                    // parameter, is kept as it is. A link whose only query is a=1 gets
                    // ...?a=1&token=T, where T is the session token.
                    if (url != null) {
                        if (url.getQueryParameter("token") == null) {
                            return@map banner.newBuilder()
                                .buttonUrl(url.buildUpon()
                                    .appendQueryParameter("token", token)
                                    .build().toString())
                                .build()
                        }
                    }

                    return@map banner
                }
            }

            value = result
        }
    }
}

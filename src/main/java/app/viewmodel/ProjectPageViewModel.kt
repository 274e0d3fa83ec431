/*
 * Backs the discover project page with two loaders, one for the page and one for the ad IDs of the
 * START zone, and a composite LiveData that pairs their values. Each loader is created and started
 * on first read of its property, and reading combinedPageWithSections creates both. refreshAll
 * requests fresh data with the UPDATE caching policy and uses two skip flags so that the pair is
 * published only after both results arrive. refresh reloads each loader with default caching and
 * publishes as each result arrives. onCleared stops the composite before the two loaders.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import com.zendelix.navigation.R
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.ProjectPage

/**
 * A ViewModel for the project page.
 */

class ProjectPageViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until sectionIds is read, either directly or through combinedPageWithSections.
     */
    private var sectionIdsLoader: BroadcastLiveData<List<String>?>? = null
    private var pageLoader: BroadcastLiveData<ProjectPage>? = null
    private var combinedPages: CompositeLiveData<Pair<ProjectPage?, List<String>?>?>? = null

    override fun onCleared() {
        super.onCleared()
        combinedPages?.stop()
        pageLoader?.stop()
        sectionIdsLoader?.stop()
    }

    val sectionIds: LiveData<List<String>?>
        get() {
            return sectionIdsLoader
                ?: run {
                    // create the loader
                    val newLoader = AdIdsLoader(getApplication())
                    sectionIdsLoader = newLoader
                    // start newly created loader
                    newLoader.start()
                    newLoader
                }
        }

    val page: LiveData<ProjectPage>
        get() {
            return pageLoader
                ?: run {
                    // create the loader
                    val newLoader = PageLoader(getApplication())
                    pageLoader = newLoader
                    // start newly created loader
                    newLoader.start()
                    newLoader
                }
        }

    internal class AdIdsLoader(application: Application) :
        BroadcastLiveData<List<String>?>(application, null) {

        public override fun load() {
            // With ads campaigns turned off by the resource flag, the value is set to null at once
            // and no query is sent, so observers still receive a value.
            if (!oax.context.resources.getBoolean(R.bool.ads_campaign__enabled)) {
                // return immediately..
                value = null
                return
            }

            val adsCampaignQuery: AdsCampaignQuery = AdsCampaignQuery.builder()
                .zone(AdsCampaignQuery.ZoneNames.START.rawValue)
                .build()
            oax.adsCampaign().findAdIds(adsCampaignQuery).async {
                postAdIds(it)
            }
        }

        override fun onRefresh() {
            if (!oax.context.resources.getBoolean(R.bool.ads_campaign__enabled)) {
                // return immediately..
                value = null
                return
            }

            val adsCampaignQuery: AdsCampaignQuery = AdsCampaignQuery.builder()
                .zone(AdsCampaignQuery.ZoneNames.START.rawValue)
                .build()
            // Same query as load, but with the UPDATE caching policy.
            oax.adsCampaign().findAdIds(
                adsCampaignQuery,
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            ).async {
                postAdIdsFresh(it)
            }
        }

        private fun postAdIds(response: IdListResponse?) {
            // A null response publishes null instead of an ID list.
            value = response?.ids
        }

        private fun postAdIdsFresh(response: IdListResponse?) {
            value = response?.ids
        }
    }

    internal class PageLoader(application: Application) :
        BroadcastLiveData<ProjectPage>(application, null) {

        public override fun load() {
            oax.project().loadPage(ProjectPage.Type.DISCOVER_PAGE).async {
                postPage(it)
            }
        }

        /**
         * Same page request as load, but with the UPDATE caching policy; refreshAll uses this
         * path.
         */
        override fun onRefresh() {
            oax.project().loadPage(
                ProjectPage.Type.DISCOVER_PAGE,
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            ).async {
                postFreshPage(it)
            }
        }

        private fun postPage(page: ProjectPage?) {
            value = page
        }

        private fun postFreshPage(page: ProjectPage?) {
            value = page
        }
    }

    /**
     * Returns a combined LiveData of the current ProjectPage and the advertisement section IDs.
     */
    val combinedPageWithSections: LiveData<Pair<ProjectPage?, List<String>?>?>
        get() {
            return combinedPages
                ?: run {
                    // create the loader
                    val combinedLiveData: CompositeLiveData<Pair<ProjectPage?, List<String>?>?> =
                        CompositeLiveData(getApplication(), null)

                    // Reading page here creates and starts the page loader if needed, so
                    // pageLoader is set when the callback runs.
                    combinedLiveData.addSource(
                        page
                    ) {
                        // A page result clears the page skip flag, then publishes the pair only
                        // when both loaders have set a value and no ID refresh is pending. Trace:
                        // after refreshAll both flags are true. If the page arrives first,
                        // skipListUpdate is still true and nothing is posted. When the IDs arrive,
                        // skipListUpdate is cleared, skipPageUpdate is already false, and the pair
                        // with both new values is posted.
                        skipPageUpdate = false
                        val pageSource = pageLoader ?: return@addSource
                        val idsSource = sectionIdsLoader ?: return@addSource
                        val allLoaded =
                            pageSource.valueSet && idsSource.valueSet
                        if (allLoaded && !skipListUpdate) {
                            // Either half of the pair can be null, for example the IDs when ads
                            // are turned off.
                            combinedLiveData.value =
                                Pair<ProjectPage?, List<String>?>(
                                    pageSource.value,
                                    idsSource.value
                                )
                        }
                    }

                    combinedLiveData.addSource(
                        sectionIds
                    ) {
                        // Mirrors the page callback: it clears the ID skip flag and holds back
                        // while a page refresh is pending.
                        skipListUpdate = false
                        val pageSource = pageLoader ?: return@addSource
                        val idsSource = sectionIdsLoader ?: return@addSource
                        val allLoaded =
                            pageSource.valueSet && idsSource.valueSet
                        if (allLoaded && !skipPageUpdate) {
                            combinedLiveData.value =
                                Pair<ProjectPage?, List<String>?>(
                                    pageSource.value,
                                    idsSource.value
                                )
                        }
                    }

                    // Cached before starting, so later reads return this same composite.
                    combinedPages = combinedLiveData
                    // start newly created loader
                    combinedLiveData.start()
                    combinedLiveData
                }
        }

    // Set while a refresh of the section IDs or of the page is pending, so the
    // combined value is only posted once both have a new value.
    private var skipListUpdate = false
    private var skipPageUpdate = false

    /**
     * Refresh all the data in the LiveData objects again.
     */
    fun refreshAll() {
        // Setting the page flag keeps the ID callback from posting until the refreshed page
        // arrives.
        skipPageUpdate = true
        pageLoader?.onRefresh()

        skipListUpdate = true
        sectionIdsLoader?.onRefresh()

        // both loaders must have a new value posted before the observer fires the new value
    }

    /**
     * Load the current data again.
     */
    fun refresh() {
        // Unlike refreshAll, this sets no skip flags, so each result is paired with the other
        // loader's current value and published at once.
        pageLoader?.load()
        sectionIdsLoader?.load()
    }
}

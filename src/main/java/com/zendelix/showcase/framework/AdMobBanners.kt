package com.zendelix.showcase.framework

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.views.AdMobView
import app.dialog.BaseDialogFragment2
import app.extensions.isClassifiedPoi
import app.ui.MembershipGates
import app.paging.PagingRecyclerViewAdapter

/**
 * Helper methods for easier access
 */
object AdMobBanners {

    enum class BannerType(private val internalValue: Int) {

        EXTERNAL(1),

        EXTERNAL_SMALL(2),

        ZENDELIX_INTERNAL(3),

        DISCOVER(4);

        companion object

    }

    /**
     * Helper method which simply shows the given **already positioned** AdMobView banner.
     *
     * @param context the context
     * @param isProUser true if a pro user is signed in, false if not
     * @param adMobView the configured AdMobView
     */
    @JvmStatic
    fun showAdBanner(context: Context?, isProUser: Boolean?, adMobView: AdMobView?) {
        // The check is against false, so a null context does not return here and falls through to
        // showAdBanners.
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        // The single view is wrapped into a list so it goes through the same visibility rules as
        // several banners.
        val adMobViewArray = CollectionUtils.wrap(adMobView)

        showAdBanners(context = context, isProUser = isProUser, adMobViews = adMobViewArray)
    }

    /**
     * Helper method which simply shows the given **already positioned** AdMobView banners.
     *
     * @param context the context
     * @param isProUser true if a pro user is signed in, false if not
     * @param adMobViews the configured AdMobViews
     */
    @JvmStatic
    fun showAdBanners(context: Context?, isProUser: Boolean?, adMobViews: List<AdMobView?>) {
        updateAdVisibility(context = context, ooiDetailed = null, isProUser = isProUser, adMobViews = adMobViews)
    }

    /**
     * Helper method which simply shows the given **already positioned** AdMobView banners.
     * This specific implementation updates the
     * layout caused by an banner, which e.g. appears in a list and updates the adapter
     * to show potential visibility changes.
     *
     * @param context the context
     * @param adapter the adapter which is responsible for the list where all items are called
     * @param recyclerViewPosition the position of the loading banner
     * @param isProUser true if a pro user is signed in, false if not
     * @param ooiDetailed the ooi; ads won't be shown if the ooi is classified
     * @param adMobViews the configured AdMobViews
     */
    @JvmStatic
    fun updateAdVisibility(context: Context?,
                           adapter: PagingRecyclerViewAdapter<*>? = null,
                           recyclerViewPosition: Int? = null,
                           isProUser: Boolean?,
                           ooiDetailed: OoiDetailed?,
                           adMobViews: List<AdMobView?>) {
        // As above, only a flag that resolves to false stops the update. A null context continues,
        // and the developer settings are then read with that null context.
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        val developerSettings = OAApplication.getAppServices(context)
        // Missing developer settings count as advertising not hidden.
        val isDebugModeEnabled = developerSettings?.isAdvertisingHidden() ?: false

        adMobViews.forEach {
            // Any one of these hides the banner: advertising hidden in developer settings, a pro
            // user, or a classified POI. A null isProUser counts as not pro.
            if (isDebugModeEnabled || isProUser == true || ooiDetailed?.isClassifiedPoi() == true) {
                it?.visibility = View.GONE

                // The banner is collapsed to 0x0 so a GONE banner still takes no space. Layout
                // params are created if the view has none.
                it?.layoutParams = (it?.layoutParams ?: ViewGroup.LayoutParams(0, 0)).apply {
                    width = 0
                    height = 0
                }

                // Hidden banners skip setOoi and release below.
                return@forEach
            }

            adapter?.let { adapter ->
                if (recyclerViewPosition != null) {
                    // The original size is kept before collapsing so it can be restored once the
                    // ad is shown.
                    val tempLayoutParams = it?.layoutParams

                    it?.visibility = View.GONE
                    it?.layoutParams = RecyclerView.LayoutParams(0, 0)

                    // Until the shown callback runs, the banner stays collapsed in the list. The
                    // restore is posted to the view's queue.
                    it?.onShownCallback = {
                        it?.let { view ->
                            view.post {
                                view.visibility = View.VISIBLE
                                view.layoutParams = view.layoutParams?.apply {
                                    // If the view had no params before, the restored size is 0, so
                                    // the banner remains collapsed.
                                    width = tempLayoutParams?.width ?: 0
                                    height = tempLayoutParams?.height ?: 0
                                }
                                // The whole adapter is refreshed so the list picks up the banner's
                                // new size.
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                } else {
                    it?.visibility = View.VISIBLE
                }
            } ?: kotlin.run {
                it?.visibility = View.VISIBLE
            }

            // This runs only for banners that were not hidden above.
            it?.setOoi(ooiDetailed)
            it?.release()
        }
    }

    /**
     * Shows the [ad banners][AdMobView] if the user doesn't have a membership.
     *
     * @param fragment the fragment
     * @param ooiDetailed the ooi; ads won't be shown if the ooi is classified
     * @param adMobViews the ad banner views to show / hide
     */
    @JvmStatic
    fun showAdBannersAfterConsent(fragment: BaseFragment, ooiDetailed: OoiDetailed?, adMobViews: List<AdMobView?>) {
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        // Visibility is recomputed every time the observer reports the pro state.
        MembershipGates.observeProPresence(fragment) { proUser ->
            updateAdVisibility(context = fragment.context, ooiDetailed = ooiDetailed, isProUser = proUser, adMobViews = adMobViews)
        }
    }

    /**
     * Shows the [ad banner][AdMobView] if the user doesn't have a membership.
     * Call this method if further configurations on the [AdMobView] are not needed.
     *
     * @param fragment the fragment
     * @param adMobView the ad banner view
     */
    @JvmStatic
    fun showAdAfterConsent(fragment: BaseFragment, adMobView: AdMobView?) {
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        MembershipGates.observeProPresence(fragment) { proUser ->
            showAdBanner(context = fragment.context, isProUser = proUser, adMobView = adMobView)
        }
    }

    /**
     * Shows the [ad banner][AdMobView] if the user doesn't have a membership.
     * Call this method if further configurations on the [AdMobView] are not needed.
     *
     * @param fragment the fragment
     * @param adMobView the ad banner view
     */
    @JvmStatic
    fun showAdAfterConsentForFragment(fragment: BaseDialogFragment2, adMobView: AdMobView?) {
        if (fragment.context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        MembershipGates.observeProPresence(fragment) { proUser ->
            showAdBanner(context = fragment.context, isProUser = proUser, adMobView = adMobView)
        }
    }
}

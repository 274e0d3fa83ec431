/*
 * Creates a fragment that shows one banner ad. newInstance stores a banner type and list position
 * in the arguments, and onCreateView reads them back, using EXTERNAL and 0 when they are missing.
 * onCreateView then builds an AdMobView inside a full-width wrapper. It returns the wrapper right
 * away and leaves showing or hiding the banner to AdMobBanners.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zendelix.showcase.framework.views.AdMobView
import display.dpToPx

/**
 * A fragment handling ads.
 */
class AdBannerFragment : BaseFragment() {

    companion object {

        @JvmStatic
        fun newInstance(bannerType: AdMobBanners.BannerType, position: Int): AdBannerFragment {
            val args = Bundle()
            // These keys must match the ones read in onCreateView, or the fragment falls back to
            // the defaults.
            args.putSerializable("arg_banner_type", bannerType)
            args.putInt("arg_banner_position", position)

            return AdBannerFragment().apply {
                this.arguments = args
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val bannerType = (arguments?.getSerializable("arg_banner_type") as? AdMobBanners.BannerType) ?: AdMobBanners.BannerType.EXTERNAL

        val bannerPosition = arguments?.getInt("arg_banner_position", 0) ?: 0

        // A fragment without a context, such as one that is detached, produces no view at all.
        val context = context ?: return null

        val frameLayout = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }

        val adMobView = AdMobView(context, bannerType, bannerPosition)

        frameLayout.addView(adMobView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ).apply {
            // The 30dp top and bottom margins are converted to pixels for the current display
            // density.
            setMargins(0, context.dpToPx(30f), 0, context.dpToPx(30f))
        })

        // The banner's visibility is decided later, in the pro-status callback registered for this
        // fragment, not by the time the view is returned.
        AdMobBanners.showAdAfterConsent(fragment = this, adMobView = adMobView)

        return frameLayout
    }

}

/*
 * A vertical layout that shows profile banners as swipeable pages with dot indicators underneath.
 * showBanners builds and binds one ProfileBannerView per banner and wraps them in
 * BannerPagerAdapter, then updateDotsVisibility hides the whole section when there are no pages
 * and hides only the dots when there is one page. Button clicks inside a banner pass their URL to
 * whatever listener setButtonListener stored.
 */
package com.zendelix.showcase.community.incentive

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import app.banner.BannerSection
import app.banner.ButtonUrlListener
import app.banner.ProfileBannerView
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.showcase.framework.views.AdjustToChildrenSizeViewPager
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter

class ProfileBannersViewPager : LinearLayout, BannerSection {

    private lateinit var viewPager: AdjustToChildrenSizeViewPager
    private lateinit var viewPagerDots: TabLayout
    private var listener: ButtonUrlListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    override fun setButtonListener(listener: ButtonUrlListener) {
        this.listener = listener
    }

    override fun showBanners(oax: OAX, glideRequests: GlideRequests, formatter: TextFormatter, banners: List<ProfileBanner>) {
        if (banners.isEmpty()) {
            // With no adapter the page count reads as 0, so the following visibility update hides
            // the whole section.
            viewPager.adapter = null
            updateDotsVisibility()
            return
        }

        val views = banners.map {
            ProfileBannerView(context).also { view ->
                view.bind(glideRequests, it)
                // The listener is read when the click happens, so one set after showBanners still
                // receives clicks.
                view.setButtonClickListener { url ->
                    listener?.onUrlSelected(url)
                }
            }
        }

        // Keeps every banner page attached instead of destroying off-screen ones; for example, 4
        // banners give a limit of 4.
        viewPager.offscreenPageLimit = views.size.coerceAtLeast(1)
        viewPager.adapter = BannerPagerAdapter(views)
        updateDotsVisibility()
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_my_page_profile_banners_view_pager, this)
        orientation = VERTICAL

        if (Build.VERSION.SDK_INT >= 29) {
            isForceDarkAllowed = false
        }

        viewPager = findViewById(R.id.view_pager)
        viewPagerDots = findViewById(R.id.view_pager_dots)
        // Passing true makes the dots follow later adapter changes, such as each new adapter set
        // by showBanners.
        viewPagerDots.setupWithViewPager(viewPager, true)

        updateDotsVisibility()
    }

    private fun updateDotsVisibility() {
        // For example, 0 banners hide the section, 1 banner shows the section without dots, and 3
        // banners show both.
        val childCount = viewPager.adapter?.count ?: 0
        visibility = if (childCount > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
        viewPagerDots.visibility = if (childCount <= 1) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * The adapter serves views that are already built, and each page's key object is its view.
     */
    class BannerPagerAdapter(private val views: List<View>) : PagerAdapter() {

        override fun isViewFromObject(view: View, any: Any) = view === any

        override fun getCount() = views.size

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val view = views[position]
            (view.parent as ViewGroup?)?.removeView(view)
            collection.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as View)
        }
    }
}

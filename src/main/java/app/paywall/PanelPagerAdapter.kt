/*
 * Feeds a ViewPager with one panel per knowledge page, followed by an optional compare panel.
 * Built panel views are kept in a cache keyed by position, so a page scrolled away and back reuses
 * its view, and selection and bottom-placeholder updates reach only views still cached. setPanels
 * swaps the data and clears the cache, and POSITION_NONE then makes the pager rebuild every page.
 */
package app.paywall

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.utils.LruMemoryCache

class PanelPagerAdapter(
        private val context: Context
) : PagerAdapter() {

    private var panels: List<KnowledgePage>? = null
    private var comparePanelEnabled = true
    private val pageCache: LruMemoryCache<Int, PanelView> = LruMemoryCache(5)

    fun isComparePanelEnabled(): Boolean {
        return comparePanelEnabled
    }

    fun notifyPageSelected(position: Int) {
        // Each cached view is told it is visible exactly when its key equals the selected
        // position.
        for ((key, value) in pageCache.snapshot()) {
            value.onVisibilityChanged(key == position)
        }
    }

    fun setPanelBottomPlaceholderHeight(position: Int, bottomPlaceholderHeight: Int) {
        pageCache.get(position)?.bottomPlaceholderHeight = bottomPlaceholderHeight
    }

    fun setPanels(panels: List<KnowledgePage>, comparePanelEnabled: Boolean) {
        this.panels = panels
        this.comparePanelEnabled = comparePanelEnabled
        pageCache.evictAll()
        notifyDataSetChanged()
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // The view is only detached; it stays in pageCache so instantiateItem can add it back.
        container.removeView(item as View)
    }

    override fun getItemPosition(item: Any): Int {
        return POSITION_NONE
    }

    // The compare panel follows the knowledge pages
    override fun getCount(): Int {
        // For example, three pages with compare enabled give 4, and position 3 is the compare
        // panel.
        return (panels?.size ?: 0) + if (comparePanelEnabled) 1 else 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        pageCache.get(position)?.let {
            container.addView(it)
            return it
        }

        // Before setPanels runs, each position gets an empty view that is not cached.
        val panels = this.panels ?: return View(context)

        if (position >= panels.size) {
            val comparePanelView = ComparePanelView(context, null)
            pageCache[position] = comparePanelView
            container.addView(comparePanelView)
            return comparePanelView
        }

        val currentPanels = this.panels ?: return View(context)
        val panel = currentPanels[position] ?: return View(context)

        // A video URL on the first image wins over the primary image; a page with neither gets an
        // uncached empty view.
        val hasVideo = panel.images?.getOrNull(0)?.videoInfo?.externalVideoUrl != null
        val panelView: PanelView
        if (hasVideo) {
            panelView = VideoPanelView(context, null)
        } else {
            val hasImage = panel.primaryImage?.id != null
            if (!hasImage) return View(context)
            panelView = ImagePanelView(context, null)
        }
        panelView.bindPanel(panel)
        pageCache[position] = panelView
        container.addView(panelView)
        return panelView
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view === item
    }
}

/*
 * Shows a gallery of recommended nearby points for one point of interest, sized to the screen,
 * together with a legal hint. onCreateView returns no view at all unless the user services report
 * a known bundle id and the arguments hold both an id and a type. When they do, it builds a
 * SnippetGalleryFragment from a nearby query and places it in a child container. The gallery then
 * calls back into this fragment through the header, item-click and items-loaded listener
 * interfaces, and the class routes clicks to OoiNavigator.
 */
package app.avalanche

import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.menu.OoiNavigator
import app.overlay.PagerData
import app.overlay.RecommendedOoiFeatures
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.ui.OaxFragment
import kotlin.random.Random

class TopPartnerFragment : OaxFragment(),
    SnippetGalleryFragment.HeaderListener,
    SnippetListFragment.ItemClickListener,
    SnippetListFragment.ItemsLoadedListener {

    /**
     * Assigned only when the layout is inflated, so item callbacks touch it null-safely.
     */
    private var legalHintView: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mapRegionConfig = OAApplication.getUserServices(context)
        // With no user services, or with an unknown bundle id, no view is created, and the
        // fragment occupies no space.
        val showBundleId = mapRegionConfig != null && mapRegionConfig.isKnownBundleId()
        if (!showBundleId) {
            return null
        }

        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_top_partner_grid, inflater, container)

        val ooiId = arguments?.getString("ooi_id")
        // The safe cast turns a missing or non-OoiType value into null, which leads to a null view
        // below.
        val ooiType = arguments?.getSerializable("ooi_type") as? OoiType

        legalHintView = layoutHolder.findView(R.id.top_partner_legal_hint)

        if (ooiId != null && ooiType != null) {
            // Falls back to a width of 1 pixel when there is no context.
            val tileWidth: Int = context?.resources?.getDimensionPixelSize(R.dimen.snippet_mode_gallery_large_image_width) ?: 1

            // Enlarged font scales get a single column
            val screenWidth = context?.resources?.displayMetrics?.widthPixels?.toDouble() ?: 1.0
            val scaleX = Settings.System.getFloat(context?.contentResolver, Settings.System.FONT_SCALE, 1f)

            // With a 1080-pixel screen and 400-pixel tiles, floor(2.7) gives 2 columns.
            val columns = if (scaleX > 1) 1 else Math.floor(screenWidth / tileWidth).toInt()
            // nextInt(1, 5) yields 1 to 4 rows, so 2 columns give a limit between 2 and 8 visible
            // items.
            val limit = Random.nextInt(1, 5) * columns

            val galleryFragment = SnippetGalleryFragment.createBuilder()
                .setOptions(
                    SnippetListFragment.newBuilder()
                        .setMode(16)
                        .setNearbyQuery(
                            NearbyQuery
                                .builder()
                                .id(ooiId)
                                .type(ooiType)
                                .categories(CollectionUtils.wrap(RecommendedOoiFeatures.RecommendationCategory.RECOMMENDATIONS.rawValue))
                                .build()
                        )
                        .setSwipeToRefresh(false)
                        .setNestedScrolling(false)
                        .setPageSize(1)
                        .setEnableAds(false)
                        .setMaxVisibleItems(limit)
                )
                .setTitle(getString(com.zendelix.navigation.R.string.tour_nearbyClassifiedPois))
                .setAutoHideIfEmpty(true)
                .setShowHeaderButton(false)
                .build()

            // Replacing under a fixed tag keeps a single gallery in the container when the view is
            // recreated.
            childFragmentManager.beginTransaction()
                .replace(R.id.top_partner_gallery_container, galleryFragment, "top_partner_recommendation_list_fragment")
                .commit()

            return layoutHolder.view
        }

        return null
    }

    override fun onLargeButtonClick(fragment: SnippetGalleryFragment?) {
        // nothing
    }

    /**
     * The builder disables the header button, so this runs only if the gallery shows it anyway.
     */
    override fun onHeaderButtonClick(fragment: SnippetGalleryFragment) {
        OoiNavigator.showSnippetGallery(this, fragment)
    }

    /**
     * Navigation is opened from the list fragment that was clicked, not from this fragment.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, snippet)
    }

    override fun onItemsLoaded(
        fragment: SnippetListFragment?,
        pagerData: PagerData<OoiSnippet>?
    ) {
        if (pagerData?.pager?.totalCount ?: 0 < 1) {
            legalHintView?.visibility = View.GONE
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(ooiId: String, ooiType: OoiType): TopPartnerFragment {
            val fragment = TopPartnerFragment()

            val bundle = Bundle()
            bundle.putString("ooi_id", ooiId)
            // Stored as Serializable so that onCreateView can read it back with getSerializable
            // and a cast.
            bundle.putSerializable("ooi_type", ooiType)

            fragment.arguments = bundle

            return fragment
        }
    }
}

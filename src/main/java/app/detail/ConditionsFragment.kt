/*
 * Builds a detail module that stacks a conditions snippet list, a "see all" button, a divider and
 * a protected-areas gallery inside the container inherited from OoiDetailFragment. onCreate fixes
 * the two frame ids, onCreateView adds the empty frames with the button and divider hidden, and
 * showDetails later fills the frames with child fragments and reveals the button and divider from
 * the data. Both children are added only when their frame is still empty, so children the
 * FragmentManager restored after recreation are reused. When the gallery's list finishes loading,
 * onItemsLoaded appends the distinct rules of the loaded regions as a text section.
 */
package app.detail

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import com.zendelix.navigation.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.OoiDetailsFragment
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.avalanche.DistanceHelper
import app.avalanche.OoiAction
import app.extensions.canExecuteTransaction
import app.quadelia.EmptyStateModel
import app.snippet.LayoutHelper
import app.overlay.PagerData

class ConditionsFragment : OoiDetailFragment(), SnippetListFragment.ItemsLoadedListener, SnippetListFragment.ItemClickListener {

    /**
     * Id of the frame that holds the conditions list; showDetails looks the child up by this id,
     * so it must stay stable across recreation.
     */
    private var conditionsContainerId = View.NO_ID

    private var protectedAreasContainerId = View.NO_ID

    private var seeAllButton: StandardButton? = null

    private var headerView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reusing the saved ids lets findFragmentById in showDetails find the children restored
        // after recreation, so they are not added a second time.
        conditionsContainerId = savedInstanceState?.getInt(ARG_WEATHER_CONDITIONS_CONTAINER_ID) ?: View.generateViewId()
        protectedAreasContainerId = savedInstanceState?.getInt(ARG_PROTECTED_AREAS_CONTAINER_ID) ?: View.generateViewId()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The order of the addView calls fixes the vertical order: conditions frame, button,
        // divider, then protected-areas frame.
        val conditionsContainer = FrameLayout(requireContext()).apply { id = conditionsContainerId }
        this.container?.addView(conditionsContainer, LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        seeAllButton = StandardButton(requireContext()).apply {
            setText(getString(R.string.seeAll))
            setOnClickListener { dispatchAction(OoiAction.OPEN_CONDITIONS) }
        }
        seeAllButton?.let {
            LayoutHelper.addViewWithParams(this.container, it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            })
        }

        // Stays hidden until showDetails sees more than one condition report.
        seeAllButton?.visibility = View.GONE

        // The divider separates the two sections and is shown only when both have content.
        headerView = LayoutHelper.addDividerView(requireContext(), this.container)
        headerView?.visibility = View.GONE

        val protectedAreasContainer = FrameLayout(requireContext()).apply { id = protectedAreasContainerId }
        this.container?.addView(protectedAreasContainer, LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(ARG_WEATHER_CONDITIONS_CONTAINER_ID, conditionsContainerId)
        outState.putInt(ARG_PROTECTED_AREAS_CONTAINER_ID, protectedAreasContainerId)
        super.onSaveInstanceState(outState)
    }

    override fun showDetails(details: OoiDetailed) {
        // Conditions
        val communityInfo = details.communityInfo
        // The list is added only when there is at least one condition report, a transaction can
        // run now and the frame is still empty. Otherwise the result only reports whether a list
        // is already there. For example, a count of 0 with an empty frame gives false, so no
        // divider is shown.
        val needsToDividerForConditions = if (communityInfo != null
            && communityInfo.conditionCount > 0
            && canExecuteTransaction()
            && childFragmentManager.findFragmentById(conditionsContainerId) == null
        ) {
            // Queries the condition reports related to this object by its id.
            val relatedQuery = RelatedQuery.builder()
                .id(details.id)
                .types(RelatedQuery.Type.CONDITIONS)
                .build()

            val emptyButton = EmptyStateModel.newBuilder()
                .setImageRes(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.comments_empty)
                .setText(getString(R.string.notice_no_comments))
                .build()

            val snippetListFragment = SnippetListFragment.newBuilder()
                .setRelatedQuery(relatedQuery)
                .setEmptyViewConfiguration(emptyButton)
                .setShowLoadMore(false)
                .setShowFilter(false)
                .setMode(1)
                .build()
            childFragmentManager.beginTransaction()
                .replace(conditionsContainerId, snippetListFragment)
                .commit()

            // True when the conditions list was added in this call or is already present. It
            // decides whether a divider separates it from the protected areas.
            true
        } else childFragmentManager.findFragmentById(conditionsContainerId) != null

        // A null communityInfo counts as 0. A count of 1 leaves the button hidden and 2 shows it;
        // nothing here hides it again.
        if ((details.communityInfo?.conditionCount ?: 0) > 1) {
            seeAllButton?.visibility = View.VISIBLE
        }

        // Protected areas
        val protectedAreaInfos = DistanceHelper.collectProtectedAreaIds(details)
        // For example, a conditions list plus two protected-area ids shows the divider, while
        // protected areas without a conditions list above them show none.
        val needsToDividerForProtectedAreas = needsToDividerForConditions && protectedAreaInfos.isNotEmpty()
        if (needsToDividerForProtectedAreas) {
            headerView?.visibility = View.VISIBLE
        }

        // The gallery is tagged with its frame id as a string, which is the tag onItemsLoaded
        // checks for. The page size equals the number of ids, so every area fits on one page.
        if (protectedAreaInfos.isNotEmpty() && canExecuteTransaction() && childFragmentManager.findFragmentById(protectedAreasContainerId) == null) {
            val detailsFragment = SnippetGalleryFragment.createBuilder()
                .setTitle(getString(R.string.protectedAreas))
                .setSubtitle(getString(R.string.tour_inProtectedAreas))
                .setAutoHideIfEmpty(true)
                .setUseLargeHeaderPadding(true)
                .setOptions(
                    SnippetListFragment.newBuilder().setDataSourceIds(protectedAreaInfos).setPageSize(protectedAreaInfos.size)
                        .setShowLoadMore(false)
                        .setShowFilter(false)
                        .setMode(1)
                )
                .build()

            childFragmentManager.beginTransaction()
                .replace(protectedAreasContainerId, detailsFragment, protectedAreasContainerId.toString())
                .commit()
        }
    }

    /**
     * Opens the details of the clicked snippet.
     */
    override fun onItemClick(fragment: SnippetListFragment?, snippet: OoiSnippet?) {
        if (snippet == null) return

        delegate.openFragment(
            OoiDetailsFragment.newInstanceForType(snippet.id, snippet.type), null
        )
    }

    /**
     * Shows the rules of the loaded protected areas.
     */
    override fun onItemsLoaded(fragment: SnippetListFragment?, pagerData: PagerData<OoiSnippet>?) {
        // The gallery's inner list may carry no tag of its own, so its SnippetGalleryFragment
        // parent's tag is used instead. The conditions list was added without a tag and its parent
        // is this fragment, so it never matches.
        var fragmentTag = fragment?.tag

        if (fragmentTag == null && fragment?.parentFragment != null && fragment.parentFragment is SnippetGalleryFragment) {
            fragmentTag = fragment.parentFragment?.tag
        }

        if (fragmentTag == protectedAreasContainerId.toString() && pagerData != null) {
            pagerData.allElements?.let {
                // Collects the non-null rule titles of every loaded RegionSnippet, removes
                // duplicates and joins them with HTML line breaks. For example, rules [A, B] and
                // [B] become "A<br>B".
                val rules = it.filterIsInstance<RegionSnippet>()
                    .flatMap { regionSnippet ->
                        regionSnippet.getProtectedAreaInfo()?.getRules()
                            ?.mapNotNull { tag -> tag.getTitle() }
                            .orEmpty()
                    }
                    .distinct()
                    .joinToString("<br>")

                LayoutHelper.addHeaderDescriptionNoBackground(
                    requireContext(),
                    container,
                    R.string.protectedArea_rules,
                    rules,
                    true
                )
            }
        }
    }

    companion object {
        // Arguments
        private const val ARG_WEATHER_CONDITIONS_CONTAINER_ID = "conditions_fragment_container_id"
        private const val ARG_PROTECTED_AREAS_CONTAINER_ID = "protected_areas_fragment_container_id"

        /**
         * Creates a new [ConditionsFragment] instance.
         *
         * @return The instance.
         */
        @JvmStatic
        fun createInstance(): ConditionsFragment {
            val bundle = Bundle()
            // Stores the title resource for this module under the module_title_id key.
            bundle.putInt("module_title_id", R.string.currentInfos)
            val fragment = ConditionsFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Returns true if there are protected areas or condition reports to show, false otherwise.
         */
        @JvmStatic
        fun hasConditionsToShow(ooiDetailed: OoiDetailed): Boolean {
            val protectedAreaInfos = DistanceHelper.collectProtectedAreaIds(ooiDetailed)

            // True when showDetails would have something to fill: any protected-area id, or a
            // positive condition count, with a null communityInfo counting as zero.
            return protectedAreaInfos.isNotEmpty() || (ooiDetailed.communityInfo?.conditionCount ?: 0) > 0
        }
    }
}

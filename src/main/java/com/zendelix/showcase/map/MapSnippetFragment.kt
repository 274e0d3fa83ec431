package com.zendelix.showcase.map

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DisplayOptions
import app.snippets.SnippetListFragment
import app.ui.binding.LayoutHolder
import app.overlay.PagerData
import app.viewmodel.DetailViewModel
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isLandscape
import app.snippet.pelvaNixSnippet
import app.extensions.canExecuteTransaction
import app.extensions.isOtherOfType
import mymap.tiles.SnippetTypes
import display.DensityUtils
import display.ScreenMetrics
import comments.SharedElementTransitions
import de.alpstein.alpregio.HistorischesWeserbergland.R
import kotlin.math.roundToInt

/**
 * The [MapSnippetFragment] hosts a [SnippetListFragment] in a Bottom-drawer which can be dismissed.
 * After creating a new instance of [MapSnippetFragment] call [setData] to attach snippets.
 * Use [getPeekHeight] to get the height of the BottomSheet for this fragment.
 */
class MapSnippetFragment : BaseFragment(), SnippetListFragment.ItemScrollListener,
		SnippetListFragment.ItemClickListener, SnippetListFragment.ItemsLoadedListener,
		SharedElementTransitions.SharedElementProvider {

	interface SnippetListener {
		/**
		 * Called after the visible snippet of a [MapSnippetFragment] was dismissed.
		 *
		 * @param fragment the [MapSnippetFragment] the snippet was dismissed in
		 * @param closedByTap whether the snippet was dismissed by a tap
		 */
		fun onSnippetClosed(fragment: MapSnippetFragment, snippet: OoiSnippet, closedByTap: Boolean)

		/**
		 * Called after a snippet is shown for the first time.
		 *
		 * @param fragment the [MapSnippetFragment] that was shown
		 */
		fun onSnippetShown(fragment: MapSnippetFragment, snippet: OoiSnippet)

		/**
		 * Called after a new snippet is selected.
		 *
		 * @param fragment the [MapSnippetFragment] where the snippet was selected.
		 * @param snippet the selected snippet
		 */
		fun onSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet)

		fun withMapInteraction(listener: ResultListener<MapBoxFragment.MapInteraction>)
	}

	private var viewModel: DetailViewModel? = null

	private var pagerFragment: SnippetListFragment? = null

	@BaseFragment.Delegate
	private var outerListener: SnippetListFragment.ItemClickListener? = null

	@BaseFragment.Delegate
	private var pagerListener: SnippetListFragment.ItemsLoadedListener? = null

	@BaseFragment.Delegate
	private var listener: SnippetListener? = null

	/**
	 * Returns the currently visible Snippet, or null.
	 */
	var visibleSnippet: OoiSnippet? = null
		private set

	private var lastCameraPosition: Pair<LatLng, Double>? = null

	override fun getSharedElements(vararg extras: Any): List<androidx.core.util.Pair<View, String>> {
		return pagerFragment?.getSharedElements(*extras) ?: arrayListOf()
	}

	/**
	 * Dismisses the currently visible snippet, if any.
	 */
	fun dismissSnippet(byTap: Boolean) {
		// Once detached or after state is saved, nothing is dismissed: visibleSnippet and the
		// stored camera position stay as they are.
		if (context == null || isStateSaved) {
			return
		}

		val currentSnippetId = visibleSnippet?.id
		// The snippet is taken and cleared in one step, so a second dismiss before a new selection
		// finds null and does not report a close again.
		val previouslySelectedSnippet = visibleSnippet.also { visibleSnippet = null }

		viewModel?.updateSources(safeViewLifecycleOwner, null)
		// The stored camera position is consumed by every dismiss but restored only when not
		// dismissed by tap; a tap leaves the camera unchanged.
		val cameraPosition = lastCameraPosition.also { lastCameraPosition = null }?.let {
			if (!byTap) {
				CameraPosition.Builder().target(it.first).zoom(it.second).build()
			} else null
		}

		// The id and camera position were captured above, so this callback does not depend on
		// visibleSnippet, which is already null here.
		listener?.withMapInteraction { mapInteraction ->
			mapInteraction.clearSelection()
			currentSnippetId?.let {
				// Clear selected marker
				mapInteraction.applySnippetChange(mapInteraction.snippetCache.withMarkerKey(it).withSnippetKey(it))
			}

			// Restore camera position
			cameraPosition?.let(mapInteraction::moveCamera)
		}

		previouslySelectedSnippet?.let { listener?.onSnippetClosed(this, previouslySelectedSnippet, byTap) }
	}

	fun showCluster(snippets: List<OoiSnippet>) {
		val clusterIds = CollectionUtils.asIdList(snippets)
		val bottomSheet = ClusterSnippetSheet.newInstance(requireContext(), clusterIds)
		showDialogIfAbsent(bottomSheet, "cluster_map_snippet_bottom_sheet")
	}

	fun dismissByTap() {
		dismissSnippet(true)
	}

	/**
	 * Shows and selects a snippet.
	 * The snippet has to be part of the currently visible snippet list.
	 *
	 * @param snippet the [OoiSnippet] to select.
	 * @param zoomToSnippet if true the map is animated to zoom into the bounds of the snippet
	 * @return Whether the snippet could be selected.
	 */
	fun selectSnippet(snippet: OoiSnippet, zoomToSnippet: Boolean): Boolean = selectSnippetOnMap(snippet, zoomToSnippet)

	/**
	 * Replaces all currently set snippets in this fragment's [SnippetListFragment], if any.
	 *
	 * @param snippets the [OoiSnippet]s to set
	 */
	fun setData(snippets: List<OoiSnippet>?) {
		if (context == null || !canExecuteTransaction(this) || snippets == null) {
			return
		}

		val currentSnippetIds = pagerFragment?.snippets?.map { it.id }
		val newSnippetIds = snippets.map { it.id }

		// Ids are compared as ordered lists, so the same ids in another order rebuild the pager.
		// With no pager the left side is null, so the first call always builds.
		if (currentSnippetIds == newSnippetIds) {
			// We try to reuse the pager, if we can, by replacing the data.

			pagerFragment?.onItemsUpdated(snippets) // This replaces the whole data set.

			val selectedSnippet = snippets.firstOrNull { it.id == visibleSnippet?.id }
			// Load the selected snippet again if it became an ooi or is a buddy beacon.
			val scrollToSelectedSnippet = (selectedSnippet != null
					&& ((SnippetTypes.isOoiSnippet(selectedSnippet) && !SnippetTypes.isOoiSnippet(visibleSnippet))
					|| selectedSnippet.isOtherOfType(OtherSnippetData.Type.BUDDY_BEACON)))
			// The fresh instance with the same id replaces the old one so later loads use updated
			// data; if the id is absent, the old object is kept.
			visibleSnippet = selectedSnippet ?: visibleSnippet
			when {
				// No previous id and no zoom: there is no old marker to clean and the camera stays
				// put.
				scrollToSelectedSnippet -> visibleSnippet?.let { loadSnippet(null, false) }
				else -> visibleSnippet?.let { snippet -> listener?.withMapInteraction { it.showSnippetInfoWindow(snippet) } }
			}
		} else {
			// The end padding is calculated from the parent's width, or from the screen's width if there is no view.
			val min = 75
			val itemWidth = 335
			val parentWidth: Int = view?.width ?: ScreenMetrics.from(requireContext()).widthPixels
			val peek = DensityUtils.dpToPx(requireContext(), itemWidth.toFloat())
			val calcPeek = parentWidth - peek
			// Example at density 3 with a 1080 px parent: peek is 1005 px, so calcPeek is 75 px
			// and the 75 dp minimum of 225 px wins. With several snippets 1080 / 2.5 = 432 px is
			// then capped to 225 px; a single snippet gets 0.
			val maxEndPadding = Math.max(calcPeek, DensityUtils.dpToPx(requireContext(), min.toFloat()))
			var finalEndPadding = if (snippets.size <= 1) {
				0f
			} else {
				parentWidth / 2.5f
			}

			if (finalEndPadding > maxEndPadding) {
				finalEndPadding = maxEndPadding.toFloat()
			}

			// 1: landscape, 2: portrait
			val mode: Int = if (requireContext().isLandscape) 1 else 2

			val snippetListFragmentBuilder = SnippetListFragment.newBuilder(arguments)
					.setMode(mode)
					.setRecyclerViewPadding(0, 0, finalEndPadding.roundToInt(), 0)
					.setBackgroundColor(R.color.oa_gray_background)
					.setItemBackgroundRes(com.zendelix.navigation.R.color.oa_white)
					.setDividerConfiguration(DisplayOptions.newBuilder()
							.setTextSize(8)
							.setDrawablePadding(8)
							.setGravity(0)
							.setBold(true)
							.setCompact(true).build())

			if (snippets.isNotEmpty()) {
				// One OTHER-type snippet is enough to remove the action menus for the whole list.
				if (snippets.any { it.type == OoiType.OTHER }) {
					snippetListFragmentBuilder.clearActionMenus()
				}
			}

			snippetListFragmentBuilder.setShowDradeZo(true)
			pagerFragment = snippetListFragmentBuilder.build()
			pagerFragment?.let {
				it.lifecycleScope.launchWhenResumed {
					pagerFragment?.isReady = true
				}
			}
			pagerFragment?.let {
				childFragmentManager.beginTransaction()
						.replace(R.id.fragment_container, it)
						.commitNow()
			}

			pagerFragment?.onItemsUpdated(snippets)

			// Runs after the items are set, so the highlight targets the new list.
			refreshSelection(snippets)
		}
	}

	/**
	 * Displays the given ooi in the bottom sheet and enables that ooi to be scrolled to and expanded by the user.
	 */
	private fun selectSnippetOnMap(snippet: OoiSnippet, zoomToSnippet: Boolean): Boolean {
		val isSegmentPoint = snippet.isOtherOfType(OtherSnippetData.Type.SEGMENT_POINT)
		// Segment points skip the membership check. Everything else needs its id in the current
		// pager list; without a pager only segment points can be selected.
		if (!isSegmentPoint && pagerFragment?.snippets?.any { it.id == snippet.id } != true) {
			// refusing to select a snippet that's not part of the backing list
			return false
		}

		// Restore old marker
		val previousSnippet = visibleSnippet
		// Only the first selection records the camera, which dismissSnippet later restores, and
		// reports onSnippetShown instead of onSnippetSelected.
		val firstSelection = previousSnippet == null // first selection ever
		// Must be set before updatePreviousSelection, which highlights and loads visibleSnippet
		// rather than an argument.
		visibleSnippet = snippet
		updatePreviousSelection(previousSnippet?.id, zoomToSnippet)

		if (firstSelection) {
			listener?.withMapInteraction { lastCameraPosition = it.getCameraTarget() to it.getZoom() }
			listener?.onSnippetShown(this, snippet)
			pagerFragment?.setSelectedSnippet(snippet, false)
		} else {
			listener?.onSnippetSelected(this, snippet)
			pagerFragment?.setSelectedSnippet(snippet, false)
		}

		return true
	}

	/**
	 * Highlights the visible snippet in the list and loads it, cleaning up the previous marker.
	 */
	private fun updatePreviousSelection(previousSnippetIdentifier: String?, zoomToBounds: Boolean) {
		visibleSnippet?.let {
			pagerFragment?.apply {
				// Snapping is off only for the highlight call and is always switched back on
				// afterwards.
				setItemSnapping(false)
				highlightSnippet(it)
				setItemSnapping(true)
			}
		}

		loadSnippet(previousSnippetIdentifier, zoomToBounds)
	}

	private fun showSnippetOnMap(snippet: OoiSnippet, zoomToSnippet: Boolean) {
		listener?.withMapInteraction {
			// If the selection moved on before this runs, nothing is shown.
			if (snippet.id == visibleSnippet?.id) {
				if (zoomToSnippet) {
					it.moveToSnippet(snippet, true) { interaction, hasMarker ->
						interaction.showSnippetInfoWindow(snippet)

						// Sync selected marker in the bottom sheet with displayed snippet
						pagerFragment?.setSelectedSnippet(snippet, false)
					}
				} else {
					it.showSnippetInfoWindow(snippet)
					// Sync selected marker in the bottom sheet with displayed snippet
					pagerFragment?.setSelectedSnippet(snippet, false)
				}
			}
		}
	}

	private fun loadSnippet(previousSnippetIdentifier: String?, zoomToSnippet: Boolean) {
		// Without a visible snippet nothing is loaded. Oois wait for detailed data, buddy beacons
		// show at once and then follow their message, other types show at once.
		val snippet = visibleSnippet ?: return

		viewModel?.updateSources(safeViewLifecycleOwner, snippet)

		if (SnippetTypes.isOoiSnippet(snippet)) {
			viewModel?.observeOoi(snippet.id, snippet.type)?.observe(safeViewLifecycleOwner) { detailed ->
				if (detailed == null) {
					// Without detailed data the plain snippet is shown.
					showSnippetOnMap(snippet, zoomToSnippet)
					return@observe
				}

				listener?.withMapInteraction { mapInteraction ->
					val currentSnippet = visibleSnippet ?: return@withMapInteraction
					if (snippet.id != currentSnippet.id) { // new check, just to be sure
						return@withMapInteraction
					}

					mapInteraction.applySnippetChange(
							mapInteraction.snippetCache.apply {
								// Old marker keys are cleared only when a previous id was passed.
								if (previousSnippetIdentifier != null) {
									// Make sure the old marker is cleaned up
									withMarkerKey(previousSnippetIdentifier).withSnippetKey(previousSnippetIdentifier)
								}
							}.withDetailed(detailed)
					)

					if (zoomToSnippet) {
						// We need to move to the detailed bounds
						// because the ooi might have a more detailed track (or POI position)
						// than the snippet

						mapInteraction.showDetailed(detailed, true) { interaction, hasMarker ->
							interaction.showSnippetInfoWindow(currentSnippet)

							// Sync selected marker in the bottom sheet with displayed snippet
							pagerFragment?.setSelectedSnippet(currentSnippet, false)
						}
					} else {
						mapInteraction.showSnippetInfoWindow(currentSnippet)

						// Sync selected marker in the bottom sheet with displayed snippet
						pagerFragment?.setSelectedSnippet(currentSnippet, false)
					}
				}
			}
		} else if (snippet.isOtherOfType(OtherSnippetData.Type.BUDDY_BEACON)) {
			showSnippetOnMap(snippet, zoomToSnippet)

			// Live updates only start when both beacon and buddy ids are present; otherwise the
			// snippet stays as first shown.
			val data = (snippet as? OtherSnippet)?.data as? PelvaNixSnippetData
			val beaconId = data?.pelvaNix?.id
			val buddyId = data?.pelvaNix?.message?.buddy?.id
			if (beaconId != null && buddyId != null && data != null) {
				viewModel?.observePelvaNix(beaconId, buddyId)?.observe(safeViewLifecycleOwner) { message ->
					if (message == null) {
						// The buddy beacon might have switched to hidden state
						listener?.withMapInteraction { _ ->
							visibleSnippet?.also { buddyBeaconSnippet ->
								showSnippetOnMap(buddyBeaconSnippet, zoomToSnippet)
							}
						}
						return@observe
					}

					listener?.withMapInteraction { mapInteraction ->
						val currentSnippet = visibleSnippet ?: return@withMapInteraction
						if (snippet.id != currentSnippet.id) { // new check, just to be sure
							return@withMapInteraction
						}

						val snippetCache = mapInteraction.snippetCache.apply {
							if (previousSnippetIdentifier != null) {
								// Make sure the old marker is cleaned up
								withMarkerKey(previousSnippetIdentifier).withSnippetKey(previousSnippetIdentifier)
							}
						}
						// The update is built from the originally loaded beacon with the newest
						// message, not from currentSnippet.
						val updatedPelvaNix = data.pelvaNix.newBuilder().message(message).build()
						val updatedSnippet = pelvaNixSnippet(updatedPelvaNix)
						mapInteraction.applySnippetChange(
								snippetCache
										.changeFor(updatedSnippet)
						)

						// Sync selected marker in the bottom sheet with displayed snippet
						showSnippetOnMap(currentSnippet, zoomToSnippet)
					}
				}
			}
		} else {
			showSnippetOnMap(snippet, zoomToSnippet)
		}
	}

	/**
	 * Refreshes the pager selection, if the visible snippet is one of the snippets.
	 *
	 * @param snippets the items to check
	 */
	private fun refreshSelection(snippets: List<OoiSnippet>) {
		val selectedSnippet = visibleSnippet
		// Membership is checked by equality of snippet objects, not by id.
		if (selectedSnippet == null || !snippets.contains(selectedSnippet)) {
			// Nothing to do
			return
		}

		pagerFragment?.apply {
			setItemSnapping(false)
			highlightSnippet(selectedSnippet)
			setItemSnapping(true)
		}
	}

	/**
	 * Handle clicks for this fragment's map snippets.
	 *
	 *
	 * Added as part of [SnippetListFragment.ItemClickListener] to the inner [SnippetListFragment].
	 */
	override fun onItemClick(
			fragment: SnippetListFragment,
			snippet: OoiSnippet
	) {
		// With a click handler, tapping a snippet other than the current one opens its details and
		// does not reach outerListener.
		if (fragment.hasSnippetClickHandler()) {
			if (!fragment.isCurrentSnippet(snippet)) {
				fragment.openSnippetDetails(snippet)
				return
			}
		}

		outerListener?.onItemClick(fragment, snippet)
	}

	/**
	 * Handles scrolling to the new selected snippet.
	 *
	 *
	 * Added as part of [SnippetListFragment.ItemScrollListener] to the inner [SnippetListFragment].
	 */
	override fun onItemVisible(fragment: SnippetListFragment, snippet: OoiSnippet, index: Int) {
		val previousSnippet = visibleSnippet
		// The first visible item (nothing visible before) does not count as a change: no
		// onSnippetSelected and no zoom.
		val snippetChanged = previousSnippet != null && previousSnippet != snippet
		val backupSnippet = if (snippetChanged) previousSnippet else null
		visibleSnippet = snippet
		if (snippetChanged) { // only call listener if new snippet scrolled into view
			listener?.onSnippetSelected(this, snippet)
			pagerFragment?.setSelectedSnippet(snippet, false)
		}
		// The previous id and zoom are passed only on a change, so the old marker is cleaned up
		// and the map moves just then.
		loadSnippet(backupSnippet?.id, snippetChanged)
	}

	override fun onItemsLoaded(fragment: SnippetListFragment, pagerData: PagerData<OoiSnippet>) {
		// Forwarded before the empty check, so outer listeners also see empty results.
		pagerListener?.onItemsLoaded(fragment, pagerData)

		val allElements = pagerData.allElements
		// Empty results leave markers and selection untouched.
		if (allElements.isNotEmpty()) {

			refreshSelection(allElements)

			listener?.withMapInteraction { mapInteraction ->
				// Show markers (cluster) for the snippets
				mapInteraction.applySnippetChange(
						mapInteraction.snippetCache
								.forCluster()
								.forElements(allElements)
				)
			}
		}
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		// Hidden at creation means dismissed; otherwise a restored snippet is reloaded without
		// zoom or previous marker.
		if (isHidden) {
			dismissSnippet(false)
		} else {
			if (visibleSnippet != null) {
				loadSnippet(null, false)
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Restores the snippet written in onSaveInstanceState; a fresh start has none.
		visibleSnippet = if (savedInstanceState != null) {
			BundleUtils.getOoiSnippet(savedInstanceState, VISIBLE_SNIPPET)
		} else null

		viewModel = ViewModelProvider(this).get(DetailViewModel::class.java)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val holder = LayoutHolder.inflate(R.layout.fragment_map_snippet, inflater, container)

		return holder.view
	}

	/**
	 * Hides or shows the inner list and dismisses the snippet when this fragment gets hidden.
	 */
	override fun onHiddenChanged(hidden: Boolean) {
		super.onHiddenChanged(hidden)

		val fragment = pagerFragment
		// Without a pager or when transactions are not allowed, hiding does not dismiss the
		// snippet either.
		if (fragment != null && canExecuteTransaction(this)) {
			if (hidden) {
				childFragmentManager.beginTransaction().hide(fragment).commitNow()

				dismissSnippet(false)
			} else {
				childFragmentManager.beginTransaction().show(fragment).commitNow()
			}
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		// Written only when a snippet is visible, so a restore otherwise yields null.
		visibleSnippet?.let { BundleUtils.put(outState, VISIBLE_SNIPPET, it) }
		super.onSaveInstanceState(outState)
	}

	override fun onStop() {
		super.onStop()

		// Only a removal dismisses; a plain stop keeps the selection.
		if (isRemoving) {
			dismissSnippet(false)
		}
	}

	companion object {
		private const val VISIBLE_SNIPPET = "visible_snippet"

		@JvmStatic
		fun getPeekHeight(context: Context?): Int {
			if (context == null) {
				// Without a context the peek height is 0.
				return 0
			}

			val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
			// At density 2 this gives 124 px in landscape or 260 px in portrait.
			val heightDp = if (isLandscape) 62 else 130
			return DensityUtils.dpToPxInt(context, heightDp.toFloat())
		}

		@JvmStatic
		fun newInstance(builder: SnippetListFragment.Builder): MapSnippetFragment {
			val result = MapSnippetFragment()
			// setData passes these arguments to SnippetListFragment.newBuilder, so every rebuilt
			// list starts from this builder's configuration.
			result.arguments = builder.toBundle()
			return result
		}
	}
}

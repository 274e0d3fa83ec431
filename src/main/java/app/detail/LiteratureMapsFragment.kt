/*
 * Shows up to two lists of recommended items, one for literature and one for maps, built from id
 * lists stored in the arguments. Each list gets a header and a generated FrameLayout in the detail
 * container. A SnippetListFragment is then placed in that layout through the child fragment
 * manager under a fixed tag. The tag lets a later call see whether the list is still attached or
 * has to be built again.
 */
package app.detail

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.avalanche.DistanceHelper
import app.snippet.LayoutHelper
import app.snippets.SnippetListFragment

/**
 * The literature and the maps recommended for an item, each as a list under its own header.
 */
class LiteratureMapsFragment : OoiDetailFragment() {

    override fun showDetails(detailed: OoiDetailed) {
        // Without arguments nothing is shown; a missing key yields a null list, which addList
        // skips.
        val args = arguments ?: return
        addList(R.string.literature, args.getStringArrayList(ARG_LITERATURE_IDS), TAG_LITERATURE)
        addList(R.string.maps, args.getStringArrayList(ARG_MAP_IDS), TAG_MAPS)
    }

    private fun addList(header: Int, ids: List<String>?, tag: String) {
        // A list restored after the view was rebuilt has lost its generated container, so it is
        // replaced by a new one under a new header.
        val existing = childFragmentManager.findFragmentByTag(tag)
        // A tagged list whose view still has a parent is left alone, so a repeated call adds no
        // second header. A null or empty id list adds nothing at all.
        if (ids.isNullOrEmpty() || existing?.view?.parent != null) {
            return
        }
        LayoutHelper.addHeaderResource(requireContext(), container, header, showTopSeparator = false)
        // Replace needs a container id, and generateViewId gives one that clashes with no other id
        // in the hierarchy.
        val listContainer = FrameLayout(requireContext()).apply { id = View.generateViewId() }
        addViewToContainer(listContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The stale list is removed in the same transaction before the new one takes its tag, so
        // the tag then finds only the new list; commit runs the change later, not at once.
        childFragmentManager.beginTransaction()
            .apply { existing?.let { remove(it) } }
            .replace(listContainer.id, SnippetListFragment.newBuilder().setDataSourceIds(ids).setNestedScrolling(false).build(), tag)
            .commit()
    }

    companion object {
        private const val ARG_LITERATURE_IDS = "literature_ids"
        private const val ARG_MAP_IDS = "map_ids"
        private const val TAG_LITERATURE = "literature_list"
        private const val TAG_MAPS = "map_list"

        @JvmStatic
        fun hasRecommendations(detailed: OoiDetailed): Boolean {
            // Either list is enough, e.g. no literature and one map gives true, and only the maps
            // header is then shown.
            return DistanceHelper.literatureIds(detailed).isNotEmpty() || DistanceHelper.mapIds(detailed).isNotEmpty()
        }

        @JvmStatic
        fun newInstance(context: Context, literatureIds: List<String>, mapIds: List<String>): LiteratureMapsFragment {
            return LiteratureMapsFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.literature)
                    // putStringArrayList takes an ArrayList, so both lists are copied into one.
                    putStringArrayList(ARG_LITERATURE_IDS, ArrayList(literatureIds))
                    putStringArrayList(ARG_MAP_IDS, ArrayList(mapIds))
                }
            }
        }
    }
}

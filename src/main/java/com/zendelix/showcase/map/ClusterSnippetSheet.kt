/*
 * Builds a dialog fragment that shows a list of snippets, chosen by ID, as a child list fragment,
 * with a height that grows with the number of snippets. The factory fills the list builder's
 * argument bundle and adds two height caps. onCreateView inflates the layout, hides the count
 * label and adds the list only if the container holds none yet, passing on the same arguments.
 * Item clicks go to the listener unchanged. When the list reports loaded items, the label shows
 * how many there are.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.binding.LayoutHolder
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment
import app.dialog.BaseDialogFragment
import app.extensions.canExecuteTransaction
import app.overlay.PagerData
import app.snippets.SnippetListFragment
import formatting.TextFormatter
import display.DensityUtils
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR

class ClusterSnippetSheet : BaseDialogFragment(), SnippetListFragment.ItemClickListener, SnippetListFragment.ItemsLoadedListener {

    @BaseFragment.Delegate
    var listener : SnippetListFragment.ItemClickListener? = null

    companion object Factory {

        /**
         * Create a new [ClusterSnippetSheet] with the given snippets.
         *
         * @param context A context
         * @param ids OoiSnippet IDs of the snippets embedded in the cluster
         */
        @JvmStatic
        fun newInstance(context: Context, ids: List<String>): ClusterSnippetSheet {

            val bundle = SnippetListFragment.newBuilder()
                    .setDataSourceIds(ids)
                    .setNestedScrolling(true)
                    .toBundle()

            // content height: one row per snippet plus fixed extra space
            val height = DensityUtils.dpToPx(context, 138.0f) * ids.size + DensityUtils.dpToPx(context, 104.0f)

            // Worked example at density 2.0 with three IDs: 276 * 3 + 208 = 1036 px of wanted
            // height. Each cap below is the smaller of that value and a screen-derived limit.
            val displayMetrics = context.resources.displayMetrics
            // Portrait limit is the screen height divided by 1.2. A 1920 px screen gives 1600, so
            // the 1036 px example stays 1036.
            bundle.putInt("max_height_portrait",
                    min((displayMetrics.heightPixels / 1.2f).roundToInt(), height))
            // Landscape limit is the shorter screen side. With 1080 px as the shorter side, the
            // example gives min(1080, 1036) = 1036.
            bundle.putInt("max_height_landscape",
                    min(min(displayMetrics.heightPixels,
                            displayMetrics.widthPixels).toFloat().roundToInt(), height))

            val fragment = ClusterSnippetSheet()
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Null until onCreateView runs. It also stays null if the layout has no text_count view, and
     * then the safe calls skip every label update.
     */
    private var countText: TextView? = null

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        listener?.onItemClick(fragment, snippet)
    }

    override fun onItemsLoaded(fragment: SnippetListFragment, pagerData: PagerData<OoiSnippet>?) {
        // When the data is null or empty, nothing changes, so the label keeps the GONE state set
        // in onCreateView.
        if (pagerData != null && !pagerData.allElements.isEmpty()) {
            countText?.visibility = View.VISIBLE
            countText?.text = TextFormatter.from(requireContext(), R.string.msg_itemsHereN)
                    .arg(String.format(Locale.getDefault(), "%d", pagerData.allElements.size))
                    .format()
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(
                AppR.layout.fragment_cluster_map_snippet_bottom_sheet_dialog, inflater, container)

        // Hidden until a non-empty load result arrives in onItemsLoaded.
        countText = layoutHolder.findView(AppR.id.text_count) as TextView?
        countText?.visibility = View.GONE

        // After recreation, the child fragment manager restores the earlier list into the
        // container. This check keeps a second list from being added on top of it.
        if ((childFragmentManager.findFragmentById(AppR.id.fragment_container) as SnippetListFragment?) == null) {
            // If no transaction can run now, this call adds no list fragment.
            if (canExecuteTransaction()) {

                // Built from this dialog's own arguments, so the list gets the data source IDs and
                // the nested scrolling flag set in newInstance.
                val fragment = SnippetListFragment.newBuilder(arguments).build()

                childFragmentManager.beginTransaction()
                        .replace(AppR.id.fragment_container,
                                fragment)
                        .commit()
            }
        }

        return layoutHolder.view
    }
}

/*
 * Shows a content-reach statistics section for one detailed object. onCreateView adds a loading
 * view to the container and prepares a date formatter. onActivityCreated then observes the reach
 * report for the "ooi_id" argument, stores it and passes this fragment to the current detailed
 * object. Rows are drawn in showDetails only once both the stored report and the detailed meta
 * exist. The companion builds instances and decides whether a tour may be opened.
 */
package app.detail

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.views.LoadingStateView
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import formatting.DateFormatter
import formatting.TextFormatter
import app.snippet.LayoutHelper

class ContentReachFragment : OoiDetailFragment() {

    private var reachReport: ContentReachReport? = null
    private var loadingView: LoadingStateView? = null
    private var dateFormatter: DateFormatter? = null

    private fun showReachReport() {
        // showDetails can run before the observer has stored a report, so nothing is drawn until
        // one arrives.
        if (reachReport == null) {
            return
        }

        // The meta supplies both the creation date and the ranking, so without it no row is added.
        val ooiDetailed = detailed?.meta ?: return
        val context = requireContext()

        // If there is no formatter or formatting yields null, the row still appears with an empty
        // value.
        LayoutHelper.addClickableValueResource(
            context,
            container,
            R.string.cr_createdAt,
            dateFormatter?.format(ooiDetailed.timestamp.createdAt)
                ?.format(DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR) ?: ""
        )

        val reaches = reachReport?.reaches

        // Counters of zero or less add no row; for example, teasers 0 and details 12 add only the
        // details row.
        reaches?.let {
            if (it.teasers > 0) {
                LayoutHelper.addClickableValueResource(context, container, R.string.cr_teasers, it.teasers.toString())
            }

            if (it.details > 0) {
                LayoutHelper.addClickableValueResource(context, container, R.string.cr_details, it.details.toString())
            }

            if (it.actions > 0) {
                LayoutHelper.addClickableValueResource(context, container, R.string.actions, it.actions.toString())
            }

            if (it.downloads > 0) {
                LayoutHelper.addClickableValueResource(context, container, R.string.print_and_download, it.downloads.toString())
            }
        }

        // The ranking row is added whenever meta exists, always last and with the gray background
        // color.
        LayoutHelper.addClickableValueResource(
            context,
            container,
            R.string.oaRanking,
            ooiDetailed.ranking.toString(),
            AppR.color.oa_gray_background
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadingView?.state = LoadingStateView.LoadingState.BUSY

        val ooiId = arguments?.getString("ooi_id") ?: return

        // A null report marks the view erroneous; a non-null one sets it idle and stores the
        // report before the detailed object is applied to this fragment.
        viewModel.contentReachFor(ooiId).observe(lifecycleOwner) { reachReport ->
            if (reachReport != null) {
                loadingView?.state = LoadingStateView.LoadingState.IDLE
                this@ContentReachFragment.reachReport = reachReport
                detailed?.apply(this@ContentReachFragment)
            } else {
                loadingView?.state = LoadingStateView.LoadingState.ERRONEOUS
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Created here, before any report can arrive, so showReachReport can format the creation
        // date.
        dateFormatter = TextFormatter.create(requireContext()).dateFormatter()

        val loadingView = LoadingStateView(requireContext())
        loadingView.setPaddingRelative(
            0,
            loadingView.resources.getDimension(AppR.dimen.activity_vertical_margin)
                .toInt(),
            0,
            0
        )
        // Reloading asks the view model to reload all data, not only this report.
        loadingView.setOnReloadClickListener { viewModel.reloadAll() }
        addViewToContainer(loadingView, width = ViewGroup.LayoutParams.MATCH_PARENT, height = ViewGroup.LayoutParams.WRAP_CONTENT)

        // Kept so the observer can switch the loading state later.
        this.loadingView = loadingView

        return view
    }

    /**
     * The passed object is ignored; showReachReport reads the detailed data and the stored report
     * itself.
     */
    override fun showDetails(ooiDetailed: OoiDetailed) {
        showReachReport()
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String): ContentReachFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.statistics)
                // onActivityCreated reads this key back and stops early if it is missing.
                putString("ooi_id", ooiId)
            }
            return ContentReachFragment().apply { arguments = args }
        }

        @JvmStatic
        fun canAccessTour(ooi: OoiDetailed): Boolean {
            // Non-tours give false and tours without the premium label give true; premium tours
            // need meta with premium data whose isUserAccess is true.
            if (ooi.type == OoiType.TOUR) {
                val tour = ooi as Tour
                if (tour.hasLabel(Label.PREMIUM)) {
                    val meta = tour.meta ?: return false
                    val premium = meta.premium
                    return premium != null && premium.isUserAccess
                }
                return true
            }
            return false
        }
    }
}

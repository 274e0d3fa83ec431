/*
 * Shows avalanche danger for a list of report IDs as a three-column teaser with a title, danger
 * icons, date captions and an action button. The IDs arrive in the fragment arguments and are read
 * in onCreate. In onActivityCreated they are handed to AvalancheViewModel, whose LiveData result
 * drives the view's loading state and, on success, showReports. showReports picks one report and
 * binds its current entry and up to two history entries to the three columns, and each column and
 * the button open the detail module for the same IDs. The teaser view is built in code in
 * onCreateView and kept in stateView, which every later step reaches through safe calls.
 */
package app.avalanche

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.extensions.findHighestRiskDanger
import app.extensions.findHighestRiskDangerOf
import formatting.DateFormatter
import formatting.TextFormatter
import app.gallery.ImageHelper
import app.ui.OaxFragment
import display.DensityUtils
import app.viewmodel.AvalancheViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ThreeColumnTeaserView
import com.zendelix.showcase.modules.AvalancheReportFragment as OoiDetailsModule
import kotlin.math.max

/**
 * Shows a [ThreeColumnTeaserView] containing avalanche report icons.
 */
class AvalancheReportFragment : OaxFragment() {

    /**
     * Null when the fragment was created without the argument; then onActivityCreated never starts
     * loading and loadReports does nothing.
     */
    private var reportIds: ArrayList<String>? = null
    private lateinit var viewModel: AvalancheViewModel

    private var stateView: ThreeColumnTeaserView? = null

    private lateinit var dateFormatter: DateFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reportIds = arguments?.getStringArrayList(REPORT_IDS)
        viewModel = ViewModelProvider(this).get(AvalancheViewModel::class.java)
        dateFormatter = TextFormatter.from(requireContext())
                .dateFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        stateView = ThreeColumnTeaserView(requireContext())
        // Retry first puts the view back into the busy state, then asks the view model to reload.
        stateView?.setLoadingStateOnReloadClickListener {
            stateView?.setProgressState(LoadingStateView.LoadingState.BUSY)
            viewModel.reload()
        }
        stateView?.setAdditionalTextOrHide(null)
        stateView?.setTitle(resources.getString(R.string.avalanche_report))
        return stateView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A null list from the view model is shown as the error state, while a non-null list
        // clears the progress state and is drawn.
        reportIds?.let { ids ->
            viewModel.loadReports(ids).observe(observerLifecycleOwner(), Observer { reports ->
                if (reports != null) {
                    stateView?.setProgressState(LoadingStateView.LoadingState.IDLE)
                    showReports(reports)
                } else {
                    stateView?.setProgressState(LoadingStateView.LoadingState.ERRONEOUS)
                }
            })
        }
    }

    private fun showReports(reports: List<AvalancheReport>?) {
        if (reports == null) {
            return
        }

        // Picks the report whose highest danger level is the greatest
        var highestDangerLevel = 0
        var mostRelevantReport: AvalancheReport? = null
        for (avalancheReport in reports) {
            val danger = avalancheReport.findHighestRiskDangerOf()
            if (danger != null) {
                val maxDangerLevel = max(danger.dangerLevels.bottom, danger.dangerLevels.top)
                // Strict greater-than keeps the first report on ties and skips any whose highest
                // level is 0. For levels (2,3) and (4,1), the second report wins with 4. If no
                // report qualifies, mostRelevantReport stays null and nothing is bound.
                if (maxDangerLevel > highestDangerLevel) {
                    mostRelevantReport = avalancheReport
                    highestDangerLevel = maxDangerLevel
                }
            }
        }

        mostRelevantReport?.let { report ->
            val currentReport = report.report
            val historyReport1 = report.history.getOrNull(0)
            val historyReport2 = report.history.getOrNull(1)

            // Columns run from the second history entry on the left, through the first history
            // entry, to the current report on the right. A missing history entry leaves its icon
            // and column unset.
            bindDangerIcon(stateView?.firstIcon, historyReport2)
            bindDangerIcon(stateView?.secondIcon, historyReport1)
            bindDangerIcon(stateView?.thirdIcon, currentReport)

            if (historyReport2 != null) {
                stateView?.setFirstColumn(formatDateShort(historyReport2.valid.createdAt), formatDateLong(historyReport2.valid.createdAt), { loadReports() })
            }

            if (historyReport1 != null) {
                stateView?.setSecondColumn(formatDateShort(historyReport1.valid.createdAt), formatDateLong(historyReport1.valid.createdAt), { loadReports() })
            }

            stateView?.setThirdColumn(formatDateShort(currentReport.valid.createdAt), formatDateLong(currentReport.valid.createdAt), { loadReports() })

            stateView?.setActionButton(resources.getString(R.string.avalanche_report), clickCallback = { loadReports() })
        }
    }

    /**
     * Both date helpers parse the same creation timestamp and differ only in the value passed to
     * format.
     */
    private fun formatDateShort(dateString: String): String {
        val date = dateFormatter.parse(dateString)
        return date.format(2)
    }

    private fun formatDateLong(dateString: String): String {
        val date = dateFormatter.parse(dateString)
        return date.format(131092)
    }

    /**
     * Returns without changes when the view, the report, its highest danger or that danger's
     * levels are missing, so the icon keeps whatever it showed before.
     */
    private fun bindDangerIcon(imageView: ImageView?, report: Report?) {
        if (imageView == null || report == null) {
            return
        }

        val danger = report.findHighestRiskDanger() ?: return
        val dangerLevels = danger.dangerLevels ?: return

        imageView.contentDescription = AvalancheDangerFormatter.getDangerLevelText(requireContext(), dangerLevels)

        // Icons for dangers with an altitude get a fixed height of 60 dp, converted to pixels for
        // this device.
        if (dangerLevels.altitude != null) {
            imageView.layoutParams.height = DensityUtils.dp(requireContext(), 60f)
        }

        // The icon is requested from the bottom and top levels plus the altitude, then loaded into
        // the view.
        ImageHelper.avalancheIconRequest(context, OAGlide.with(this), dangerLevels.bottom,
                dangerLevels.top, dangerLevels.altitude).into(imageView)
    }

    /**
     * Handles every column click and the action button, opening the detail module for all report
     * IDs, not just the report shown.
     */
    private fun loadReports() {
        reportIds?.let { reportIds ->
            delegate.showFragment(OoiDetailsModule.newInstance(reportIds), null)
        }
    }

    companion object {
        /**
         * Argument key under which newInstance stores the IDs and onCreate reads them back.
         */
        private const val REPORT_IDS = "ooi_id_list"

        @JvmStatic
        fun newInstance(reportIds: ArrayList<String>): AvalancheReportFragment {
            return AvalancheReportFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(REPORT_IDS, reportIds)
                }
            }
        }
    }
}

/*
 * Shows avalanche reports for a list of region ids, either every region as an expandable region
 * view or one region's current or historical report. onCreate reads the arguments written by
 * newInstance and gets the view model. onActivityCreated starts loading and observes the result,
 * which drives both the loading state and showReports. Swipe-to-refresh and the reload button go
 * back through the view model, so later emissions reach the same observer. Clicks inside each
 * AvalancheRegionView come back through the listener overrides, and a day click opens another
 * instance of this fragment narrowed to one report.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import de.alpstein.alpregio.HistorischesWeserbergland.R
import strings.StringTemplate
import formatting.DateFormatter
import formatting.TextFormatter as FormatterFactory
import display.DensityUtils
import app.ui.binding.LayoutHolder
import app.detail.AvalancheLegendFragment
import ui.avalanche.AvalancheRegionView
import app.viewmodel.AvalancheViewModel
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class AvalancheReportFragment : ToolbarFragment(), AvalancheRegionView.AvalancheRegionListener {
    private var rootLayout: CoordinatorLayout? = null
    private var titleView: TextView? = null
    private var ooiIdList: ArrayList<String>? = null
    private var avalancheContentContainer: LinearLayout? = null
    private var contentContainer: LinearLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null
    private var ooiId: String? = null
    /**
     * -1 means the region's current report is shown instead of an entry from its history; the
     * fallback also covers a missing arguments bundle.
     */
    private var historyReportIndexToDisplay = -1
    private lateinit var viewModel: AvalancheViewModel
    private lateinit var dateFormatter: DateFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ooiIdList = arguments?.getStringArrayList(ARG_OOI_ID_LIST)
        ooiId = arguments?.getString(ARG_OOI_ID)
        historyReportIndexToDisplay = arguments?.getInt(ARG_HISTORY_REPORT_INDEX_TO_DISPLAY, -1) ?: -1

        viewModel = ViewModelProvider(this).get(AvalancheViewModel::class.java)
        dateFormatter = FormatterFactory.create(requireContext()).dateFormatter()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return LayoutHolder.inflate(
            R.layout.fragment_avalanche_report_module, inflater, container
        ).apply {
            // The layout root must be a CoordinatorLayout or this cast throws; every later view
            // lookup goes through rootLayout.
            rootLayout = view as CoordinatorLayout
            setupToolbar(rootLayout?.findViewById<Toolbar>(R.id.toolbar))
            rootLayout?.let {
                swipeRefreshLayout = it.findViewById(R.id.swipe_refresh_layout)
                loadingStateView = it.findViewById(R.id.loading_state)
                contentContainer = it.findViewById(R.id.content_container)
                titleView = it.findViewById(R.id.avalanche_report_title)
                avalancheContentContainer = it.findViewById(R.id.avalanche_content_container)
            }
            swipeRefreshLayout?.apply {
                // The user has to pull 180dp, converted to pixels for the screen density, before a
                // refresh fires.
                setDistanceToTriggerSync(DensityUtils.dpToPx(requireContext(), 180f))
                setOnRefreshListener { refreshReports() }
            }
            loadingStateView?.setOnReloadClickListener { onReloadClicked(it) }

            markInsetsHandled(view)
        }.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Loading only starts when a region id list was passed in. Observing with
        // viewLifecycleOwner stops updates once the view is destroyed, so the view fields are not
        // touched after that.
        ooiIdList?.let { ids ->
            updateLoadingState(LoadingState.BUSY)
            viewModel.loadReports(ids).observe(viewLifecycleOwner, Observer {
                onReportsLoaded(it)
            })
        }
    }

    /**
     * A null list counts as a failed load. An empty list is still IDLE and simply adds no region
     * views.
     */
    private fun onReportsLoaded(list: List<AvalancheReport>?) {
        if (list != null) {
            updateLoadingState(LoadingState.IDLE)
            showReports(list)
        } else {
            updateLoadingState(LoadingState.ERRONEOUS)
        }
    }

    /**
     * The spinner started here is turned off by the next updateLoadingState call, which resets
     * isRefreshing for every state.
     */
    private fun refreshReports() {
        swipeRefreshLayout?.isRefreshing = true
        viewModel.forceRefresh()
    }

    private fun onReloadClicked(view: View?) {
        updateLoadingState(LoadingState.BUSY)
        viewModel.reload()
    }

    /**
     * Busy and error states hide the report list so that only the loading view shows. Idle states
     * show it again, and any other state leaves its visibility as it is.
     */
    private fun updateLoadingState(state: LoadingState) {
        loadingStateView?.setState(state)

        when (state) {
            LoadingState.BUSY, LoadingState.BUSY_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }

            LoadingState.ERRONEOUS, LoadingState.ERRONEOUS_ICON,
            LoadingState.ERRONEOUS_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }

            LoadingState.IDLE, LoadingState.IDLE_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.VISIBLE
            }

            else -> {}
        }

        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onLegendClick() {
        showDialogIfAbsent(AvalancheLegendFragment.newInstance(), "legend_fragment")
    }

    override fun onDayClick(avalancheReportId: String, index: Int) {
        // Reopens this fragment with the same region list, narrowed to the clicked report id and
        // history index.
        ooiIdList?.let { ids -> delegate.showModule(newInstance(ids, avalancheReportId, index), null) }
    }

    override fun onSourceClick(url: String) {
        // If the intent factory resolves an external app for the URL, that app is started.
        // Otherwise the page opens in an in-app web view module.
        IntentFactory.createResolvableViewIntentFromString(context, url)?.let {
            startActivity(it)
        } ?: delegate.showModule(WebViewModuleFragment.create(url), null)
    }

    fun showReports(avalancheReports: List<AvalancheReport>) {
        // Old views are cleared first, so a repeated emission replaces the regions instead of
        // duplicating them.
        avalancheContentContainer?.removeAllViews()
        // Overview mode: the title uses today's date, the multiple-reports hint appears only for
        // more than one report, and only the first region starts expanded.
        if (ooiId.isNullOrEmpty()) {
            titleView?.apply {
                val commonTextPhrase = StringTemplate.from(
                    requireContext(),
                    com.zendelix.navigation.R.string.avalanche_report_on
                )
                val dateTextElement = dateFormatter.formatDate(System.currentTimeMillis()).format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY)
                text = commonTextPhrase.put(dateTextElement).format()
            }

            rootLayout?.findViewById<View>(R.id.avalanche_report_multiple_reports)?.visibility =
                if (avalancheReports.size > 1) View.VISIBLE else View.GONE
            avalancheReports.forEachIndexed { index, report -> addReportView(report, index == 0) }
        } else {
            // Single mode: the region is picked by id. A history index that is out of range gives
            // a null report, just like an unknown id does.
            val avalancheReport = avalancheReports.firstOrNull { it.id == ooiId }
            val report = if (historyReportIndexToDisplay != -1) {
                avalancheReport?.history?.getOrNull(historyReportIndexToDisplay)
            } else {
                avalancheReport?.report
            }

            // A missing start becomes 0, and a missing validTo becomes start plus 24 hours. For
            // example, a report valid from 00:00 with no end covers 00:00–24:00, so the centre is
            // 12:00. The title therefore names the day the report mostly covers, not the day it
            // ends.
            val startDate = dateFormatter.parse(report?.valid?.validFrom).millis ?: 0L
            val endDate = report?.valid?.validTo?.let { dateFormatter.parse(it).millis }
                ?: (TimeUnit.HOURS.toMillis(24) + startDate)
            val centreDate = abs(endDate - startDate) / 2.0 + startDate
            titleView?.apply {
                val commonTextPhrase = StringTemplate.from(
                    requireContext(),
                    com.zendelix.navigation.R.string.avalanche_report_on
                )
                val dateTextElement = dateFormatter.formatDate(centreDate.toLong()).format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY)
                text = commonTextPhrase.put(dateTextElement).format()
            }

            rootLayout?.findViewById<View>(R.id.avalanche_report_multiple_reports)?.visibility =
                View.GONE

            // Nothing is added unless report, title and source are all present.
            addSingleReportView(report, avalancheReport?.title, avalancheReport?.meta?.source)
        }
    }

    /**
     * Each region view reports legend, day and source clicks back to this fragment.
     */
    fun addReportView(avalancheReport: AvalancheReport, maximized: Boolean) {
        AvalancheRegionView(requireContext()).apply {
            bind(avalancheReport)
            setExpanded(maximized)
            addListener(this@AvalancheReportFragment)
        }.also {
            avalancheContentContainer?.addView(it)
        }
    }

    fun addSingleReportView(
        report: Report?,
        title: String?,
        source: Source?
    ) {
        if (report != null && title != null && source != null) {
            AvalancheRegionView(requireContext()).apply {
                bindReport(report, title, source)
                showDetails()
                addListener(this@AvalancheReportFragment)
            }.also {
                avalancheContentContainer?.addView(it)
            }
        }
    }

    companion object {
        private const val ARG_OOI_ID_LIST = "ooi_id_list"
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_HISTORY_REPORT_INDEX_TO_DISPLAY =
            "history_report_index_to_display"

        /**
         * @param avalancheReportIdToDisplay If set, only this region's avalanche report will be displayed
         * @param historyReportIndexToDisplay If [avalancheReportIdToDisplay] is set, the historyReportIndex for
         * which the report is to be displayed
         */
        @JvmStatic
        fun newInstance(
            avalancheReportRegionIds: ArrayList<String>,
            avalancheReportIdToDisplay: String? = null,
            historyReportIndexToDisplay: Int = -1
        ): AvalancheReportFragment {
            // ARG_OOI_ID is only stored when an id is given. Without it ooiId stays null, and
            // showReports uses overview mode.
            val fragment = AvalancheReportFragment()
            val args = Bundle()
            args.putInt(
                "module_title_id",
                com.zendelix.navigation.R.string.avalanche_report
            )
            args.putStringArrayList(ARG_OOI_ID_LIST, avalancheReportRegionIds)
            avalancheReportIdToDisplay?.let { args.putString(ARG_OOI_ID, it) }
            args.putInt(ARG_HISTORY_REPORT_INDEX_TO_DISPLAY, historyReportIndexToDisplay)
            fragment.arguments = args
            return fragment
        }
    }
}

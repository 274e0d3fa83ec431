/*
 * Shows a scrolling row of filter chips for items related to a tour and keeps them in step with
 * the recommended selection in MapContentLiveData. Tapping a category chip toggles that category
 * and turns the show-all chip off, while show-all selects every category again. onRelationsChanged
 * hides chips that have nothing to show and hides the whole bar when filtering would have no
 * effect. Each change in the bar's visibility schedules one MainActivity.update() after the next
 * layout pass.
 */
package com.zendelix.showcase.framework.views

import android.app.Application
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView

import app.extensions.ViewGroupUtils
import app.livedata.MapContentLiveData
import app.overlay.RecommendedOoiFeatures
import callbacks.RelationsListener
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.OAApplication
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isNightMode

class RecommendedFilterBarView(context: Context, attrs: AttributeSet) : HorizontalScrollView(context, attrs),
        RelationsListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Read once at construction. It decides whether the RECOMMENDATIONS category and chip are
     * offered at all, and a null user service counts as no premium.
     */
    private var hasPremium = OAApplication.getUserServices(context)?.isKnownBundleId ?: false
    private lateinit var recommendedLiveData: MapContentLiveData.RecommendedLiveData

    private var showAllChip: ChipView? = null
    private var waypointsChip: ChipView? = null
    private var restStopsChip: ChipView? = null
    private var tipsChip: ChipView? = null
    private var recommendationsChip: ChipView? = null

    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        View.inflate(context, AppR.layout.view_recommended_filter_bar, this)

        recommendedLiveData = MapContentLiveData.getInstance(context.applicationContext as Application).recommendedLiveData

        showAllChip = findViewById(AppR.id.show_all_chip)
        waypointsChip = findViewById(AppR.id.waypoints_chip)
        restStopsChip = findViewById(AppR.id.rest_stops_chip)
        tipsChip = findViewById(AppR.id.tips_chip)
        recommendationsChip = findViewById(AppR.id.recommendations_chip)

        // The selection starts with every category. Without premium, RECOMMENDATIONS is then
        // removed, so the selection never holds a category whose chip is hidden.
        recommendedLiveData.selectAllCategories()
        if (!hasPremium) {
            recommendedLiveData.removeCategory(RecommendedOoiFeatures.RecommendationCategory.RECOMMENDATIONS)
            recommendationsChip?.visibility = View.GONE
        }
        setChipActive(showAllChip, true)
        setChipActive(waypointsChip, true)
        setChipActive(restStopsChip, true)
        setChipActive(tipsChip, true)
        setChipActive(recommendationsChip, true)

        showAllChip?.setOnClickListener {
            recommendedLiveData.selectAllCategories()
            setChipActive(showAllChip, true)
            setChipActive(waypointsChip, true)
            setChipActive(restStopsChip, true)
            setChipActive(tipsChip, true)
            setChipActive(recommendationsChip, true)
        }
        // Each category chip first clears the show-all highlight and then shows the state that
        // toggle returns. The other category chips keep their highlight.
        waypointsChip?.setOnClickListener { view ->
            setChipActive(showAllChip, false)
            setChipActive(view as? ChipView, recommendedLiveData.toggle(RecommendedOoiFeatures.RecommendationCategory.WAYPOINTS))
        }
        restStopsChip?.setOnClickListener { view ->
            setChipActive(showAllChip, false)
            setChipActive(view as? ChipView, recommendedLiveData.toggle(RecommendedOoiFeatures.RecommendationCategory.REST_STOPS))
        }
        tipsChip?.setOnClickListener { view ->
            setChipActive(showAllChip, false)
            setChipActive(view as? ChipView, recommendedLiveData.toggle(RecommendedOoiFeatures.RecommendationCategory.TIPS))
        }
        recommendationsChip?.setOnClickListener { view ->
            setChipActive(showAllChip, false)
            setChipActive(view as? ChipView, recommendedLiveData.toggle(RecommendedOoiFeatures.RecommendationCategory.RECOMMENDATIONS))
        }

        recommendedLiveData.setRelationsListener(this)
    }

    private fun setVisible(visible: Boolean) {
        // Visibility is compared before and after, so the layout listener is added only on a real
        // change and not on every relations update.
        val wasVisible = visibility
        visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (wasVisible != visibility) {
            viewTreeObserver.addOnGlobalLayoutListener(this)
        }
    }

    /**
     * Colours start as white text on dark gray. Night mode swaps them, and an inactive chip swaps
     * them again. So day active is white on gray, day inactive is gray on white, night active is
     * gray on white and night inactive is white on gray.
     */
    fun setChipActive(chipView: ChipView?, active: Boolean) {
        if (chipView == null) return

        val textColorResId: Int
        val colorResId: Int

        var textAndColorResIds = (R.color.oa_white to AppR.color.oa_gray_27)
        if (context.isNightMode) {
            textAndColorResIds = Pair(textAndColorResIds.second, textAndColorResIds.first)
        }
        if (!active) {
            textAndColorResIds = Pair(textAndColorResIds.second, textAndColorResIds.first)
        }

        textColorResId = textAndColorResIds.first
        colorResId = textAndColorResIds.second

        chipView.setTextColorRes(textColorResId)
        chipView.setColorRes(colorResId)
    }

    fun updateForOoi(detailed: OoiDetailed) {
        // Any non-tour object resets the selection and hides the bar. For a tour only the id is
        // passed on, and the bar's visibility is left for onRelationsChanged to set.
        if (detailed.type != OoiType.TOUR) {
            recommendedLiveData.reset()
            setVisible(false)
        } else {
            recommendedLiveData.setOoiId(detailed.id)
        }
    }

    override fun onRelationsChanged(relations: List<String>, requestedRelations: List<RecommendedOoiFeatures.RecommendationCategory>) {
        // A category chip is hidden only when its relation key is absent and its category is
        // requested. The chip of an unrequested category stays visible so it can be turned back
        // on.
        waypointsChip?.visibility = if (!relations.contains("relatedPois") && requestedRelations.contains(RecommendedOoiFeatures.RecommendationCategory.WAYPOINTS)) {
            View.GONE
        } else {
            View.VISIBLE
        }
        tipsChip?.visibility = if (!relations.contains("isRecommendation") && requestedRelations.contains(RecommendedOoiFeatures.RecommendationCategory.TIPS)) {
            View.GONE
        } else {
            View.VISIBLE
        }
        restStopsChip?.visibility = if (!relations.contains("isRestStop") && requestedRelations.contains(RecommendedOoiFeatures.RecommendationCategory.REST_STOPS)) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // Without premium this chip stays hidden whatever the relations are.
        recommendationsChip?.visibility = if (hasPremium) {
            if (relations.contains("classifiedPois") ||
                    !requestedRelations.contains(RecommendedOoiFeatures.RecommendationCategory.RECOMMENDATIONS)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            View.GONE
        }

        // The bar shows if any relation exists or some offered category is deselected. With no
        // relations and every offered category requested there is nothing to filter, so the bar
        // hides. Premium decides whether RECOMMENDATIONS counts among the offered categories.
        val allCategories = RecommendedOoiFeatures.RecommendationCategory.values().toMutableList()
        if (!hasPremium) {
            allCategories.remove(RecommendedOoiFeatures.RecommendationCategory.RECOMMENDATIONS)
        }

        setVisible(relations.isNotEmpty() || !requestedRelations.containsAll(allCategories))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching drops the listener and resets the selection, so the live data no longer calls
        // this view or keeps its filters.
        recommendedLiveData.setRelationsListener(null)
        recommendedLiveData.reset()
    }

    override fun onGlobalLayout() {
        // The listener is removed first, so the update runs once per visibility change and not on
        // every later layout. Nothing happens if the host activity is not MainActivity.
        viewTreeObserver.removeOnGlobalLayoutListener(this)
        val mainActivity = ViewGroupUtils.findActivity(this) as? MainActivity
        mainActivity?.update()
    }
}

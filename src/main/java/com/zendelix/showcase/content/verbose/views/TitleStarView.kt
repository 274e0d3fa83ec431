/*
 * Shows an item's title and, for lodging items with a numeric star category, a row of full stars
 * plus a small half-star label, indenting the title so its text starts after them. The module
 * starts hidden. render passes the snippet to the title view and reveals the module when the title
 * has text or lodging stars apply. The indent work is posted so it runs after the star views have
 * been measured. bind sends detailed objects through render, and the result callback is forwarded
 * to the title view.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.offline.DownloadState
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import display.DensityUtils
import app.quadelia.SnippetRenderer
import app.avalanche.ResultCallback
import ui.avalanche.DetailModule
import kotlin.math.floor

class TitleStarView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), SnippetRenderer, DetailModule {

    private var titleView: TitleView? = null
    private var ratingView: RatingView? = null
    private var smallStarsView: TextView? = null

    init {
        inflateLayout(context)
    }

    /**
     * Inflates the layout into this LinearLayout and hides both star views, so only render can
     * make them appear.
     */
    private fun inflateLayout(context: Context) {
        View.inflate(context, R.layout.ooi_details_module_title_star, this)
        titleView = findViewById(R.id.ooi_detailed_title)
        ratingView = findViewById(R.id.title_stars)
        smallStarsView = findViewById(R.id.title_stars_s)
        ratingView?.visibility = View.GONE
        smallStarsView?.visibility = View.GONE

        // Hidden so the module takes no space unless render finds a title or star category to
        // show.
        visibility = View.GONE
    }

    override fun bind(oa: OAX?, glideRequests: GlideRequests?, formatter: TextFormatter?, ooiDetailed: OoiDetailed?) {
        render(oa, glideRequests, formatter, ooiDetailed as OoiSnippet)
    }

    override fun render(oa: OAX?, glideRequests: GlideRequests?, formatter: TextFormatter?, ooiSnippet: OoiSnippet?) {
        titleView?.render(oa, glideRequests, formatter, ooiSnippet)

        if (titleView?.text?.isNotEmpty() == true) {
            visibility = View.VISIBLE
        }

        when (ooiSnippet?.type) {
            OoiType.LODGING -> {
                // For example, "3.5" gives 3 full stars and, because 3.5 % 1 == 0.5, the small
                // label. "4" gives 4 stars and no label. A missing or non-numeric value returns
                // early, keeping the stars hidden while the title visibility already set stays.
                val starCategory = (ooiSnippet as? LodgingSnippet)?.starCategory?.toDoubleOrNull() ?: return
                visibility = View.VISIBLE
                // Posted so the indents run after layout, when measuredWidth holds real sizes; the
                // visibility changes below take effect first.
                ratingView?.post { indentTitleByRating(this@TitleStarView) }
                smallStarsView?.post { indentTitleBySmallStars(this@TitleStarView) }
                ratingView?.visibility = View.VISIBLE
                ratingView?.setStarDrawables(R.drawable.ic_faved_star_15dp, -1, -1)
                ratingView?.rating = floor(starCategory).toFloat()
                if (starCategory % 1 == 0.5) {
                    smallStarsView?.visibility = View.VISIBLE
                }
            }
            else -> {
            }
        }
    }

    /**
     * Ignores the given state; nothing in this view depends on it.
     */
    fun setOfflineDownloadState(offlineDownloadState: DownloadState?) {
        // nop
    }

    override fun setResultCallback(listener: ResultCallback?) {
        titleView?.setResultCallback(listener)
    }

    companion object {

        // Indents the first title line so the text starts after the star rating
        private fun indentTitleByRating(view: TitleStarView) {
            // The first-line margin is 8dp plus the rating's measured width; with no rating view
            // the two 8dp terms cancel to 0. For example, a 60px rating at 2x density gives 16 +
            // 60 = 76px. Later lines get margin 0.
            val leftOffset = LeadingMarginSpan.Standard(
                    DensityUtils.dpToPx(view.context, 8f) +
                            if (view.ratingView != null) view.ratingView!!.measuredWidth else -DensityUtils.dpToPx(view.context, 8f),
                    0)
            // Rewraps the whole current title in a new SpannableString so the span covers all of
            // it, then invalidates the parent so it redraws.
            val spanString = SpannableString(view.titleView?.text)
            spanString.setSpan(leftOffset, 0, view.titleView?.text?.length ?: 0, 0)
            view.titleView?.text = spanString
            (view.parent as? View)?.invalidate()
        }

        // Indents the first title line by the width of the small stars label
        private fun indentTitleBySmallStars(view: TitleStarView) {
            // Uses the label's measured width as the first-line margin, or 0 when the view is
            // missing.
            val leftOffset = LeadingMarginSpan.Standard(view.smallStarsView?.measuredWidth ?: 0, 0)
            val spanString = SpannableString(view.titleView?.text)
            spanString.setSpan(leftOffset, 0, view.titleView?.text?.length ?: 0, 0)
            view.titleView?.text = spanString
            (view.parent as? View)?.invalidate()
        }
    }
}

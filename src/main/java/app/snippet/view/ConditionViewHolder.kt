/*
 * Binds a condition report snippet: after the base binding it fills one date label, the primary
 * region and the teaser. The date label prefers validFrom, shown inside a "from" text on a light
 * gray background. Otherwise it falls back to dayOfInspection, shown as a bare date with no
 * background. The separator appears only when both the date and the region are bound, and rowCount
 * grows by one if either is.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import formatting.TextFormatter
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import de.alpstein.alpregio.HistorischesWeserbergland.R

/** Snippet-Darstellung für eine Zustandsmeldung. */
class ConditionViewHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {

    private val dayOfInspectionView = contentView.findViewById<TextView>(R.id.text_day_of_inspection)
    private val separatorView = contentView.findViewById<TextView>(R.id.text_separator)
    private val regionView = contentView.findViewById<TextView>(R.id.text_region)
    private val teaserView = contentView.findViewById<TextView>(R.id.text_teaser)

    override fun setMaxTeaserLines(teaserMaxLines: Int) {
        teaserView?.maxLines = teaserMaxLines
    }

    override fun handle(conditionSnippet: ConditionSnippet) {
        super.handle(conditionSnippet)

        // 131092 = FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR | FORMAT_NUMERIC_DATE
        var firstLabelBound = false
        if (conditionSnippet.validFrom != null) {
            val dateString = dateFormatter.formatDate(conditionSnippet.validFrom).format(131092)
            dayOfInspectionView?.visibility = View.VISIBLE
            dayOfInspectionView?.text = TextFormatter
                    .builder(context, com.zendelix.navigation.R.string.date_from_active)
                    .withArg(dateString)
                    .build()
            dayOfInspectionView?.setBackgroundColor(context.getColor(com.zendelix.navigation.R.color.oa_light_gray))
            firstLabelBound = true
        } else if (conditionSnippet.dayOfInspection == null) {
            dayOfInspectionView?.visibility = View.GONE
        } else {
            dayOfInspectionView?.visibility = View.VISIBLE
            dayOfInspectionView?.text = dateFormatter.formatDate(conditionSnippet.dayOfInspection).format(131092)
            // The background is cleared because a reused view may still carry the gray background
            // set for a validFrom snippet.
            dayOfInspectionView?.background = null
            firstLabelBound = true
        }

        var secondLabelBound = false
        val region = conditionSnippet.primaryRegion?.title
        if (region != null) {
            regionView?.text = region
            regionView?.visibility = View.VISIBLE
            secondLabelBound = true
            // For example, with a region but no date, the region is visible and the separator is
            // gone.
            separatorView?.visibility = if (firstLabelBound) View.VISIBLE else View.GONE
        } else {
            regionView?.visibility = View.GONE
            separatorView?.visibility = View.GONE
        }

        // The date and region share one row, so binding both still adds only one. Both give +1,
        // one alone gives +1 and neither gives 0.
        if (firstLabelBound || secondLabelBound) {
            rowCount++
        }

        // Teaser
        bindTeaser(teaserView, conditionSnippet.teaserText)
    }

}

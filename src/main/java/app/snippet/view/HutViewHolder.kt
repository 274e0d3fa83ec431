/*
 * Binds a hut snippet to its row after the base class has bound the shared fields. It fills the
 * category, separator and region line, then the bed count and altitude rows, then the closed label
 * from the open state. Each optional row is shown and counted in rowCount only when its value is
 * present. Otherwise it is set to GONE, so no earlier hut's value stays visible.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.showcase.content.verbose.views.PropertyView
import de.alpstein.alpregio.HistorischesWeserbergland.R

class HutViewHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {

    private val categoryText: TextView? = contentView.findViewById<TextView?>(R.id.text_category)
    private val separatorText: TextView? = contentView.findViewById<TextView?>(R.id.text_separator)
    private val regionText: TextView? = contentView.findViewById<TextView?>(R.id.text_region)
    private val bedCountText: TextView? = contentView.findViewById<TextView?>(R.id.text_bed_count)
    private val altitudeText: TextView? = contentView.findViewById<TextView?>(R.id.text_altitude)
    private val closedLabel: PropertyView? = contentView.findViewById<PropertyView?>(R.id.text_closed_label)

    override fun handle(hutSnippet: HutSnippet) {
        super.handle(hutSnippet)

        // The text_category, separator and region fields
        bindCategory(categoryText, separatorText, regionText, hutSnippet)

        // The number of beds, if set
        if (hutSnippet.bedCount > 0) {
            // A bed count of zero or less counts as unset: 0 hides the row, while 12 is formatted
            // with formatCount into the snippet_bed_count string.
            bedCountText?.visibility = View.VISIBLE
            bedCountText?.text = formatString(com.zendelix.navigation.R.string.snippet_bed_count)
                    .withArgument(formatCount(hutSnippet.bedCount))
                    .build()
            rowCount++
        } else {
            bedCountText?.visibility = View.GONE
        }

        // The altitude, if set
        if (hutSnippet.point.hasAltitude()) {
            altitudeText?.visibility = View.VISIBLE
            // The altitude is formatted with numberFormatter before it goes into the
            // snippet_height string.
            val formatter = numberFormatter
            altitudeText?.text = formatString(com.zendelix.navigation.R.string.snippet_height)
                    .withValue(formatter.format(hutSnippet.point.altitude))
                    .build()
            rowCount++
        } else {
            altitudeText?.visibility = View.GONE
        }

        // The closed-label field
        val openState = hutSnippet.openState
        bindOpenState(closedLabel, openState)
    }
}

/*
 * Fills a gastronomy card after the base binding with category and region, a teaser and the open
 * state. setMaxTeaserLines caps only the teaser view. The closed label is a PropertyView handed
 * the open state together with the opened-today string, and the inherited bindOpenStateWithLabel
 * decides what it shows.
 */
package app.snippet.view

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.showcase.content.verbose.views.PropertyView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import com.zendelix.navigation.R as NavigationR

class GastronomyHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {
    private val categoryText: TextView?
    private val separatorText: TextView?
    private val regionText: TextView?
    private val teaserText: TextView?
    private val closedLabel: PropertyView?

    init {
        categoryText = contentView.findViewById(R.id.text_category)
        separatorText = contentView.findViewById(R.id.text_separator)
        regionText = contentView.findViewById(R.id.text_region)
        teaserText = contentView.findViewById(R.id.text_teaser)
        closedLabel = contentView.findViewById(R.id.text_closed_label)
    }

    override fun setMaxTeaserLines(teaserMaxLines: Int) {
        // Has no effect when the layout has no teaser view.
        teaserText?.maxLines = teaserMaxLines
    }

    override fun handle(gastronomySnippet: GastronomySnippet) {
        super.handle(gastronomySnippet)

        bindCategory(categoryText, separatorText, regionText, gastronomySnippet)
        bindTeaser(teaserText, gastronomySnippet.teaserText)
        // The opened-today string is passed in as the label text for the open case.
        bindOpenStateWithLabel(closedLabel, gastronomySnippet.openState, NavigationR.string.openTime_todayOpened)
    }
}

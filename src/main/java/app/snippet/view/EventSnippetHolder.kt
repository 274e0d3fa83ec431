/*
 * Fills an event card after the base binding with category and region, the next date, a hint when
 * more dates exist, a registration-required marker and the organizer. Three of the views are
 * looked up through the root view, so they can sit outside the card's own layout. The organizer
 * name drives two views together: the source line and the organizer line are both filled when a
 * name exists and both cleared or hidden when it does not.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import com.zendelix.navigation.R as NavigationR

class EventSnippetHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {
    private val categoryText: TextView?
    private val separatorText: TextView?
    private val regionText: TextView?
    private val moreDatesCountText: TextView?
    private val dateText: TextView?
    private val preregistrationText: TextView?
    private val organizerText: TextView?
    private val sourceText: TextView?

    init {
        // rootView searches the whole hierarchy the card belongs to at construction time, not just
        // the card's children.
        categoryText = contentView.rootView.findViewById(R.id.text_category)
        separatorText = contentView.rootView.findViewById(R.id.text_separator)
        regionText = contentView.rootView.findViewById(R.id.text_region)
        moreDatesCountText = contentView.findViewById(R.id.text_more_dates_count)
        dateText = contentView.findViewById(R.id.text_date)
        preregistrationText = contentView.findViewById(R.id.text_preregistration_required)
        sourceText = contentView.rootView.findViewById(R.id.text_source)
        organizerText = contentView.findViewById(R.id.text_organizer)
    }

    override fun handle(eventSnippet: EventSnippet) {
        super.handle(eventSnippet)

        bindCategory(categoryText, separatorText, regionText, eventSnippet)

        // getOrNull(0) gives null for an empty list instead of throwing.
        val nextDate =
            eventSnippet.nextDates.getOrNull(0)

        bindTeaser(dateText, nextDate)

        // The hint appears only with at least two dates; with three dates it is the other-dates
        // string, with one date the value is null.
        bindTeaser(
            moreDatesCountText, eventSnippet.nextDates?.takeIf { it.size > 1 }?.let {
                context.getString(NavigationR.string.snippet_other_dates)
            }
        )

        // Only an explicit true shows the marker; null registration info hides it.
        preregistrationText?.visibility =
            if (eventSnippet.registrationInfo?.hasLabel(Label.REGISTRATION_REQUIRED) == true) View.VISIBLE else View.GONE

        val organizerName = eventSnippet.organizer?.name
        // Names made only of whitespace count as absent, like null or empty ones.
        if (!organizerName.isNullOrBlank()) {
            sourceText?.text =
                TextFormatter.builderFactory.create(context, NavigationR.string.snippet_organizer)
                    .add(eventSnippet.organizer.name)
                    .build()
            organizerText?.visibility = View.VISIBLE
            organizerText?.text =
                TextFormatter.builderFactory.create(context, NavigationR.string.by_publisher).add(organizerName).build()
            // Removes any compound drawables the view may carry from an earlier binding.
            organizerText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            sourceText?.text = ""
            organizerText?.visibility = View.GONE
        }
    }
}

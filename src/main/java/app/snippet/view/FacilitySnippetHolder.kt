/*
 * Fills a facility card with a red or green dot and text for open tasks, then optional rows for
 * last inspection date, last modification date and location number. Each optional row shows or
 * hides its label and value together. The open-tasks row and every shown optional row increment
 * the inherited rowCount. Dates are parsed with the inherited dateFormatter and printed in the
 * default locale's medium date style.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import de.alpstein.alpregio.HistorischesWeserbergland.R
import java.text.DateFormat
import java.util.Date
import com.zendelix.navigation.R as NavigationR

class FacilitySnippetHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {
    private val openTasksText: TextView?
    private val lastInspectionLabel: TextView?
    private val lastInspectionDateText: TextView?
    private val lastModifiedLabel: TextView?
    private val lastModifiedDateText: TextView?
    private val locationLabel: TextView?
    private val locationNumberText: TextView?

    init {
        openTasksText = contentView.findViewById(R.id.text_open_tasks_number)
        lastInspectionLabel = contentView.findViewById(R.id.text_last_inspection)
        lastInspectionDateText = contentView.findViewById(R.id.text_last_inspection_date)
        lastModifiedLabel = contentView.findViewById(R.id.text_last_modified)
        lastModifiedDateText = contentView.findViewById(R.id.text_last_modified_date)
        locationLabel = contentView.findViewById(R.id.text_location)
        locationNumberText = contentView.findViewById(R.id.text_location_number)
    }

    override fun handle(facilitySnippet: FacilitySnippet) {
        super.handle(facilitySnippet)

        // The same hasOpenTasks result picks both the icon and the text, so red always pairs with
        // the open-tasks string.
        openTasksText?.setCompoundDrawablesWithIntrinsicBounds(
            if (facilitySnippet.hasOpenTasks()) R.drawable.ic_circle_red else R.drawable.ic_circle_green,
            0,
            0,
            0
        )

        openTasksText?.text =
            context.resources.getString(if (facilitySnippet.hasOpenTasks()) NavigationR.string.openTasks else NavigationR.string.no_open_tasks)

        // With inspection, modification and location all present one call adds 4 to rowCount; with
        // none of them it adds 1.
        rowCount++

        if (facilitySnippet.dayOfInspection != null) {
            // Label and value are made visible again because a recycled view may have hidden them.
            lastInspectionLabel?.visibility = View.VISIBLE
            lastInspectionDateText?.visibility = View.VISIBLE

            // The parsed result's millis feed a java.util.Date, which DateFormat then renders for
            // display.
            val inspectionDate =
                dateFormatter.parse(facilitySnippet.dayOfInspection)

            lastInspectionDateText?.text =
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(inspectionDate.millis!!))

            rowCount++
        } else {
            lastInspectionLabel?.visibility = View.GONE
            lastInspectionDateText?.visibility = View.GONE
        }

        // The row shows only if meta, its timestamp and lastModifiedAt are all non-null.
        if (facilitySnippet.meta?.timestamp?.lastModifiedAt != null) {
            val modifiedDate =
                dateFormatter.parse(facilitySnippet.meta.timestamp.lastModifiedAt)

            lastModifiedDateText?.text =
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(modifiedDate.millis!!))
            lastModifiedDateText?.visibility = View.VISIBLE
            lastModifiedLabel?.visibility = View.VISIBLE
            rowCount++
        } else {
            lastModifiedDateText?.visibility = View.GONE
            lastModifiedLabel?.visibility = View.GONE
        }

        // An empty locationNumber still counts as present and shows an empty value with its label.
        if (facilitySnippet.locationNumber != null) {
            locationNumberText?.text = facilitySnippet.locationNumber
            locationNumberText?.visibility = View.VISIBLE
            locationLabel?.visibility = View.VISIBLE
            rowCount++
        } else {
            locationNumberText?.visibility = View.GONE
            locationLabel?.visibility = View.GONE
        }
    }
}

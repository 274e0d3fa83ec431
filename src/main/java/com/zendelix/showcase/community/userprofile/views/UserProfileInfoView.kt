/*
 * Shows a table of optional profile details for a User: home region, country, outdoor
 * qualifications and website. Each detail has its own row. The view starts hidden and becomes
 * visible only when at least one row has content. If either user blocks the other, the whole table
 * stays hidden. Taps on the region and website texts are forwarded as ProfileAction values to the
 * listener from setActionListener.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import profileactions.ActionBinder
import profileactions.ActionListener
import profileactions.ProfileAction

/**
 * User profile info view with some additional info
 */
class UserProfileInfoView(context: Context, attrs: AttributeSet?) : TableLayout(context, attrs), ActionBinder {
    private var listener: ActionListener? = null

    /**
     * These lateinit views are assigned in initViews, which the init block calls, so they are
     * ready before any bindContent call.
     */
    private lateinit var tableRowHomebase: TableRow
    private lateinit var tableRowCountry: TableRow
    private lateinit var tableRowQualifications: TableRow
    private lateinit var tableRowWebsite: TableRow

    private lateinit var textHomebaseRegion: TextView
    private lateinit var textCountry: TextView
    private lateinit var textOutdoorQualifications: TextView
    private lateinit var textWebsite: TextView

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.user_profile_info_view, this)

        tableRowHomebase = findViewById(R.id.table_row_homebase)
        tableRowCountry = findViewById(R.id.table_row_country)
        tableRowQualifications = findViewById(R.id.table_row_qualifications)
        tableRowWebsite = findViewById(R.id.table_row_website)

        textHomebaseRegion = findViewById(R.id.text_homebase_region)
        textCountry = findViewById(R.id.text_country)
        textOutdoorQualifications = findViewById(R.id.text_outdoor_qualifications)
        textWebsite = findViewById(R.id.text_website)

        // In the layout editor preview, the view stays visible so that its rows can be seen.
        if (!isInEditMode) {
            // Hide by default
            visibility = GONE
        }
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }

    override fun bindContent(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, user: User) {
        val isBlocking = user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocker = user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user)

        if (isBlocking || isBlocker) {
            visibility = GONE
            return
        }

        // Hide by default
        visibility = GONE

        val homebaseRegion = user?.primaryRegion?.title

        if (homebaseRegion.isNullOrBlank()) {
            tableRowHomebase.visibility = GONE
        } else {
            visibility = VISIBLE
            tableRowHomebase.visibility = VISIBLE
            textHomebaseRegion.text = homebaseRegion

            // The region text is styled as a link, and made clickable, only when the travel guide
            // resource flag is true.
            if (context.resources.getBoolean(com.zendelix.navigation.R.bool.travel_guide__enabled)) {
                textHomebaseRegion.setTextColor(ContextCompat.getColor(context, com.zendelix.navigation.R.color.customer_colors__link))
                textHomebaseRegion.setOnClickListener { listener?.onActionSelected(ProfileAction.OPEN_HOMEBASE_REGION) }
            }
        }

        val country = user?.country

        if (country.isNullOrBlank()) {
            tableRowCountry.visibility = GONE
        } else {
            visibility = VISIBLE
            tableRowCountry.visibility = VISIBLE
            textCountry.text = country
        }

        val outdoorQualifications = user?.outdoorQualifications

        if (outdoorQualifications == null || outdoorQualifications.isEmpty()) {
            tableRowQualifications.visibility = GONE
        } else {
            visibility = VISIBLE
            tableRowQualifications.visibility = VISIBLE
            // Entries with a null title are dropped, and the rest are joined with the default ", "
            // separator, so ["Guide", null, "Instructor"] becomes "Guide, Instructor".
            textOutdoorQualifications.text = outdoorQualifications.mapNotNull { it.title }.joinToString()
        }

        val website = user?.contact?.homepage

        if (website.isNullOrBlank()) {
            tableRowWebsite.visibility = GONE
        } else {
            visibility = VISIBLE
            tableRowWebsite.visibility = VISIBLE
            textWebsite.text = website
            textWebsite.setTextColor(ContextCompat.getColor(context, com.zendelix.navigation.R.color.customer_colors__link))
            // The tap only forwards OPEN_HOMEPAGE; opening the address is left to the listener.
            textWebsite.setOnClickListener { listener?.onActionSelected(ProfileAction.OPEN_HOMEPAGE) }
        }
    }
}

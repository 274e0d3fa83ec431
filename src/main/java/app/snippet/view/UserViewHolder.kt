/*
 * Binds a user snippet to its row: the region, an organization line built from the region title
 * and source name with an optional verified icon, tour and follower stats, title, teaser and
 * follow buttons. handle fills these views and sets their visibility. setMaxTeaserLines then
 * shortens the teaser by one line when stats or organization rows take space. Follow clicks go to
 * the listener stored by setActionListener.
 */
package app.snippet.view

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.snippets.SnippetAction
import app.snippets.SnippetActionListener
import app.social.follow.FollowStateBinder
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter

class UserViewHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {

    private val regionText: TextView? = contentView.findViewById<TextView?>(R.id.text_region)
    private val homebaseText: TextView? = contentView.findViewById<TextView?>(R.id.text_homebase_and_organization)
    private val separatorText: TextView? = contentView.findViewById<TextView?>(R.id.text_separator)
    private val regionStatsText: TextView? = contentView.findViewById<TextView?>(R.id.region_and_stats)
    private val toursText: TextView? = contentView.findViewById<TextView?>(R.id.text_stats_tours)
    private val statsSeparatorText: TextView? = contentView.findViewById<TextView?>(R.id.text_stats_separator)
    private val followersText: TextView? = contentView.findViewById<TextView?>(R.id.text_stats_followers)
    private val teaserText: TextView? = contentView.findViewById<TextView?>(R.id.text_teaser)
    private val snippetTitleText: TextView? = contentView.findViewById<TextView?>(R.id.snippet_title)
    private val followButton: StandardButton? = contentView.findViewById<StandardButton?>(R.id.follow_button)
    private val followingButton: StandardButton? = contentView.findViewById<StandardButton?>(R.id.following_button)

    private var listener: SnippetActionListener? = null

    /**
     * A user snippet never has a community rating here, whatever its content.
     */
    override fun hasCommunityRating(snippet: OoiSnippet): Boolean {
        return false
    }

    /**
     * Reads the visibility that handle set, so it only matches the current user when called after
     * handle. At most one line is removed because the branches are exclusive: with a limit of 3
     * and region plus tours visible the teaser gets 2 lines, and it still gets 2 if the follow
     * buttons are visible too.
     */
    override fun setMaxTeaserLines(teaserMaxLines: Int) {
        var maxLines = teaserMaxLines
        if ((toursText?.isVisible == true || followersText?.isVisible == true) && regionText?.isVisible == true) {
            // stats and region take one line of the teaser
            maxLines--
        } else if (followButton?.isVisible == true || followingButton?.isVisible == true || homebaseText?.isVisible == true) {
            // follow or following-state and organization
            maxLines--
        }
        teaserText?.maxLines = maxLines
    }

    override fun handle(userSnippet: UserSnippet) {
        super.handle(userSnippet)

        // Contains the different stats (Region, #tours) info text
        val statsText = SpannableStringBuilder("")

        // The text_region field
        if (userSnippet.primaryRegion != null && userSnippet.primaryRegion?.title != null) {
            regionText?.isVisible = true
            regionText?.text = userSnippet.primaryRegion?.title

            // region
            statsText.append(userSnippet.primaryRegion?.title).append(" " + "\u2022" + " ")
        } else {
            regionText?.isVisible = false
            separatorText?.isVisible = false
        }

        // source
        var organizationText = userSnippet.primaryRegion?.title
        // organizationText starts as the region title. When the source has a non-blank name, that
        // name is appended after a text_divider_bullet divider, or used alone when there is no
        // region title: region R and source S give "R <divider> S".
        if (userSnippet.meta?.source?.id != "1011") {
            // show the source of meta as organization if set, unless the source id is 1011
            if (!userSnippet.meta?.source?.name.isNullOrBlank()) {
                if (!organizationText.isNullOrBlank()) {
                    organizationText += " " + context.getString(com.zendelix.navigation.R.string.text_divider_bullet) + " "
                }
                organizationText = if (!organizationText.isNullOrBlank()) {
                    organizationText + userSnippet.meta?.source?.name
                } else {
                    userSnippet.meta?.source?.name
                }
            }
        }

        if (!organizationText.isNullOrBlank()) {
            homebaseText?.isVisible = true
            homebaseText?.text = organizationText

            if (userSnippet.meta?.source?.labels?.contains(Label.VERIFIED) == true) {
                // do not ellipsize if verified-mark is shown
                homebaseText?.ellipsize = null
                // Two trailing spaces are added, and the ImageSpan covers only the second one,
                // from length+1 to length+2. For "Club" (length 4) the text is "Club  " and the
                // icon replaces index 5, leaving index 4 as a gap. The !! holds because this
                // branch requires non-blank text.
                homebaseText?.text = SpannableStringBuilder(organizationText + "  ").also {
                    it.setSpan(
                        ImageSpan(context, R.drawable.ic_verified),
                        organizationText!!.length + 1, organizationText.length + 2,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            } else {
                homebaseText?.ellipsize = TextUtils.TruncateAt.END
            }
        } else {
            homebaseText?.isVisible = false
        }

        // A missing stats object counts as zero tours and hides the tours view. Otherwise the
        // localized tour count is shown and also appended to the stats text after the region
        // title.
        if (userSnippet.stats?.publishedToursCount ?: 0 > 0) {
            toursText?.isVisible = true

            val toursCount = TextFormatter
                .create(context, com.zendelix.navigation.R.plurals.tour_quantity, userSnippet.stats.publishedToursCount)
                .build()
            toursText?.text = toursCount
            statsText.append(toursCount)
        } else {
            toursText?.visibility = View.GONE
        }

        regionStatsText?.text = statsText

        // The text_stats_followers
        FollowStateBinder.updateFollowCounts(
            context,
            userSnippet,
            null,
            null,
            followersText,
            null,
            null,
            null,
            true
        )

        // The text_stats_separator is only shown between tours and followers
        statsSeparatorText?.apply {
            // This runs after both the tours view and updateFollowCounts have been updated for
            // this user, so it uses this item's visibility rather than a recycled one.
            isVisible = toursText?.isVisible == true && followersText?.isVisible == true
        }

        // The snippet_title field
        snippetTitleText?.text = userSnippet.title

        // The teaser text field
        teaserText?.let { bindTeaser(it, userSnippet.teaserText) }

        // Follow and unfollow clicks are passed to the stored listener as SOCIAL_FOLLOW or
        // SOCIAL_UNFOLLOW. With no listener set, a click has no effect.
        FollowStateBinder.updateFollowButtons(context, userSnippet, followButton, { onFollowClick(userSnippet, it) }, followingButton, { onUnfollowClick(userSnippet, it) })
    }

    private fun onFollowClick(userSnippet: UserSnippet, view: View) {
        listener?.onSnippetAction(userSnippet, SnippetAction.SOCIAL_FOLLOW)
    }

    private fun onUnfollowClick(userSnippet: UserSnippet, view: View) {
        listener?.onSnippetAction(userSnippet, SnippetAction.SOCIAL_UNFOLLOW)
    }

    /**
     * The listener is kept here as well as in the base class because the follow click handlers
     * read this field.
     */
    override fun setActionListener(listener: SnippetActionListener?) {
        super.setActionListener(listener)
        this.listener = listener
    }
}

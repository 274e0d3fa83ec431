/*
 * Shows the "my community" card with three fixed buttons for challenges, social groups and team
 * activities, followed by a divider. The card stays hidden until bindUser gets a non-null user.
 * The first such call builds the buttons; later calls only switch visibility because the list is
 * no longer empty. Each click logs an analytics event and passes a MainMenuItem to the listener
 * from setListener.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.navigation.ActionListener
import app.navigation.ItemBinder
import app.navigation.MainMenuItem
import app.ui.header.HeaderButtonsLayout
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics
import formatting.TextFormatter
import display.DensityUtils

/**
 * A block of buttons and a label.
 */
class MyCommunityAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) : HeaderButtonsLayout(context, attrs), ItemBinder {

    /**
     * Null until setListener runs; until then, clicks only log analytics.
     */
    private var listener: ActionListener? = null

    init {
        // Hidden at construction so that nothing shows before a user is bound.
        visibility = View.GONE

        header.text = context.getString(R.string.community_myCommunity)
    }

    override fun bindForYou(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, forYouAnswer: ForYouAnswer?) {
        // not needed
    }

    override fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

    override fun bindUser(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        user: User?,
        syncStatus: SyncStatus
    ) {
        val currentUser = user
        // A null user hides the card but keeps its buttons for a later bind.
        if (currentUser == null) {
            visibility = View.GONE
            return
        } else if (additionalButtonsView.childCount > 0) {
            // Did we already populate the view?
            visibility = View.VISIBLE
            return
        }

        // Reached only on the first bind with a user, so the buttons are added once per view.
        visibility = View.VISIBLE

        // Challenges
        additionalButtonsView.addButton(
            textResourceId = R.string.challenges,
            iconResourceId = R.drawable.ic_challenges_24dp
        ).setOnClickListener { onChallengesClicked(it) }

        // Social Groups
        additionalButtonsView.addButton(
            textResourceId = R.string.community_socialGroups,
            iconResourceId = R.drawable.ic_social_groups_24dp
        ).setOnClickListener { onSocialGroupsClicked(it) }

        // Team activities
        additionalButtonsView.addButton(
            textResourceId = R.string.community_teamActivities,
            iconResourceId = R.drawable.ic_teamactivity_24dp
        ).setOnClickListener { onTeamActivitiesClicked(it) }

        // Spacer
        additionalButtonsView.addDivider(
            dividerColorResourceId = R.color.oa_gray_divider,
            backgroundColorResourceId = R.color.oa_white,
            padding = DensityUtils.dpToPx(context, 16f)
        )
    }

    private fun onChallengesClicked(view: View?) {
        // Logged before the listener is checked, so the event is recorded even with no listener
        // set.
        Analytics.trackEvent("challenges")
        listener?.onAction(MainMenuItem.OPEN_CHALLENGES)
    }

    private fun onSocialGroupsClicked(view: View?) {
        Analytics.trackEvent("groups")
        listener?.onAction(MainMenuItem.OPEN_SOCIAL_GROUPS)
    }

    private fun onTeamActivitiesClicked(view: View?) {
        // The analytics key differs from the menu item's name; the two are separate identifiers
        // and can be changed independently.
        Analytics.trackEvent("joint_trips")
        listener?.onAction(MainMenuItem.OPEN_TEAM_ACTIVITIES)
    }

}

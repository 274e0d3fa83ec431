/*
 * Fills a social group card with title, accepted member count and a join button whose text,
 * enabled state and click action depend on the user's relation to the group. The checks run in a
 * fixed order and the first match wins, so an invited but not yet accepted user sees accept even
 * in a public group. A chosen action is sent with the snippet to the stored listener on click.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.extensions.isUserAccepted
import app.extensions.isUserActiveMember
import app.extensions.isUserAdmin
import app.extensions.isUserInvited
import app.extensions.isUserRequestor
import app.snippets.SnippetAction
import app.snippets.SnippetActionListener
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import com.zendelix.navigation.R as NavigationR

class SocialGroupHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {
    var listener: SnippetActionListener? = null
    /**
     * The layout must contain all three ids; a missing one makes these non-null assignments throw
     * when the holder is created.
     */
    private var titleText: TextView = contentView.findViewById(R.id.snippet_title)
    private var joinButton: StandardButton = contentView.findViewById(R.id.join_button)
    private var membersText: TextView = contentView.findViewById(R.id.text_members)

    private fun bindSocialGroup(socialGroupSnippet: SocialGroupSnippet) {
        titleText.text = socialGroupSnippet.title

        // Only accepted participants count; five participants with three accepted give the plural
        // text for 3.
        val membersCount =
            socialGroupSnippet.participants.filter { it.isAccepted }.size
        membersText.text = TextFormatter.builderFactory.createPlural(
            context, NavigationR.plurals.member_quantity, membersCount
        ).build()

        // Branches that hide the button set neither value, so no text or click action is assigned
        // for them.
        var buttonTitle: String? = null
        var action: SnippetAction? = null
        // Re-enabled on every bind because only the pending-request branch disables it.
        joinButton.isEnabled = true
        // This resource flag hides the button before any membership check runs.
        if (!context.resources.getBoolean(NavigationR.bool.social_groups__enabled)) {
            joinButton.visibility = View.GONE
        } else if (socialGroupSnippet.isUserInvited(context) && !socialGroupSnippet.isUserAccepted(
                context
            )
        ) {
            joinButton.visibility = View.VISIBLE
            buttonTitle = context.getString(NavigationR.string.socialGroup_accept)
            action = SnippetAction.SOCIAL_GROUP_ACCEPT
        } else if (socialGroupSnippet.isUserRequestor(context) && !socialGroupSnippet.isUserAccepted(
                context
            )
        ) {
            // A pending request shows a disabled button with a label but no action.
            joinButton.visibility = View.VISIBLE
            buttonTitle =
                context.getString(NavigationR.string.socialGroup_participationState_pendingRequest_short)
            joinButton.isEnabled = false
        } else if (socialGroupSnippet.isUserActiveMember(context) && !socialGroupSnippet.isUserAdmin(context)) {
            // Admins skip this branch and reach the next one, which hides the button, so they are
            // never offered leave.
            joinButton.visibility = View.VISIBLE
            buttonTitle = context.getString(NavigationR.string.socialGroup_quit)
            action = SnippetAction.SOCIAL_GROUP_LEAVE
        } else if (socialGroupSnippet.isUserAdmin(context)) {
            joinButton.visibility = View.GONE
        } else if (socialGroupSnippet.groupState == GroupState.PUBLIC) {
            // Public groups can be joined directly, private ones only by request; hidden or other
            // states show no button.
            joinButton.visibility = View.VISIBLE
            buttonTitle = context.getString(NavigationR.string.socialGroup_join)
            action = SnippetAction.SOCIAL_GROUP_JOIN
        } else if (socialGroupSnippet.groupState == GroupState.PRIVATE) {
            joinButton.visibility = View.VISIBLE
            buttonTitle = context.getString(NavigationR.string.request)
            action = SnippetAction.SOCIAL_GROUP_REQUEST
        } else if (socialGroupSnippet.groupState == GroupState.HIDDEN) {
            joinButton.visibility = View.GONE
        } else {
            joinButton.visibility = View.GONE
        }

        if (buttonTitle != null) {
            joinButton.text = buttonTitle
        }

        // The listener is read at click time, so one set after binding still receives the action.
        action?.let { snippetAction ->
            joinButton.setOnClickListener {
                listener?.onSnippetAction(socialGroupSnippet, snippetAction)
            }
        }
    }

    override fun handle(socialGroupSnippet: SocialGroupSnippet) {
        bindSocialGroup(socialGroupSnippet)
    }

    override fun setActionListener(listener: SnippetActionListener) {
        this.listener = listener
    }
}

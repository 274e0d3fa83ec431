/*
 * Builds a row of buttons to a user's published tracks, tours, lists, contributions and current
 * conditions, one button per non-zero count. bindContent rebuilds the row on each bind and hides
 * it when a block exists in either direction or no button was added. Each button's click sends its
 * ProfileAction to the listener from setActionListener.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.quadelia.AdditionalButtonsView
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import formatting.TextFormatter
import profileactions.ActionBinder
import profileactions.ActionListener
import profileactions.ProfileAction

class UserProfileAdditionalButtonsView(context: Context?, attrs: AttributeSet?) :
    AdditionalButtonsView(context, attrs), ActionBinder {

    private var listener: ActionListener? = null

    /**
     * Each handler ignores the clicked view and forwards one fixed ProfileAction.
     */
    private fun onTracksClicked(view: View) {
        listener?.onActionSelected(ProfileAction.OPEN_TRACKS)
    }

    private fun onToursClicked(view: View) {
        listener?.onActionSelected(ProfileAction.OPEN_TOURS)
    }

    private fun onListsClicked(view: View) {
        listener?.onActionSelected(ProfileAction.OPEN_BASKETS)
    }

    private fun onCommentsClicked(view: View) {
        listener?.onActionSelected(ProfileAction.OPEN_COMMENTS)
    }

    private fun onConditionsClicked(view: View) {
        listener?.onActionSelected(ProfileAction.OPEN_CONDITIONS)
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }

    override fun bindContent(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, user: User) {
        val isBlocking = (user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user))
        val isBlocked = (user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user))

        // The blocked branch only hides the row; buttons from an earlier bind stay attached until
        // the next unblocked bind clears them.
        if (isBlocking || isBlocked) {
            visibility = GONE
        } else {
            // Cleared first so rebinding the same view does not add a second set of buttons.
            removeAllViews()

            // The elvis binds tighter than the comparison, so a null stats or count becomes 0 and
            // adds no button; a count of 3 adds one.
            if (user?.stats?.publishedTracksCount ?: 0 > 0) {
                addButton(R.string.tracks).setOnClickListener { onTracksClicked(it) }
            }

            if (user?.stats?.publishedToursCount ?: 0 > 0) {
                addButton(R.string.tours).setOnClickListener { onToursClicked(it) }
            }

            if (user?.stats?.publishedListsCount ?: 0 > 0) {
                addButton(R.string.lists).setOnClickListener { onListsClicked(it) }
            }

            if (user?.stats?.publishedCommentsCount ?: 0 > 0) {
                addButton(R.string.contributions).setOnClickListener { onCommentsClicked(it) }
            }

            if (user?.stats?.publishedConditionsCount ?: 0 > 0) {
                addButton(R.string.community_myCurrentConditions).setOnClickListener { onConditionsClicked(it) }
            }

            // Buttons are added in the fixed order tracks, tours, lists, contributions,
            // conditions, so with only tours and contributions present, tours is index 0 and is
            // the one passed to styleChildAt.
            if (childCount > 0) {
                styleChildAt(0)
                visibility = VISIBLE
            } else {
                visibility = GONE
            }
        }
    }
}

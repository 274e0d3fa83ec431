/*
 * Shows follower counts and follow or unfollow buttons on a detail page, only for organizations.
 * Any other type or a null item hides it. bind hands the views and click lambdas to
 * FollowStateBinder, which fills counts and button states. Each click turns into one OoiAction
 * sent through the ResultCallback given in setResultCallback, so clicks before that call are
 * dropped.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import app.social.follow.FollowStateBinder
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import ui.avalanche.DetailModule

class SocialFollowingView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), DetailModule {

    /**
     * Receives OPEN_FOLLOWERS, OPEN_FOLLOWING, FOLLOW or UNFOLLOW from the click handlers below.
     */
    private var listener: ResultCallback? = null

    private var textsLayout: ViewGroup? = null
    private var followersText: TextView? = null
    private var followingText: TextView? = null

    private var followButton: StandardButton? = null
    private var followingButton: StandardButton? = null

    init {
        inflate(context, R.layout.social_following_view, this)

        textsLayout = findViewById(R.id.layout_social_following_texts)
        followersText = findViewById(R.id.text_followers)
        followingText = findViewById(R.id.text_following)
        followButton = findViewById(R.id.button_follow)
        followingButton = findViewById(R.id.button_following)

        // Hidden at runtime until bind sees an organization, but visible in the layout editor
        // preview.
        if (!isInEditMode) {
            visibility = GONE
        }
    }

    /**
     * Each handler ignores the clicked view and forwards exactly one action to the callback.
     */
    private fun onFollowersClicked(view: View) {
        listener?.onResult(OoiAction.OPEN_FOLLOWERS)
    }

    private fun onFollowingClicked(view: View) {
        listener?.onResult(OoiAction.OPEN_FOLLOWING)
    }

    private fun onFollowClicked(view: View) {
        listener?.onResult(OoiAction.FOLLOW)
    }

    private fun onUnfollowClicked(view: View) {
        listener?.onResult(OoiAction.UNFOLLOW)
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, detailed: OoiDetailed?) {
        // A null detailed makes the subject null, so it falls into the else branch and hides the
        // view.
        when (detailed?.type) {
            OoiType.ORGANIZATION -> {
                visibility = VISIBLE

                // This view is passed as the container along with both text views and their
                // handlers, so FollowStateBinder can wire the following count even though it is
                // hidden right after.
                FollowStateBinder.updateFollowCounts(
                    context,
                    detailed,
                    this,
                    textsLayout,
                    followersText,
                    { onFollowersClicked(it) },
                    followingText,
                    { onFollowingClicked(it) }
                )

                // Only the followers count is shown for organizations
                followingText?.visibility = GONE

                // The trailing lambda is the unfollow handler attached to followingButton, paired
                // with the follow handler on followButton.
                FollowStateBinder.updateFollowButtons(
                    context,
                    detailed,
                    followButton,
                    { onFollowClicked(it) },
                    followingButton
                ) { onUnfollowClicked(it) }
            }
            else -> {
                // Every other object type, including null, hides the view even if an earlier bind
                // showed it.
                visibility = GONE
            }
        }
    }

    override fun setResultCallback(listener: ResultCallback?) {
        this.listener = listener
    }
}

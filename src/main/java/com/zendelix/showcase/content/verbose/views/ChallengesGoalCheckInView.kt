/*
 * For a challenge that the user takes part in and that is not over, adds a full-width check-in
 * button with a small grey explanation below it. bind filters by type, participation and end
 * state, clears the old children and builds the views. addCheckInButton adds nothing unless the
 * challenge goal has at least one collecting POI. A button tap sends CHALLENGE_POI_CHECK_IN to the
 * callback from setResultCallback, but only when a callback is set and the action is available for
 * this challenge.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import display.DensityUtils
import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import ui.avalanche.DetailModule
import challenges.ChallengeFormatter

/**
 * Adds a check-in button with short disclaimer below.
 */
class ChallengesGoalCheckInView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), DetailModule {
    private var listener: ResultCallback? = null
    var glideRequests: GlideRequests? = null

    override fun bind(
        oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter,
        detailed: OoiDetailed
    ) {
        // The is-check also smart-casts detailed to Challenge for the rest of bind.
        if (detailed.type != OoiType.CHALLENGE || detailed !is Challenge) return
        // If there is no participant or the challenge is over, the view's current children are
        // left untouched.
        if (detailed.challengeParticipant != null && !ChallengeFormatter(context).isOver(detailed)) {
            this.glideRequests = glideRequests
            // Clears earlier children so that a repeated bind does not stack a second button and
            // text.
            removeAllViews()
            addCheckInButton(detailed)
        }
    }

    override fun setResultCallback(listener: ResultCallback?) {
        this.listener = listener
    }

    private fun addCheckInButton(challenge: Challenge) {
        // These returns happen before orientation and visibility are set, so the view keeps its
        // previous visibility.
        if (challenge.goal == null) return
        val collectingPois = challenge.goal.collectingPois
        if (collectingPois == null || collectingPois.isEmpty()) return

        orientation = VERTICAL
        visibility = View.VISIBLE
        gravity = Gravity.CENTER_HORIZONTAL

        // Button
        val button = StandardButton(ContextThemeWrapper(context, R.style.AppTheme_Base_GroupBButton), null)
        button.width = ViewGroup.LayoutParams.MATCH_PARENT
        button.gravity = Gravity.CENTER
        button.textAlignment = View.TEXT_ALIGNMENT_CENTER
        button.text = button.resources.getString(com.zendelix.navigation.R.string.challenges_checkin_button_text)
        button.isAllCaps = false
        // The lambda captures this button and challenge, so availability is checked against the
        // challenge bound at that time.
        button.setOnClickListener(View.OnClickListener { v: View -> onCheckInClicked(button, challenge, v) })
        addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Disclaimer
        val text = TextView(context)
        text.text = text.resources.getString(com.zendelix.navigation.R.string.challenges_checkin_explanation_text)
        text.textSize = 12f
        text.ellipsize = TextUtils.TruncateAt.END
        text.gravity = Gravity.CENTER_HORIZONTAL
        text.setTextColor(ContextCompat.getColor(text.context, R.color.oa_gray_6f))
        // Padding is 16dp on the sides and half of it vertically, using integer division. For
        // example, 42px gives 21px.
        val horizontalPadding = DensityUtils.dpToPx(text.context, 16f)
        val verticalPadding = horizontalPadding / 2
        text.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        addView(text, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun onCheckInClicked(button: StandardButton, challenge: Challenge, v: View) {
        if (listener == null) return
        val action: OoiAction = OoiAction.CHALLENGE_POI_CHECK_IN
        // Uses the button's themed context for the availability check; nothing is reported when
        // the action is not available.
        if (action.isAvailable(button.context, challenge)) {
            listener?.onResult(action)
        }
    }
}

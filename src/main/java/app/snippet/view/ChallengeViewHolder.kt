/*
 * Binds a challenge snippet into a list row: the title, an optional date period, a participant
 * count, remaining-time text and at most one of four action buttons, chosen from the participant's
 * progress. handle passes the snippet to bindChallenge, which fills the text views itself and
 * hands the title and buttons to the companion helpers. Those helpers take their views as
 * arguments, so they can be called without a holder. Button clicks go through a lambda that reads
 * the holder's listener field when the click happens, so setActionListener may be called before or
 * after binding. When the mode given at construction is 14, the participant text and the button
 * shown during progress both change.
 */
package app.snippet.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.snippets.SnippetAction
import app.snippets.SnippetActionListener
import challenges.ChallengeFormatter
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.views.ProgressIndicatorButton
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R

/** Realisierung der classischen Challenge-Sicht einer Snippet-Liste. */
class ChallengeViewHolder(contentView: ConstraintLayout, private val mode: Int) : BaseSnippetViewHolder(contentView) {

    /**
     * Keeps no state: every view and the listener arrive as parameters on each call.
     */
    companion object ChallengeHelper {
        /**
         * If a template title is present, ChallengeFormatter fills it with the challenge goal;
         * otherwise the plain title is used. When sponsoredBy is non-empty, setEllipsizedText is
         * then called on the same title view with the localized sponsored label and two colours.
         */
        fun bindTitle(context: Context, challengeSnippet: ChallengeSnippet, textTitle: TextView) {
            // Titel
            if (challengeSnippet.templateTitle != null) {
                val formatter = ChallengeFormatter(context)
                textTitle.text = formatter.fillGoalTitle(challengeSnippet.templateTitle, challengeSnippet.goal)
            } else {
                textTitle.text = challengeSnippet.title
            }

            // "Sponsored by" Badge
            if (challengeSnippet.sponsoredBy != null && !challengeSnippet.sponsoredBy.isNullOrEmpty()) {
                BaseSnippetViewHolder.setEllipsizedText(context, textTitle, context.getString(com.zendelix.navigation.R.string.sponsored), ContextCompat.getColor(context, R.color.oa_premium_gold), ContextCompat.getColor(context, R.color.oa_gray_27))
            }
        }

        /**
         * Each branch sets all four visibilities because the views keep their state between binds.
         * Progress of 100 or more shows only the completed button. Below 100 the progress button
         * shows the percentage, with the disabled colour pair once the challenge is finished. For
         * example, 42 on a running challenge shows the progress button at 42 with the normal
         * colours. A null button is skipped.
         */
        fun updateButtons(context: Context, challengeSnippet: ChallengeSnippet, signupButton: StandardButton?, signedUpButton: StandardButton?, completedButton: StandardButton?, progressIndicatorButton: ProgressIndicatorButton?, mode: Int, listener: SnippetActionListener?) {
            // Buttons
            val formatter = ChallengeFormatter(context)
            val progress = formatter.getProgressPercent(challengeSnippet, challengeSnippet.challengeParticipant)
            progress?.let {
                if (it >= 100) {
                    completedButton?.visibility = View.VISIBLE
                    progressIndicatorButton?.visibility = View.GONE
                    signedUpButton?.visibility = View.GONE
                    signupButton?.visibility = View.GONE
                } else {
                    progressIndicatorButton?.setPercentage(it)
                    progressIndicatorButton?.visibility = View.VISIBLE
                    if (challengeSnippet.isFinished) {
                        progressIndicatorButton?.setColors(R.color.progress_button_disabled_color_one, R.color.progress_button_disabled_color_two)
                    } else {
                        progressIndicatorButton?.setColors(R.color.progress_button_color_one, R.color.progress_button_color_two)
                    }
                    completedButton?.visibility = View.GONE
                    signupButton?.visibility = View.GONE
                    signedUpButton?.visibility = View.GONE
                    // In mode 14 the progress button just configured is hidden again and the
                    // signed-up button takes its place, so the percentage and colours are set but
                    // not seen.
                    if (mode == 14) {
                        progressIndicatorButton?.visibility = View.GONE
                        signedUpButton?.visibility = View.VISIBLE
                    }
                }
            } ?: run {
                // With no progress, sign-up appears only when there is no participant and the
                // challenge is not finished; every other case hides all four buttons.
                if (challengeSnippet.challengeParticipant == null && !challengeSnippet.isFinished) {
                    signupButton?.visibility = View.VISIBLE
                    progressIndicatorButton?.visibility = View.GONE
                    completedButton?.visibility = View.GONE
                    signedUpButton?.visibility = View.GONE
                } else {
                    signupButton?.visibility = View.GONE
                    signedUpButton?.visibility = View.GONE
                    progressIndicatorButton?.visibility = View.GONE
                    completedButton?.visibility = View.GONE
                }
            }

            // Handlers are attached on every call, whether or not the button is visible.
            // setOnClickListener replaces the previous handler, so a reused button acts on the
            // latest snippet. The completed and progress buttons get no handler here.
            signupButton?.setOnClickListener {
                onSignupClick(listener, challengeSnippet, it)
            }

            signedUpButton?.setOnClickListener {
                onLeaveClick(listener, challengeSnippet, it)
            }
        }

        private fun onLeaveClick(listener: SnippetActionListener?, challengeSnippet: ChallengeSnippet, view: View) {
            // With a null listener the click does nothing.
            listener?.onSnippetAction(challengeSnippet, SnippetAction.CHALLENGE_LEAVE)
        }

        /** Registriere Signup-Klick. */
        private fun onSignupClick(listener: SnippetActionListener?, challengeSnippet: ChallengeSnippet, view: View) {
            listener?.onSnippetAction(challengeSnippet, SnippetAction.CHALLENGE_SIGNUP)
        }

    }

    /**
     * dispatchAction reads this field at click time instead of capturing it during binding, so a
     * listener set after bindChallenge still receives button actions.
     */
    var listener: SnippetActionListener? = null

    /**
     * The region, category and separator views are searched from the root of the view hierarchy,
     * not just inside contentView, and each may be null.
     */
    private val regionView = contentView.rootView.findViewById<TextView>(R.id.text_region)
    private val categoryView = contentView.rootView.findViewById<TextView>(R.id.text_category)
    private val separatorView = contentView.rootView.findViewById<TextView>(R.id.text_separator)
    private var titleView: TextView = contentView.findViewById(R.id.snippet_title)
    private var teaserFirstView: TextView = contentView.findViewById(R.id.text_teaser_first)
    /**
     * Null when the layout has no second teaser line; bindChallenge then puts both teaser texts
     * into the first view.
     */
    private var teaserSecondView: TextView? = contentView.findViewById(R.id.text_teaser_second)

    private val challengePeriodView: TextView? = contentView.findViewById(R.id.text_challenge_period)

    private var progressButton: ProgressIndicatorButton = contentView.findViewById(R.id.progress_indicator_button)
    private var signupButton: StandardButton? = contentView.findViewById(R.id.signup_button)
    private var signedUpButton: StandardButton? = contentView.findViewById(R.id.signed_up_button)
    private var completedButton: StandardButton = contentView.findViewById(R.id.completed_button)

    override fun handle(challengeSnippet: ChallengeSnippet) {
        bindChallenge(challengeSnippet)
    }

    override fun setActionListener(listener: SnippetActionListener?) {
        this.listener = listener
    }

    private fun bindChallenge(challengeSnippet: ChallengeSnippet) {
        // Category and separator are hidden right after bindCategory, so of these three views only
        // the region keeps what bindCategory set on it.
        bindCategory(categoryView, separatorView, regionView, challengeSnippet)
        categoryView?.visibility = View.GONE
        separatorView?.visibility = View.GONE

        ChallengeHelper.bindTitle(context, challengeSnippet, titleView)

        val formatter = ChallengeFormatter(context)

        // Zeitraum
        challengePeriodView?.visibility = View.VISIBLE
        // The view is made visible again on every bind, so a reused row that had an empty period
        // can show a new one. Blank or null text hides it below.
        challengePeriodView?.text = formatter.getDateRangeText(challengeSnippet)

        if (challengePeriodView?.text.isNullOrBlank()) {
            challengePeriodView?.visibility = View.GONE
        }

        // Aktive Teilnehmer
        var participantsString: CharSequence? = null
        // A count of zero or less produces no participant text at all.
        if (challengeSnippet.participantsCount > 0) {
            if (mode == 14) {
                // In mode 14 the text is the label, a space, then the count coloured by a span
                // over the whole count. For example, a count of 7 gives the label plus " 7", with
                // only "7" coloured.
                participantsString = SpannableString(context.getString(com.zendelix.navigation.R.string.teamActivity_participants) + " ")
                val count = SpannableString(challengeSnippet.participantsCount.toString())
                val countColor = ContextCompat.getColor(context, R.color.oa_gray_27)
                count.setSpan(ForegroundColorSpan(countColor), 0, count.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                participantsString = SpannableStringBuilder().append(participantsString).append(count)
            } else {
                val participantsTemplate = context.getString(com.zendelix.navigation.R.string.challenges_participants)
                // Otherwise each "{participantsCount}" in the template is replaced with the plain
                // count, for example "7".
                val participantsText = participantsTemplate.replace("{participantsCount}", challengeSnippet.participantsCount.toString())
                participantsString = SpannableString(participantsText)
            }
        }

        // Verbleibende Zeit
        val timeStatus = formatter.getTimeStatusText(challengeSnippet)

        // With a single teaser view, both texts share it. The combined template is used when both
        // texts exist, otherwise whichever one exists. A null timeStatus leaves the view empty,
        // and toString drops the count's colour span from the combined text.
        if (teaserSecondView == null) {
            if (participantsString != null && timeStatus != null) {
                val multipleTemplate = context.getString(com.zendelix.navigation.R.string.challenges_participantsanddurationleft)
                val stringRep = multipleTemplate.replace("{participants}", participantsString.toString())
                teaserFirstView.text = stringRep.replace("{durationLeft}", timeStatus)
            } else if (participantsString != null) {
                teaserFirstView.text = participantsString
            } else {
                teaserFirstView.text = timeStatus
            }
        } else {
            // With two views each text goes into its own view, and a null value leaves that view
            // empty.
            teaserFirstView.text = participantsString
            teaserSecondView?.text = timeStatus
        }

        // The lambda serves as the SnippetActionListener and forwards each action to
        // dispatchAction together with this holder.
        ChallengeHelper.updateButtons(context, challengeSnippet, signupButton, signedUpButton, completedButton, progressButton, mode) { snippet, action ->
            dispatchAction(this@ChallengeViewHolder, snippet, action)
        }

    }

    private fun dispatchAction(holder: ChallengeViewHolder, snippet: OoiSnippet, action: SnippetAction) {
        holder.listener?.onSnippetAction(snippet, action)
    }

}

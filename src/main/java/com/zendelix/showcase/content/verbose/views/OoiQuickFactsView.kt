/*
 * Fills three quick-fact columns from a challenge: its date range, its goal and its participant
 * count, each paired with a label from the resources. The period and the goal are skipped when
 * their text is null or empty, and the unused columns are hidden. For any content that is not a
 * challenge, the whole view stays gone.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import challenges.ChallengeFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import ui.avalanche.DetailModule

/**
 * The quick facts of a detailed content in three columns. For a challenge these are its period, its
 * goal and its number of participants; a fact the challenge lacks leaves its column out. Any other
 * content hides the view.
 */
class OoiQuickFactsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), DetailModule {

    private val quickFacts = ThreeColumnQuickFactsView(context)

    init {
        addView(quickFacts, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Hidden until bind receives a challenge.
        visibility = View.GONE
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, detailed: OoiDetailed) {
        if (detailed !is Challenge) {
            visibility = View.GONE
            return
        }
        val challengeFormatter = ChallengeFormatter(context)
        val facts = ArrayList<Pair<String, String>>()
        challengeFormatter.getDateRangeText(detailed)?.takeIf { it.isNotEmpty() }?.let {
            facts.add(it to context.getString(R.string.challenges_quickfacts_period))
        }
        challengeFormatter.getGoalText(detailed.goal).takeIf { it.isNotEmpty() }?.let {
            facts.add(it to context.getString(R.string.challenges_quickfacts_goal))
        }
        // The participant count is always added, so facts holds one to three entries and the count
        // always lands in the last filled column.
        facts.add(detailed.participantsCount.toString() to context.getString(R.string.challenges_quickfacts_participants))

        quickFacts.resetColumns()
        val columns = ThreeColumnQuickFactsView.Column.values()
        facts.forEachIndexed { index, (value, description) ->
            quickFacts.addCountText(columns[index], value, description, isCountSmall = true)
        }
        // For example, no date range and an empty goal leave one fact, so only the first column
        // shows; with all three facts, nothing is hidden.
        when (facts.size) {
            1 -> quickFacts.hideSecondAndThirdColumns()
            2 -> quickFacts.hideThirdColumn()
        }
        visibility = View.VISIBLE
    }
}

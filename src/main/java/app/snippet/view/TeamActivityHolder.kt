/*
 * Fills a team activity card with the title, the start time printed as three formatted parts
 * joined by commas, and a participant line. Zero and one participants get their own strings;
 * larger counts fill the {0} placeholder of a general string. The same TextFormatter is imported
 * under two names, and both are used here.
 */
package app.snippet.view

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter as FormatterFactory
import formatting.TextFormatter
import com.zendelix.navigation.R as NavigationR

class TeamActivityHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {
    private var titleText: TextView = contentView.findViewById(R.id.snippet_title)
    private var firstTeaserText: TextView = contentView.findViewById(R.id.text_teaser_first)
    private var secondTeaserText: TextView = contentView.findViewById(R.id.text_teaser_second)

    override fun handle(teamActivitySnippet: TeamActivitySnippet) {
        bindTeamActivity(teamActivitySnippet)
    }

    private fun bindTeamActivity(teamActivitySnippet: TeamActivitySnippet) {
        titleText.text = teamActivitySnippet.title

        // The start time text is parsed with the date formatter created for this context; the
        // parsed value is then formatted three times with different flag values.
        val dateTimeString =
            FormatterFactory.create(context).dateFormatter().parse(teamActivitySnippet.timeOfStartActivity)

        firstTeaserText.text =
            dateTimeString.format(2) + ", " + dateTimeString.format(131076) + ", " + dateTimeString.format(
                1
            )

        // Four participants, for example, give the general string with {0} replaced by "4".
        secondTeaserText.text =
            when (teamActivitySnippet.participants.size) {
                0 -> context.getString(NavigationR.string.teamActivity_members0)
                1 -> context.getString(NavigationR.string.teamActivity_members1)
                else ->
                    TextFormatter.builderFactory
                        .create(context, NavigationR.string.teamActivity_membersN)
                        .replace("{0}", teamActivitySnippet.participants.size.toString()).build()
            }
    }
}

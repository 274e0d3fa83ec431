/*
 * Shows a guide card with the base binding plus a teaser whose line count can be capped from
 * outside. hasCommunityRating answers false for every snippet, whatever it contains.
 */
package app.snippet.view

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import de.alpstein.alpregio.HistorischesWeserbergland.R

class GuideHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {
    private val teaserText: TextView?

    init {
        teaserText = contentView.findViewById(R.id.text_teaser)
    }

    override fun setMaxTeaserLines(teaserMaxLines: Int) {
        teaserText?.maxLines = teaserMaxLines
    }

    override fun handle(guideSnippet: GuideSnippet) {
        super.handle(guideSnippet)

        bindTeaser(teaserText, guideSnippet.teaserText)
    }

    override fun hasCommunityRating(snippet: OoiSnippet): Boolean {
        return false
    }
}

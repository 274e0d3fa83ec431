/*
 * Binds a custom page snippet using the base binding plus a teaser, and applies the requested
 * teaser line limit unchanged.
 */
package app.snippet.view

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import de.alpstein.alpregio.HistorischesWeserbergland.R

/** Realisierung der classischen Teaser-Sicht einer Snippet-Liste. */
class CustomPageViewHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {

    private val teaserView = contentView.findViewById<TextView>(R.id.text_teaser)

    override fun setMaxTeaserLines(teaserMaxLines: Int) {
        teaserView?.maxLines = teaserMaxLines
    }

    override fun handle(customPageSnippet: CustomPageSnippet) {
        super.handle(customPageSnippet)
        bindTeaser(teaserView, customPageSnippet.teaserText)
    }

    /**
     * Every custom page reports no community rating, whatever the snippet holds.
     */
    override fun hasCommunityRating(snippet: OoiSnippet): Boolean {
        return false
    }

}

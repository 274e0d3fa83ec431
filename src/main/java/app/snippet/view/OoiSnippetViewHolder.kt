/*
 * Renders a generic snippet row. render first runs the base bindSnippet, then fills the category,
 * separator and region views, the top-partner label and the teaser. It calls scheduleLayout last,
 * once every view has been set for this snippet.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.extensions.findTeaserText
import app.extensions.isClassifiedPoi
import formatting.TextFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import de.alpstein.alpregio.HistorischesWeserbergland.R

class OoiSnippetViewHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {

    private val container = contentView

    private val categoryView = contentView.rootView.findViewById<TextView>(R.id.text_category)
    private val separatorView = contentView.rootView.findViewById<TextView>(R.id.text_separator)
    private val regionView = contentView.rootView.findViewById<TextView>(R.id.text_region)

    /**
     * Found from the root view, like the category row views, and may be null.
     */
    private val topPartnerView = contentView.rootView.findViewById<TextView>(R.id.text_top_partner)

    private val teaserView = contentView.findViewById<TextView>(R.id.text_teaser)

    override fun render(oax: OAX, glideRequests: GlideRequests, formatter: TextFormatter, snippet: OoiSnippet) {
        super.bindSnippet(oax, glideRequests, formatter, snippet, false)

        bindCategory(categoryView, separatorView, regionView, snippet)

        // Shown only when isClassifiedPoi holds for the snippet; otherwise it is set to gone, so a
        // reused row does not keep it.
        topPartnerView?.visibility = if (snippet.isClassifiedPoi()) View.VISIBLE else View.GONE

        // Teaser
        bindTeaser(teaserView, snippet.findTeaserText())

        // Layout
        scheduleLayout(snippet)
    }

}

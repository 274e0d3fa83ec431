/*
 * Binds only a snippet's title into snippet_title. render skips the base render, so no other
 * shared field is filled, and a null snippet sets the title to null, which shows as empty.
 */
package app.snippet.view

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter

class TitleViewHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {

    private var titleText: TextView = contentView.findViewById(R.id.snippet_title)

    override fun render(oax: OAX?, glideRequests: GlideRequests?, formatter: TextFormatter?, snippet: OoiSnippet?) {
        titleText.text = snippet?.title
    }
}

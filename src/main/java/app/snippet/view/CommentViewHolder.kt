/*
 * Binds a comment snippet: after the base binding it shows the last-modified date and a star
 * rating when they are available, each adding one to rowCount, and then binds the teaser.
 * setMaxTeaserLines reads the rating's current visibility, so its result depends on handle having
 * already run for the same snippet.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import de.alpstein.alpregio.HistorischesWeserbergland.R

/** Realisierung der classischen Teaser-Sicht einer Snippet-Liste. */
class CommentViewHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {

    private val createdAtView = contentView.findViewById<TextView>(R.id.text_created_at)
    private val teaserView = contentView.findViewById<TextView>(R.id.text_teaser)

    /**
     * A visible rating takes one of the allowed lines. For example, a limit of 4 gives the teaser
     * 3 lines with a rating and 4 without.
     */
    override fun setMaxTeaserLines(teaserMaxLines: Int) {
        if (ratingView.visibility == View.VISIBLE) {
            teaserView?.maxLines = teaserMaxLines - 1
        } else {
            teaserView?.maxLines = teaserMaxLines
        }

    }

    override fun handle(commentSnippet: CommentSnippet) {
        super.handle(commentSnippet)

        // Datum (131092 = FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR | FORMAT_NUMERIC_DATE)
        val lastModifiedAt = commentSnippet.meta?.timestamp?.lastModifiedAt
        if (lastModifiedAt != null) {
            createdAtView?.visibility = View.VISIBLE
            createdAtView?.text = dateFormatter.formatDate(lastModifiedAt).format(131092)
            rowCount++
        } else {
            createdAtView?.visibility = View.GONE
        }

        // Teaser
        bindTeaser(teaserView, commentSnippet.teaserText)

        // Rating
        if (ratingView != null) {
            // Only a positive assessment is shown; 0 or less hides the rating and leaves rowCount
            // unchanged.
            if (commentSnippet.assessment > 0) {
                ratingView?.visibility = View.VISIBLE
                ratingView?.rating = commentSnippet.assessment.toFloat()
                rowCount++
            } else {
                ratingView?.visibility = View.GONE
            }
        }
    }

}

/*
 * Builds a footer for snippet lists. Construction inflates the footer layout, and then initViews
 * looks up the image, text and button. Button clicks go to snippetActionListener. The mode value
 * chooses which private handler the button gets: mode 5 wires onPrimaryClick, and every other mode
 * wires onSecondaryClick and logs that the mode is not supported. Both handlers currently pass the
 * click on in the same way.
 */
package app.feed.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.snippet.Logger2

/**
 * View for showing footer button in snippet list views.
 */
class SnippetFooterView(context: Context, attrs: AttributeSet?, val mode: Int) : ConstraintLayout(context, attrs) {

    private var imageView: ImageView? = null
    private var titleView: TextView? = null
    private var actionButton: StandardButton? = null

    /**
     * Clicks do nothing while no listener is set.
     */
    var snippetActionListener: OnClickListener? = null

    init {
        // Every mode inflates the same layout; only the non-5 branch also logs.
        when (mode) {
            5 -> {
                inflate(context, R.layout.footer_action_view, this)
            }
            else -> {
                inflate(context, R.layout.footer_action_view, this)

                Logger2.log("OoiSnippetFooterView.kt", "Mode $mode not supported yet.")
            }
        }

        // Must follow inflation, since the lookups in initViews need the inflated children.
        initViews()
    }

    private fun onPrimaryClick(view: View) {
        snippetActionListener?.onClick(view)
    }

    private fun onSecondaryClick(view: View) {
        snippetActionListener?.onClick(view)
    }

    /**
     * Public and callable again; each call looks the views up once more and replaces the button's
     * click listener.
     */
    fun initViews() {
        when (mode) {
            5 -> {
                imageView = findViewById(R.id.image)
                titleView = findViewById(R.id.text)
                actionButton = findViewById<StandardButton?>(R.id.button)?.apply {
                    setOnClickListener { onPrimaryClick(it) }
                }
            }
            else -> {
                imageView = findViewById(R.id.image)
                titleView = findViewById(R.id.text)
                actionButton = findViewById<StandardButton?>(R.id.button)?.apply {
                    setOnClickListener { onSecondaryClick(it) }
                }

                Logger2.log("OoiSnippetFooterView.kt", "Mode $mode not supported yet.")
            }
        }
    }

}

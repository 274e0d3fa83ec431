/*
 * Shows one knowledge page as a panel with a picture, a title and a short HTML description. The
 * constructor inflates the layout and wires the views, and bindPanel fills them from a page, using
 * the empty-image drawable while the picture loads or if it fails.
 */
package app.paywall

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import de.alpstein.alpregio.HistorischesWeserbergland.R
import html.HtmlParser

class ImagePanelView(
        context: Context,
        attributeSet: AttributeSet?
) : PanelView(context, attributeSet) {

    private val titleView: TextView
    private val descriptionView: TextView
    private val imageView: ImageView
    private val scrollView: NestedScrollView

    init {
        val view = inflate(context, R.layout.list_item_paywall_carousel_panel, this)

        titleView = findViewById(R.id.title)
        descriptionView = findViewById(R.id.description)
        imageView = findViewById(R.id.image)
        scrollView = findViewById(R.id.scrollView)
        // The scroll view sits in a FrameLayout, so its top margin moves it below the toolbar
        // placeholder height from PanelView; reassigning the params applies the change.
        val scrollLayoutParams = scrollView.layoutParams as FrameLayout.LayoutParams
        scrollLayoutParams.topMargin = toolBarPlaceholderHeight
        scrollView.layoutParams = scrollLayoutParams

        // With this view as root, inflate attaches the layout and returns this panel, so these
        // params size the panel itself.
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun bindPanel(panel: KnowledgePage) {
        // Without a primary image id no load starts, and a missing short text below is parsed as
        // an empty string.
        panel.primaryImage?.id?.let {
            OAGlide.with(context)
                    .load(OAImage.builder(it).max().build())
                    .priority(Priority.NORMAL)
                    .placeholder(R.drawable.images_empty)
                    .error(R.drawable.images_empty)
                    .into(imageView)
        }

        titleView.text = panel.title
        descriptionView.text = HtmlParser.parse(panel.texts.short ?: "")
    }
}

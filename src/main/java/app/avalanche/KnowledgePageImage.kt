package app.avalanche

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet

/**
 * Loads the knowledge page's primary image into this view, cropped to the view's current size.
 * The request follows the fragment's lifecycle. A view that is not an ImageView, or a page without
 * a primary image, is left as it is.
 */
fun View.loadImageImageView(knowledgePage: KnowledgePageSnippet, fragment: Fragment) {
    val imageView = this as? ImageView ?: return
    val primaryImage = knowledgePage.primaryImage ?: return

    OAGlide.with(fragment)
        .load(OAImage.builder(primaryImage).large().build())
        .centerCrop()
        .into(imageView)
}

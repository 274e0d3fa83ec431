/*
 * Builds an image view showing a tag's icon, or returns null when the tag is null or its icon URL
 * is null or empty.
 */
package ui.avalanche

import android.content.Context
import android.widget.ImageView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Tag
import de.alpstein.alpregio.HistorischesWeserbergland.R
import androidx.annotation.Keep

object SealIconFactory {

    @Keep
    @JvmStatic
    fun createSealImage(context: Context, seal: Tag?): ImageView? {
        if (seal != null && seal.iconUrl != null && seal.iconUrl!!.isNotEmpty()) {
            val iconUrl = seal.iconUrl

            // With adjustViewBounds on and both maximums set to seals_image_size, the icon keeps
            // its aspect ratio within a square of that size; OAGlide loads the icon URL into the
            // view.
            return ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                adjustViewBounds = true

                val sealImageSize = context.resources.getDimensionPixelSize(R.dimen.seals_image_size)
                maxWidth = sealImageSize
                maxHeight = sealImageSize

                OAGlide.with(context)
                    .load(iconUrl)
                    .into(this)
            }
        }
        return null
    }

}

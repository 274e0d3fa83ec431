package app.snippet.view

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter

class BasketViewHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {

    private val categoryIcon: ImageView? = contentView.findViewById(R.id.image_large_category_icon)
    private val countText: TextView? = contentView.findViewById(R.id.snippet_count)

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // The number of items is displayed in the countText field
        countText?.text = basketSnippet.items.size.toString()

        // Content description with the localized item quantity
        countText?.contentDescription = TextFormatter
            .create(context, com.zendelix.navigation.R.plurals.entry_quantity, basketSnippet.items.size)
            .build()
    }

    override fun render(oax: OAX, glideRequests: GlideRequests, formatter: TextFormatter, snippet: OoiSnippet) {
        super.render(oax, glideRequests, formatter, snippet)

        // Use one of the icons for the basket category icon, or the default icon
        categoryIcon?.apply {
            // Tint is set before either branch, so both the fixed drawables and a loaded category
            // icon are drawn in black.
            setColorFilter(
                ContextCompat.getColor(this@BasketViewHolder.context, com.zendelix.navigation.R.color.oa_black)
            )

            // Fixed icons apply only to basket-type categories whose id matches a known local
            // basket id. Any other id maps to -1 and falls through to the category icon.
            if (snippet.category?.ooiType == OoiType.BASKET) {
                val iconRes = when (snippet.id) {
                    BasketsRepository.BasketId.MY_MAP.localId -> R.drawable.ic_my_map_24dp
                    BasketsRepository.BasketId.PLANNED.localId -> R.drawable.ic_eye_24dp
                    BasketsRepository.BasketId.DONE.localId -> R.drawable.ic_checkmark_24dp
                    BasketsRepository.BasketId.DEFAULT.localId -> R.drawable.ic_bookmark_24dp
                    else -> -1
                }
                if (iconRes != -1) {
                    // Cancels an earlier item's pending category-icon load, which would replace it.
                    glideRequests.clear(this)
                    setImageResource(iconRes)
                    // apply is inline, so this returns from render and skips the category-icon
                    // load that would otherwise replace the fixed drawable.
                    return
                }
            }

            val category = snippet.category
            val icon = category?.icon
            // Without a category icon the view is cleared, so a recycled view keeps no earlier
            // item's image.
            if (icon != null) {
                glideRequests
                    .load(OAImage.builder(icon.id).build())
                    .priority(Priority.LOW)
                    .into(this)
            } else {
                glideRequests.clear(this)
                setImageDrawable(null)
            }
        }
    }
}

/*
 * Binds a BasketSnippet into a snippet card: it hides the region and category fields and picks an
 * overlay icon from the basket id. It then fills in the entry count, last-updated date, author
 * line, a star counter with a star or unstar tap action, and the teaser. The star counter appears
 * only for baskets that are neither one of the fixed BasketsRepository.BasketId values nor owned
 * content. Its look and tap action follow the local starred state, and the shown count is shifted
 * by one when that state differs from getStarredByLoggedInUser. Taps go to the listener stored by
 * setActionListener.
 */
package app.snippet.view

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import app.snippets.SnippetAction
import app.snippets.SnippetActionListener
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import formatting.TextFormatter
import app.snippet.ColorUtils
import display.DensityUtils

/**
 * [BasketSnippet] ViewHolder and binder
 */
class BasketSnippetViewHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {

    /**
     * Kept by setActionListener. It is read only when a star tap happens, so a listener set after
     * binding still gets taps. While it is null, taps do nothing.
     */
    private var listener: SnippetActionListener? = null

    /**
     * Views are looked up once, when the holder is built. Each is nullable, so a layout without
     * that id skips that part of the binding. The first six search the whole root view, and the
     * rest search only inside contentView.
     */
    private val image: ImageView? =
        contentView.rootView.findViewById<ImageView>(com.huawei.wearengine.R.id.image)

    private val imageOverlay: ImageView? =
        contentView.rootView.findViewById<ImageView>(de.alpstein.alpregio.HistorischesWeserbergland.R.id.image_overlay)

    private val imageCategory: ImageView? =
        contentView.rootView.findViewById<ImageView>(de.alpstein.alpregio.HistorischesWeserbergland.R.id.image_category)

    private val textRegion: TextView? =
        contentView.rootView.findViewById<TextView>(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_region)

    private val textCategory: TextView? =
        contentView.rootView.findViewById<TextView>(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_category)

    private val textSeparator: TextView? =
        contentView.rootView.findViewById<TextView>(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_separator)

    private val textEntries: TextView? =
        contentView.findViewById<TextView>(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_entries)

    private val textLastUpdated: TextView? =
        contentView.findViewById<TextView>(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_last_updated)

    private val textAuthor: TextView? =
        contentView.findViewById<TextView>(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_author)

    private val textStarredCount: TextView? =
        contentView.findViewById<TextView>(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_starred_count)

    private val textTeaser: TextView? =
        contentView.findViewById<TextView>(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_teaser)

    /**
     * Each optional view is set both visible and hidden on the matching branches, so a reused
     * holder keeps nothing from the basket it showed before.
     */
    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // Region, separator and category never apply to baskets, so they are always hidden.
        textRegion?.setVisibility(View.GONE)
        textSeparator?.setVisibility(View.GONE)
        textCategory?.setVisibility(View.GONE)

        image?.setBackgroundColor(ColorUtils.toArgb(basketSnippet.getBackgroundColor()))
        imageOverlay?.setVisibility(View.VISIBLE)

        // The four fixed baskets are matched by comparing their local id with the snippet id, and
        // each gets its own white icon. Any other id, such as a user-made list, gets the generic
        // list icon.
        if (BasketsRepository.BasketId.MY_MAP.getLocalId() == basketSnippet.getId()) {
            imageOverlay?.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_my_map_white_48dp)
        } else if (BasketsRepository.BasketId.DONE.getLocalId() == basketSnippet.getId()) {
            imageOverlay?.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_checkmark_white_48dp)
        } else if (BasketsRepository.BasketId.PLANNED.getLocalId() == basketSnippet.getId()) {
            imageOverlay?.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_eye_white_48dp)
        } else if (BasketsRepository.BasketId.DEFAULT.getLocalId() == basketSnippet.getId()) {
            imageOverlay?.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_bookmark_white_48dp)
        } else {
            imageOverlay?.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_list_48dp)
        }

        // The plural form follows the item count, so 1 and 3 items choose different quantity
        // strings.
        textEntries?.text = TextFormatter.plurals(
            context,
            com.zendelix.navigation.R.plurals.entry_quantity,
            basketSnippet.getItems().size
        ).build()

        imageCategory?.setVisibility(View.GONE)

        // Any missing link in the meta → timestamp → lastModifiedAt chain yields null, which hides
        // the row.
        val lastModifiedAt: String? = basketSnippet.getMeta()?.getTimestamp()?.getLastModifiedAt()
        if (lastModifiedAt != null) {
            textLastUpdated?.setVisibility(View.VISIBLE)
            textLastUpdated?.text =
                TextFormatter.string(context, com.zendelix.navigation.R.string.snippet_updated).argument(
                    dateFormatter.format(lastModifiedAt).format(131092)
                ).build()
        } else {
            textLastUpdated?.setVisibility(View.GONE)
        }

        // When the source id is not "1011", a non-blank source name wins: a source named "Club"
        // shows "Club", while a blank name such as "  " falls back to the author name. Source
        // "1011" always uses the author name. A null result hides the row.
        val author: String? = if (basketSnippet.getMeta()?.getSource()?.getId() != "1011") {
            basketSnippet.getMeta()?.getSource()?.getName()
                ?.takeIf { !it.isBlank() }
                ?: basketSnippet.getMeta()?.getAuthor()?.getName()
        } else {
            basketSnippet.getMeta()?.getAuthor()?.getName()
        }
        if (author != null) {
            textAuthor?.setVisibility(View.VISIBLE)
            textAuthor?.text =
                TextFormatter.string(context, com.zendelix.navigation.R.string.by_publisher).argument(author)
                    .build()
            // Sets 4 dp, converted to pixels for the screen density, as the gap between the text
            // and the verified badge drawn at its end.
            textAuthor?.setCompoundDrawablePadding(
                DensityUtils.dpToPx(
                    context,
                    4f
                )
            )
            textAuthor?.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_verified,
                0
            )
        } else {
            textAuthor?.setVisibility(View.GONE)
        }

        val repositoryManager = RepositoryManager.instance(context)
        // Fixed baskets and the user's own content never show the star counter.
        if (BasketsRepository.BasketId.asBasketId(basketSnippet.getId()) == null && !repositoryManager.utils()
                .isOwnedContent(basketSnippet)
        ) {
            textStarredCount?.setVisibility(View.VISIBLE)
            // A missing community info or count is shown as 0.
            var starredCount = basketSnippet.getCommunityInfo()?.getStarredCount() ?: 0
            textStarredCount?.text = formatCount(starredCount)
            textStarredCount?.contentDescription =
                TextFormatter.string(context, com.zendelix.navigation.R.string.count_follower)
                    .argument(formatCount(starredCount))
                    .build()
            // The local starred list decides the styling and the action. Starred gives a gray
            // background tint, a filled white star, white text and an unstar action. Not starred
            // gives a white tint, an outline star, gray text and a star action.
            if (repositoryManager.getStarredBaskets().isStarred(basketSnippet)) {
                // basket is starred locally
                textStarredCount?.background?.setColorFilter(
                    ContextCompat.getColor(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_3f),
                    PorterDuff.Mode.MULTIPLY
                )
                textStarredCount?.let {
                    TextViewCompat.setCompoundDrawableTintList(
                        it,
                        ColorStateList.valueOf(ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white))
                    )
                }
                textStarredCount?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        com.zendelix.navigation.R.color.oa_white
                    )
                )
                textStarredCount?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_starred_12dp,
                    0,
                    0,
                    0
                )
                // The lambda captures this snippet. Binding again replaces the click listener, so
                // a tap always reports the basket currently shown.
                textStarredCount?.setOnClickListener {
                    listener?.onSnippetAction(
                        basketSnippet,
                        SnippetAction.BASKET_UNSTAR
                    )
                }

                // The server count includes the user only if getStarredByLoggedInUser is true.
                // When the basket is starred locally but that flag is false or null, one is added:
                // a count of 5 shows 6.
                if (basketSnippet.getStarredByLoggedInUser() != true) {
                    textStarredCount?.text = formatCount(starredCount + 1)
                    textStarredCount?.contentDescription =
                        TextFormatter.string(context, com.zendelix.navigation.R.string.count_follower)
                            .argument(formatCount(starredCount + 1))
                            .build()
                }
            } else {
                // basket is not starred locally
                textStarredCount?.background?.setColorFilter(
                    ContextCompat.getColor(context, com.zendelix.navigation.R.color.oa_white),
                    PorterDuff.Mode.MULTIPLY
                )
                textStarredCount?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_starred_outline_12dp,
                    0,
                    0,
                    0
                )
                textStarredCount?.let {
                    TextViewCompat.setCompoundDrawableTintList(
                        it,
                        ColorStateList.valueOf(
                            ContextCompat.getColor(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_27)
                        )
                    )
                }
                textStarredCount?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_27
                    )
                )
                textStarredCount?.setOnClickListener {
                    listener?.onSnippetAction(
                        basketSnippet,
                        SnippetAction.BASKET_STAR
                    )
                }

                // The reverse case applies when the server says starred but the basket is not
                // starred locally: 5 shows as 4. A null flag counts as not starred, so the count
                // is left unchanged.
                if (basketSnippet.getStarredByLoggedInUser() == true) {
                    textStarredCount?.text = formatCount(starredCount - 1)
                    textStarredCount?.contentDescription =
                        TextFormatter.string(context, com.zendelix.navigation.R.string.count_follower)
                            .argument(formatCount(starredCount - 1))
                            .build()
                }
            }
        } else {
            // Hidden so that a reused holder does not keep a counter from a basket that had one.
            textStarredCount?.setVisibility(View.GONE)
        }

        // The teaser is bound last and does not depend on any of the branches above.
        bindTeaser(textTeaser, basketSnippet.getTeaserText())
    }

    /**
     * Baskets never show a community rating, whatever snippet is passed in.
     */
    public override fun hasCommunityRating(snippet: OoiSnippet): Boolean {
        return false
    }

    /**
     * Passes the listener to the superclass and also keeps a copy for the star-counter taps bound
     * in handle.
     */
    override fun setActionListener(listener: SnippetActionListener?) {
        super.setActionListener(listener)
        this.listener = listener
    }
}

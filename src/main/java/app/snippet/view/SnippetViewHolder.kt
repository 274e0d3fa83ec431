/*
 * Binds snippet data into a ConstraintLayout list cell whose child views are looked up once and
 * may each be absent, so every access is null-safe. render fills the category, teaser, partner
 * badge, open-state label and price for any snippet, then calls scheduleLayout. The handle
 * overloads add extra content for basket, image and guide snippets. Only the guide handler keeps
 * state between calls: iconTarget holds the pending Glide icon request, which is cleared before a
 * new one starts so an older request cannot later set its icon on the chip.
 */
package app.snippet.view

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.extensions.findCreditPrefixResId
import app.extensions.findOpenState
import app.extensions.findPriceInfo
import app.extensions.findTeaserText
import app.extensions.isClassifiedPoi
import app.snippet.ColorUtils
import app.snippet.TextViewHelper
import formatting.TextFormatter
import display.DensityUtils
import com.huawei.wearengine.R as WearEngineR
import com.zendelix.navigation.R as NavR
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.verbose.views.PropertyView
import com.zendelix.showcase.framework.views.ChipView
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * The default implementation of a snippet view, rendering and binding snippet attributes.
 */
class SnippetViewHolder @JvmOverloads constructor(
    contentView: ConstraintLayout,
    val withTitle: Boolean = true,
    val withCopyright: Boolean = false
) : BaseSnippetViewHolder(contentView) {

    val contentLayout: ConstraintLayout = contentView

    /**
     * Each lookup yields null when the inflated layout has no view with that id; the image id
     * comes from a different R class than the other views.
     */
    val image: ImageView? = contentView.findViewById(WearEngineR.id.image)
    val imageOverlay: ImageView? = contentView.findViewById(R.id.image_overlay)
    val categoryText: TextView? = contentView.findViewById(R.id.text_category)
    val separatorText: TextView? = contentView.findViewById(R.id.text_separator)
    val regionText: TextView? = contentView.findViewById(R.id.text_region)
    val teaserText: TextView? = contentView.findViewById(R.id.text_teaser)
    val chipView: ChipView? = contentView.findViewById(R.id.snippet_chip_view)
    val typeIndicator: ImageView? = contentView.findViewById(R.id.image_type_indicator)
    val partnerContainer: LinearLayout? = contentView.findViewById(R.id.top_partner_container)
    val closedLabel: PropertyView? = contentView.findViewById(R.id.text_closed_label)
    val priceTag: TextView? = contentView.findViewById(R.id.text_price_tag)

    /**
     * Target of the latest chip icon load, kept only so handle(GuideSnippet) can cancel it before
     * loading another.
     */
    private var iconTarget: SimpleTarget<Drawable>? = null

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // A basket shows a parsed background colour behind the image and a visible list icon in
        // the overlay.
        image?.setBackgroundColor(ColorUtils.parseColor(basketSnippet.backgroundColor))

        imageOverlay?.run {
            setImageResource(R.drawable.ic_list_48dp)
            setVisibility(VISIBLE)
        }
    }

    override fun render(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        snippet: OoiSnippet
    ) {
        super.bindSnippet(oax, glideRequests, formatter, snippet, false)
        bindCategory(categoryText, separatorText, regionText, snippet)

        // Defaults for every snippet: gray image background, no overlay and no type indicator; the
        // handle overloads turn these on for their own snippet kinds.
        image?.setBackgroundColor(ContextCompat.getColor(oax.context, R.color.oa_gray_background))
        imageOverlay?.setVisibility(GONE)
        typeIndicator?.setVisibility(GONE)

        snippet.findTeaserText()?.let {
            teaserText?.setVisibility(VISIBLE)
            teaserText?.text = it
        } ?: run {
            teaserText?.setVisibility(GONE)
        }

        // The partner container is shown only for classified POIs.
        partnerContainer?.setVisibility(if (snippet.isClassifiedPoi()) VISIBLE else GONE)

        // Each known open state sets its own label text and colour; any other result, including
        // null, hides the label.
        when (snippet.findOpenState()) {
            OpenState.CLOSED -> {
                closedLabel?.setLabel(
                    NavR.string.openedState_closed,
                    ContextCompat.getColor(context, R.color.oa_open_state_closed),
                    true
                )
                closedLabel?.setVisibility(VISIBLE)
            }
            OpenState.OPENED -> {
                closedLabel?.setLabel(
                    NavR.string.openedState_opened,
                    ContextCompat.getColor(context, R.color.oa_open_state_opened),
                    true
                )
                closedLabel?.setVisibility(VISIBLE)
            }
            OpenState.PARTLY_OPENED -> {
                closedLabel?.setLabel(
                    NavR.string.partly_open,
                    ContextCompat.getColor(context, R.color.oa_open_state_partly),
                    true
                )
                closedLabel?.setVisibility(VISIBLE)
            }
            else -> {
                closedLabel?.setVisibility(GONE)
            }
        }

        // Prices
        val priceInfo = snippet.findPriceInfo()
        // The text is assigned before the visibility check. A non-empty price hides the closed
        // label, so price wins over open state: a CLOSED snippet priced "12 €" shows only the
        // price tag.
        priceTag?.text = priceInfo?.priceText

        if (priceInfo == null || priceInfo.priceText.isNullOrEmpty()) {
            priceTag?.setVisibility(GONE)
        } else {
            priceTag?.setVisibility(VISIBLE)
            closedLabel?.setVisibility(GONE)
        }

        // Called last, after every visibility in the cell has been decided.
        scheduleLayout(snippet)
    }

    override fun handle(imageSnippet: ImageSnippet?) {
        imageOverlay?.run {
            // A play icon appears for a YouTube video or valid audio; otherwise the overlay is
            // left as render set it. This test needs a youtubeId, while the type indicator below
            // only checks that videoInfo exists.
            if (imageSnippet?.videoInfo?.youtubeId != null) {
                setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                setVisibility(VISIBLE)
            } else if (imageSnippet?.audioInfo?.isValid == true) {
                setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                setVisibility(VISIBLE)
            }
        }

        // Copyright line built from author, licence and source
        val credits = listOfNotNull(
            imageSnippet?.meta?.author?.name,
            imageSnippet?.meta?.license?.short,
            imageSnippet?.meta?.source?.name
        )
        if (credits.isNotEmpty() && withCopyright) {
            val result = TextUtils.join(" ", credits)
            val textBuilder = TextFormatter.from(
                context,
                if (imageSnippet != null) imageSnippet.findCreditPrefixResId() else NavR.string.photo_credit
            )
            TextViewHelper.setTextOrHide(categoryText, textBuilder.append(result).build())
        }

        categoryText?.setVisibility(if (!withCopyright && !withTitle) GONE else VISIBLE)
        titleView.setVisibility(if (withTitle) VISIBLE else GONE)

        typeIndicator?.let { indicator ->
            indicator.setVisibility(VISIBLE)
            val iconResId = when {
                // Audio is checked first, so a snippet with both audio and video gets the
                // headphones icon.
                imageSnippet?.audioInfo != null -> R.drawable.ic_headphones_white_16dp
                imageSnippet?.videoInfo != null -> R.drawable.ic_video_white_16dp
                else -> R.drawable.ic_image_white_16dp
            }
            indicator.setImageResource(iconResId)
            indicator.setBackgroundColor(
                ContextCompat.getColor(context, R.color.oa_transparent_dark_gray_background)
            )
            val params = indicator.layoutParams as ConstraintLayout.LayoutParams
            // Re-anchor the indicator to the content layout when an image is present
            if (image != null) {
                params.topToTop = contentLayout.id
                params.startToStart = contentLayout.id
                params.bottomToBottom = -1
                params.endToEnd = -1
            }
            indicator.layoutParams = params
        }

        val categoryParams = categoryText?.layoutParams as? ConstraintLayout.LayoutParams
        // With the region hidden, width 0 (match constraint) stretches the category up to the
        // image's end. Otherwise the end constraint is unset and width -2 (wrap content) sizes it
        // to its text.
        if (regionText?.visibility == GONE) {
            categoryParams?.endToEnd = WearEngineR.id.image
            categoryParams?.width = 0
        } else {
            categoryParams?.endToEnd = -1
            categoryParams?.width = -2
        }
    }

    override fun handle(guideSnippet: GuideSnippet) {
        super.handle(guideSnippet)

        // Clearing the previous target stops an earlier guide's icon from arriving after this
        // bind.
        iconTarget?.let { OAGlide.with(context).clear(it) }
        iconTarget = null

        // The chip is shown only when chipView exists and the guide category has an icon. It then
        // carries the title, so the plain title view is hidden; otherwise both views stay as they
        // were.
        chipView?.let { chip ->
            guideSnippet.guideCategory?.icon?.let { icon ->
                chip.setVisibility(VISIBLE)
                titleView.setVisibility(GONE)

                chip.setColor(ColorUtils.parseColor(icon.color))
                chip.setText(guideSnippet.title)
                iconTarget = OAGlide.with(context).load(icon.url).into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // The icon is sized 24 dp, e.g. 72 px at density 3.
                        chip.setIcon(resource, DensityUtils.dpToPx(context, 24f))
                    }
                })
            }
        }
    }
}

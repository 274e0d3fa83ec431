/*
 * Lists a challenge's sponsoring organizations and offers their logo views as shared elements for
 * a screen transition. bind accepts only challenges, clears the children and the collected view
 * pairs, then calls showSponsors. With exactly one sponsor it builds a header, a large logo, a
 * teaser, a divider, a clickable row and a second divider. With two or more it builds a header and
 * a grey horizontal strip of logos. createSponsorImage makes every logo and records it with its
 * transition name in viewPairs. All logo, row and teaser taps lead to openOrganization.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import display.DensityUtils
import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import ui.avalanche.DetailModule
import comments.SharedElementTransitions

class ChallengesSponsorsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), DetailModule, SharedElementTransitions.SharedElementProvider {
    private var listener: ResultCallback? = null
    var glideRequests: GlideRequests? = null
    /**
     * Set only by showSponsors when at least one sponsor exists; openOrganization does nothing
     * while it is null.
     */
    var challenge: Challenge? = null
    /**
     * Filled by createSponsorImage and cleared on each bind. It can hold several pairs with the
     * same transition name when sponsors share an image id.
     */
    val viewPairs: MutableList<Pair<View, String>> = ArrayList()

    /**
     * The extras are ignored. Keeps the first pair for each transition name, in insertion order,
     * and returns a new list. For example, (A,"x"),(B,"x"),(C,"y") becomes (A,"x"),(C,"y").
     */
    override fun getSharedElements(vararg extras: Any): MutableList<Pair<View, String>> {
        val addedTransitions = HashSet<String>()
        val uniquePairs: MutableList<Pair<View, String>> = ArrayList()
        for (viewPair in viewPairs) {
            // HashSet.add returns false for a name already seen, which drops the later pair.
            if (addedTransitions.add(viewPair.second)) {
                uniquePairs.add(viewPair)
            }
        }
        return uniquePairs
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, detailed: OoiDetailed) {
        if (detailed.type != OoiType.CHALLENGE || detailed !is Challenge) return
        this.glideRequests = glideRequests
        // Both are cleared together so the shared elements never point at views removed by an
        // earlier bind.
        removeAllViews()
        viewPairs.clear()
        showSponsors(detailed)
    }

    override fun setResultCallback(listener: ResultCallback?) {
        this.listener = listener
    }

    /**
     * addBackground paints the light grey backdrop and addPadding adds 20dp above and below.
     * Callers must first check that primaryImage and its id are non-null, because both are read
     * here unconditionally.
     */
    private fun createSponsorImage(organization: OrganizationSnippet, addBackground: Boolean, addPadding: Boolean): ImageView {
        val imageView = ImageView(context)
        if (addBackground) {
            imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.oa_gray_f3))
        }
        if (addPadding) {
            val verticalImagePadding = DensityUtils.dpToPx(imageView.context, 20f)
            imageView.setPadding(0, verticalImagePadding, 0, DensityUtils.dpToPx(imageView.context, 20f))
        }

        // Transition
        ViewCompat.setTransitionName(imageView, SharedElementTransitions.createTransitionName(null, organization.primaryImage.id))

        // Request
        if (glideRequests != null) {
            // The image is loaded only when glideRequests is set; bind sets it before calling
            // showSponsors. The request asks for a small square with alpha, at low priority and
            // decoded preferring ARGB_8888 so transparency is kept.
            val imageRequest = glideRequests!!.load(
                OAImage.builder(organization.primaryImage.id).alpha(true).smallSquare().build()
            )
            imageRequest?.priority(Priority.LOW)?.format(DecodeFormat.PREFER_ARGB_8888)?.transition(DrawableTransitionOptions.withCrossFade())?.into(imageView)
        }
        imageView.setOnClickListener { v: View -> onImageClicked(v) }
        // The name is read back from the view, so the pair matches what the transition framework
        // sees.
        val viewPair: Pair<View, String> = Pair(imageView, ViewCompat.getTransitionName(imageView))
        // Pair equality compares both the view and the name. A newly created ImageView never
        // matches an earlier entry, so duplicate names are only filtered in getSharedElements.
        if (!viewPairs.contains(viewPair)) {
            viewPairs.add(viewPair)
        }
        return imageView
    }

    /**
     * Builds a 60dp-high tappable row with an optional logo and the organization title. Its ripple
     * comes from the theme's selectableItemBackground.
     */
    private fun addSponsorRow(organization: OrganizationSnippet, horizontalPadding: Int, verticalPadding: Int) {

        // Layout
        val layout = LinearLayout(context)
        layout.orientation = HORIZONTAL
        val outValue = TypedValue()
        // With resolveRefs set to true, outValue.resourceId holds the drawable resource that
        // setBackgroundResource needs.
        layout.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        layout.setBackgroundResource(outValue.resourceId)
        layout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        // Image
        val imageSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
        // Rows of sponsors without an image id show only the title.
        if (organization.primaryImage != null && organization.primaryImage.id != null) {
            val imageView = createSponsorImage(organization, false, false)
            val layoutParams = LinearLayout.LayoutParams(imageSize, imageSize)
            layoutParams.gravity = Gravity.CENTER_VERTICAL
            layout.addView(imageView, layoutParams)
        }

        // Title
        val title = TextView(context)
        title.text = organization.title
        title.textSize = 16f
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        layoutParams.marginStart = DensityUtils.dpToPx(title.context, 4f)
        layout.addView(title, layoutParams)

        // Add
        val preferredHeight = DensityUtils.dpToPx(context, 60f)
        addView(layout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, preferredHeight))
        layout.setOnClickListener { v: View -> onRowClicked(v) }
    }

    /**
     * Shows at most two lines of teaser, ending in an ellipsis. The grey background and zero top
     * padding continue the grey logo above in the single-sponsor layout.
     */
    private fun addTeaserText(organization: OrganizationSnippet, horizontalPadding: Int, verticalPadding: Int) {
        val teaser = TextView(context)
        teaser.text = organization.teaserText
        teaser.textSize = 16f
        teaser.maxLines = 2
        teaser.ellipsize = TextUtils.TruncateAt.END
        teaser.setBackgroundColor(ContextCompat.getColor(teaser.context, R.color.oa_gray_f3))
        teaser.setPadding(horizontalPadding, 0, horizontalPadding, DensityUtils.dpToPx(teaser.context, 20f))
        teaser.setOnClickListener { v: View -> onTeaserClicked(v) }
        addView(teaser, LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Adds a small grey caption above the sponsor content.
     */
    private fun addHeaderText(text: String, horizontalPadding: Int, verticalPadding: Int) {
        val title = TextView(context)
        title.text = text
        title.textSize = 14f
        title.setTextColor(ContextCompat.getColor(title.context, R.color.oa_gray_6f))
        title.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        addView(title, LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Logo, row and teaser taps all do the same thing.
     */
    private fun onImageClicked(v: View) {
        openOrganization()
    }

    private fun onRowClicked(v: View) {
        openOrganization()
    }

    private fun onTeaserClicked(v: View) {
        openOrganization()
    }

    fun openOrganization() {
        // The local copy allows a smart cast, which Kotlin does not permit on a mutable property.
        val challenge = challenge
        if (listener == null || challenge == null) return
        val action: OoiAction = OoiAction.OPEN_ORGANIZATION
        if (action.isAvailable(context, challenge)) {
            listener?.onResult(action)
        }
    }

    fun showSponsors(challenge: Challenge) {
        // With no sponsors nothing is added, and the visibility and the challenge field stay as
        // they were.
        if (challenge.getSponsoredBy() == null || challenge.getSponsoredBy().isEmpty()) return
        this.challenge = challenge
        val horizontalPadding = DensityUtils.dpToPx(context, 16f)
        val verticalPadding = DensityUtils.dpToPx(context, 6f)
        orientation = VERTICAL
        visibility = View.VISIBLE
        // Any other size reaching the else branch is two or more, because empty lists returned
        // above.
        if (challenge.getSponsoredBy() != null && challenge.getSponsoredBy().size == 1) {
            // Single sponsor
            val sponsor = challenge.getSponsoredBy()[0]

            // Header
            addHeaderText(
                resources.getString(com.zendelix.navigation.R.string.sponser_coopWithOurPartner),
                horizontalPadding, verticalPadding
            )

            // Images
            if (sponsor.primaryImage != null && sponsor.primaryImage.id != null) {
                // Single-sponsor logos are full width and get the grey backdrop and padding.
                val imageView = createSponsorImage(sponsor, true, true)
                addView(imageView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }

            // Explanation
            if (sponsor.teaserText != null) {
                addTeaserText(sponsor, horizontalPadding, verticalPadding)
            }

            // Ruler
            addView(DividerView(context, false, false), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            // Row
            addSponsorRow(sponsor, horizontalPadding, verticalPadding)

            // Ruler
            addView(DividerView(context, false, false), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        } else {
            // Multiple sponsors

            // Explanation
            addHeaderText(
                resources.getString(com.zendelix.navigation.R.string.challenges_sponsoredby_multiple),
                horizontalPadding, verticalPadding
            )

            // Images
            val sponsorLayout = LinearLayout(context)
            sponsorLayout.orientation = LinearLayout.HORIZONTAL
            sponsorLayout.setBackgroundColor(ContextCompat.getColor(sponsorLayout.context, R.color.oa_gray_f3))
            // The strip uses the 16dp value as its top and bottom padding.
            sponsorLayout.setPadding(0, horizontalPadding, 0, horizontalPadding)
            // Sponsors without an image id are left out of the strip, so they do not appear in the
            // multi-sponsor layout at all.
            for (sponsor in challenge.getSponsoredBy()) {
                if (sponsor.primaryImage != null && sponsor.primaryImage.id != null) {
                    val imageView = createSponsorImage(sponsor, true, true)
                    sponsorLayout.addView(imageView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                }
            }
            addView(sponsorLayout, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }
}

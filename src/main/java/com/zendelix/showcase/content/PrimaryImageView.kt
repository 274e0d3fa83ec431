/*
 * Shows an object's main image inside the inflated view_primary_image layout, together with an
 * optional overlay icon, an image-count badge and a photo credit line. Glide loads either a photo
 * by image id or, when there is no image id, a static map of the object. bindImages fills the
 * count, overlay, image and credits in one pass, while showPrimaryImage only loads the image. The
 * imageLoaded flag lets an earlier load spare the next bindImages a second request. The view stays
 * INVISIBLE until one of these calls makes it visible.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.signature.ObjectKey
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import app.extensions.findCreditPrefixResId
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import comments.SharedElementTransitions
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.setFullScreenHeight
import app.snippet.TextViewHelper
import java.util.ArrayList
import java.util.Locale

open class PrimaryImageView : ConstraintLayout, SharedElementTransitions.SharedElementProvider {
    lateinit var image: ImageView
    private lateinit var iconOverlay: ImageView
    private lateinit var textImageCount: TextView
    lateinit var textAuthor: TextView

    /**
     * Set by loadImage, then checked and cleared by bindImages, so only one bindImages call skips
     * its load.
     */
    private var imageLoaded = false
    /**
     * Defaults to true in init. setShowCopyright changes it and also toggles the credit text.
     */
    var showCopyright = false
        private set
    private var showImageCount = false
    /**
     * Zero means unset, and errorResId and resolvedPlaceHolderResId then fall back to defaults.
     * The same holds for placeHolderResId.
     */
    private var errorImageResId = 0
    private var placeHolderResId = 0

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Only views that have a transition name are returned, so the list holds zero, one or two
     * pairs, with the image first.
     */
    override fun getSharedElements(vararg extras: Any): List<Pair<View?, String?>> {
        val sharedElements = ArrayList<Pair<View?, String?>>()
        ViewCompat.getTransitionName(image)?.let { sharedElements.add(Pair(image, it)) }
        ViewCompat.getTransitionName(textImageCount)?.let { sharedElements.add(Pair(textImageCount, it)) }
        return sharedElements
    }

    /**
     * Collects the author, licence and source names of the given image
     *
     * @return list with several lines of information about the image
     */
    fun getCreditLines(image: Image): List<String> {
        // Missing parts are skipped. An image with author A, no licence and source S yields [A,
        // S], and an image with no meta yields an empty list.
        val lines = ArrayList<String>()
        image.meta?.author?.name?.let { lines.add(it) }
        image.meta?.license?.short?.let { lines.add(it) }
        image.meta?.source?.name?.let { lines.add(it) }
        return lines
    }

    /**
     * With neither id set, a failed load shows the default image-snippet drawable.
     */
    val errorResId: Int
        get() = if (errorImageResId != 0) errorImageResId else resolvedPlaceHolderResId

    /**
     * Both constructors run this. The lateinit view fields are assigned here, so every other
     * method relies on it having finished.
     */
    fun init(context: Context, attrs: AttributeSet?) {
        View.inflate(context, R.layout.view_primary_image, this)

        showImageCount = true
        showCopyright = true

        image = findViewById(R.id.primary_image_image)
        iconOverlay = findViewById(R.id.primary_image_icon_overlay)
        image.setFullScreenHeight()

        textImageCount = findViewById(R.id.primary_image_text_image_count)
        textImageCount.setVisibility(GONE)

        textAuthor = findViewById(R.id.primary_image_text_author)

        // INVISIBLE keeps the view's space in the layout until a bind shows it.
        if (!isInEditMode) {
            visibility = INVISIBLE
        }

        // The theme's selectableItemBackground becomes the image's foreground, drawing touch
        // feedback over the picture.
        val outValue = TypedValue()
        getContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        @DrawableRes val resId = outValue.resourceId
        image.foreground = ContextCompat.getDrawable(getContext(), resId)
    }

    /**
     * A null GlideRequests returns before imageLoaded is set, so a later bindImages still tries to
     * load.
     */
    fun loadImage(glideRequests: GlideRequests?, ooiId: String?, lastModified: String?, imageId: String?) {
        if (glideRequests == null) {
            return
        }

        imageLoaded = true
        // With an image id, the full-size photo loads with its icon-size version as a thumbnail.
        // Without one, the object's static map loads at max size with no thumbnail.
        var request = glideRequests.load(
            if (imageId != null) OAImage.builder(imageId).max().build() else StaticMapImage.builder(ooiId).max().build()
        )
            .thumbnail(
                if (imageId != null)
                    glideRequests.load(OAImage.builder(imageId).icon().build())
                else
                    null
            )
            .priority(Priority.LOW)
            .transition(DrawableTransitionOptions.withCrossFade())
        // Only the static map is keyed on the change time, so its cached copy is replaced once the
        // object changes.
        if (lastModified != null && imageId == null) {
            request = request.signature(ObjectKey(lastModified))
        }
        request
            .placeholder(resolvedPlaceHolderResId)
            .error(errorResId)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(image)
    }

    /**
     * @param changedByClientAt Use the time the entity actually was changed
     */
    fun bindImagesWithoutLogo(
        glideRequests: GlideRequests?,
        ooiId: String?,
        changedByClientAt: String?,
        primaryImageId: String?,
        images: List<Image>?,
    ) {
        // Passing 0 for the overlay leaves the overlay icon as it was.
        bindImages(glideRequests, ooiId, changedByClientAt, primaryImageId, null, images, 0)
    }

    /**
     * @param changedByClientAt Use the time the entity actually was changed
     */
    open fun bindImages(
        glideRequests: GlideRequests?,
        ooiId: String?,
        changedByClientAt: String?,
        primaryImageId: String?,
        logoImageId: String?,
        images: List<Image>?,
        @DrawableRes overlayIconResId: Int,
    ) {
        // Main image
        visibility = VISIBLE
        // The badge shows only for more than one image while counting is enabled. For 3 images it
        // reads "3".
        if (images != null && images.isNotEmpty() && images.size > 1 && showImageCount) {
            textImageCount.setVisibility(VISIBLE)
            textImageCount.text = String.format(Locale.getDefault(), "%d", images.size)
        } else {
            textImageCount.setVisibility(GONE)
        }

        // A zero id leaves the overlay's drawable and visibility unchanged.
        if (overlayIconResId != 0) {
            iconOverlay.setImageDrawable(ResourcesCompat.getDrawable(resources, overlayIconResId, null))
            iconOverlay.visibility = VISIBLE
        }

        // Skips loading when an earlier load set the flag. Clearing the flag afterwards makes the
        // next bindImages load again.
        if (!imageLoaded) {
            loadImage(glideRequests, ooiId, changedByClientAt, primaryImageId)
        }
        imageLoaded = false

        // Credits
        val authorLines: MutableList<String?> = ArrayList<String?>()
        var creditArrayId = 0
        // Credits come from the image whose id equals primaryImageId and that also has the
        // IS_PRIMARY relation. With no match, image stays null and the photo_credit prefix is
        // used.
        val image: Image? =
            if (primaryImageId != null && images != null && images.isNotEmpty()) images.firstOrNull { image ->
                image.id == primaryImageId && image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)
            } else null
        image?.let { authorLines.addAll(getCreditLines(it)) }
        creditArrayId = image?.findCreditPrefixResId() ?: com.zendelix.navigation.R.string.photo_credit

        if (showCopyright) {
            if (images != null && images.isNotEmpty()) {
                // With no primary credits, the first image is credited instead, but the prefix
                // chosen above is kept.
                if (authorLines.size == 0) {
                    authorLines.addAll(getCreditLines(images[0]))
                }
                // For example, [A, CC BY, S] joins to "A, CC BY, S", which is then passed as text
                // into the prefix resource.
                val creditsText = TextUtils.join(
                    ", ",
                    authorLines
                )
                if (authorLines.size != 0) {
                    val prefixText = TextFormatter.fromResource(context, creditArrayId).text(creditsText).build()
                    // The line is shown only if the helper reports that it set the HTML text.
                    if (TextViewHelper.setHtmlText(textAuthor, prefixText)) {
                        textAuthor.visibility = VISIBLE
                    } else {
                        textAuthor.visibility = INVISIBLE
                    }
                } else {
                    textAuthor.visibility = INVISIBLE
                }
            } else {
                textAuthor.visibility = INVISIBLE
            }
        } else {
            textAuthor.visibility = GONE
        }
    }

    /**
     * Leaves the count, overlay and credits untouched. Because the load sets imageLoaded, the next
     * bindImages does not load the image again.
     */
    open fun showPrimaryImage(glideRequests: GlideRequests, ooiId: String?, lastModified: String?, primaryImageId: String?) {
        // Main image
        if (primaryImageId != null) {
            visibility = VISIBLE
            loadImage(glideRequests, ooiId, lastModified, primaryImageId)
        }
    }

    /**
     * Applies the visibility at once. The next bindImages may still switch the line to INVISIBLE
     * when there are no credits.
     */
    fun setShowCopyright(showCopyright: Boolean) {
        if (showCopyright) {
            textAuthor.setVisibility(VISIBLE)
        } else {
            textAuthor.setVisibility(GONE)
        }
        this.showCopyright = showCopyright
    }

    /**
     * The badge turns visible immediately, before any count text is set. bindImages later shows it
     * only for more than one image.
     */
    fun setShowImageCount(showImageCount: Boolean) {
        if (showImageCount) {
            textImageCount.setVisibility(VISIBLE)
        } else {
            textImageCount.setVisibility(GONE)
        }
        this.showImageCount = showImageCount
    }

    /**
     * The resource id that is used by Glide as error placeholder
     */
    fun setErrorImageResId(@DrawableRes errorImageResId: Int) {
        // Passing 0 restores the fallback to the placeholder.
        this.errorImageResId = errorImageResId
    }

    /**
     * Zero maps to the default image-snippet drawable.
     */
    val resolvedPlaceHolderResId: Int
        /**
         * The resource id that is used by Glide as standard placeholder
         */
        get() = if (placeHolderResId == 0) R.drawable.ic_image_snippet_fg_48dp else placeHolderResId

    /**
     * The resource id that is used by Glide as standard placeholder
     */
    fun setPlaceHolderResId(@DrawableRes placeHolderResId: Int) {
        this.placeHolderResId = placeHolderResId
    }
}

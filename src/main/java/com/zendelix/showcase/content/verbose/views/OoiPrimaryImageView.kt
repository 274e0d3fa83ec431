/*
 * Shows the main picture area at the top of an object's detail screen and its short snippet form.
 * The OAX bind stores the Glide requests and passes this view as the action to detailed.apply, and
 * the handle overloads below are the entry points that call can reach. Most of them go through
 * bindDetailed, which picks an image id and hands the gallery to the inherited bindImages. Webcams
 * also stack a WebView with the live embed over the image. Organizations and single images use
 * their own binding rules. Gallery clicks report OPEN_GALLERY to the callback stored by
 * setResultCallback.
 */
package com.zendelix.showcase.content.verbose.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import app.extensions.ViewGroupUtils
import app.extensions.findLogoImage
import app.gallery.ImageHelper

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.ViewPagerPrimaryImageView

import de.alpstein.alpregio.HistorischesWeserbergland.R

import formatting.TextFormatter

import detail.SnippetDataBindable
import ui.avalanche.DetailModule

/**
 * Acts as a visitor over every detailed object type: each handle overload decides whether the type
 * shows images, which image comes first, and whether a gallery click is offered.
 */
@Suppress("CanBeParameter")
class OoiPrimaryImageView : ViewPagerPrimaryImageView, DetailModule, SnippetDataBindable, OoiDetailedAction {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Read only when a click happens, not when the click lambda is built, so the callback can be
     * set after binding. While it is null, clicks do nothing.
     */
    private var listener: ResultCallback? = null
    private var ooiId: String? = null
    private var changedByClientAt: String? = null

    /**
     * glideRequests has to be assigned before apply runs, because the handlers pass this field
     * straight to bindImages.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, detailed: OoiDetailed) {
        this.glideRequests = glideRequests

        detailed.apply(this)
    }

    override fun setResultCallback(listener: ResultCallback) {
        this.listener = listener
    }

    override fun handle(teamActivity: TeamActivity) {
    }

    /**
     * overlayIconRes defaults to 0, which is what callers pass when no badge is wanted. Only the
     * tour handler passes something else.
     */
    fun bindDetailed(detailed: OoiDetailed, overlayIconRes: Int = 0) {
        // Falls back to the first gallery image. For example, with no primary image and images [a,
        // b], the id is a. With a primary image p, it is p, whatever the list holds.
        val primaryImageId: String? = detailed.primaryImage?.id
            ?: detailed.images.firstOrNull()?.id
        val changedByClientAt: String? = detailed.meta?.timestamp?.changedByClientAt
        // An object with neither a primary image nor any images hides the whole view and returns
        // early, so no images are loaded and no gallery click is set.
        if (detailed.primaryImage == null && detailed.images.isEmpty()) {
            visibility = View.GONE
            return
        }
        bindImages(
            glideRequests,
            detailed.id,
            changedByClientAt,
            primaryImageId,
            detailed.findLogoImage()?.id,
            detailed.images,
            overlayIconRes
        )

        // The click is attached only when the gallery action is available for this object.
        // Otherwise any earlier itemClickListener stays as it was.
        if (OoiAction.OPEN_GALLERY.isAvailable(context, detailed)) {
            itemClickListener = { listener?.onResult(OoiAction.OPEN_GALLERY) }
        }
    }

    /**
     * Snippet path: binds one image from a bare id and type, without a detailed object. It keeps
     * the id and timestamp in this view's fields.
     */
    override fun bind(
        glideRequests: GlideRequests,
        ooiId: String,
        changedByClientAt: String?,
        type: OoiType,
        imageId: String?,
        point: ApiLocation?
    ) {
        this.ooiId = ooiId
        this.changedByClientAt = changedByClientAt
        // Users and organizations don't show an image here
        if (type != OoiType.USER && type != OoiType.ORGANIZATION) {
            showPrimaryImage(glideRequests, ooiId, changedByClientAt, imageId)
        }
    }

    override fun handle(user: User) {
    }

    /**
     * Premium-labelled tours get the premium badge drawn over their images. All other tours pass
     * 0.
     */
    override fun handle(tour: Tour) {
        bindDetailed(
            tour,
            if (tour.hasLabel(Label.PREMIUM))
                R.drawable.ic_premium_badge_white_trans_200
            else 0
        )
    }

    override fun handle(track: Track) {
        bindDetailed(track)
    }

    override fun handle(poi: Poi) {
        bindDetailed(poi)
    }

    /**
     * The regular image binding runs first. The WebView is then added on top, in the same view,
     * for webcams that have an embed URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun handle(webcam: Webcam) {
        bindDetailed(webcam)

        val embedUrl = webcam.embedUrl ?: return
        // The WebView is tagged with its URL. If the same webcam is handled again, this lookup
        // finds the existing one and returns before a second is added.
        if (findViewWithTag<View>(embedUrl) != null) {
            // Don't show the webview twice
            return
        }

        val webView = WebView(context).also {
            it.tag = embedUrl
            it.settings.javaScriptEnabled = true
            // Starts invisible so the bound image shows through while the page loads.
            // UrlLoadingClient sets alpha to 1 when loading finishes.
            it.alpha = 0f
            it.webViewClient = UrlLoadingClient(it)
            it.webChromeClient = FullscreenChromeClient(it)
        }

        addView(
            webView,
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ImageHelper.getDefaultImageSize(context)[1]
            )
        )

        webView.loadUrl(embedUrl)
    }

    override fun handle(gastronomy: Gastronomy) {
        bindDetailed(gastronomy)
    }

    override fun handle(region: Region) {
        bindDetailed(region)
    }

    override fun handle(avalancheReport: AvalancheReport) {
        bindDetailed(avalancheReport)
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // Accessibility reports never show this view, even when they have images.
        visibility = View.GONE
    }

    override fun handle(comment: Comment) {
        bindDetailed(comment)
    }

    override fun handle(condition: Condition) {
        bindDetailed(condition)
    }

    override fun handle(event: Event) {
        bindDetailed(event)
    }

    override fun handle(lodging: Lodging) {
        bindDetailed(lodging)
    }

    override fun handle(offer: Offer) {
        bindDetailed(offer)
    }

    override fun handle(story: Story) {
        bindDetailed(story)
    }

    override fun handle(skiResort: SkiResort) {
        bindDetailed(skiResort)
    }

    override fun handle(literature: Literature) {
        bindDetailed(literature)
    }

    override fun handle(basket: Basket) {
        bindDetailed(basket)
    }

    override fun handle(hut: Hut) {
        bindDetailed(hut)
    }

    override fun handle(guide: Guide) {
        bindDetailed(guide)
    }

    override fun handle(customPage: CustomPage) {
        bindDetailed(customPage)
    }

    override fun handle(landingPage: LandingPage) {
        bindDetailed(landingPage)
    }

    override fun handle(knowledgePage: KnowledgePage) {
        bindDetailed(knowledgePage)
    }

    /**
     * Organizations bind without an object id, timestamp or logo. They use the first image as
     * primary and show the profile background when an image fails to load. If images is null, the
     * primary id is null too.
     */
    override fun handle(organization: Organization) {
        val primaryImageId = organization.images?.firstOrNull()?.id

        setErrorImageResId(R.drawable.user_profile_background_default)
        bindImages(
            glideRequests,
            null,
            null,
            primaryImageId,
            null,
            organization.images,
            0
        )
        if (OoiAction.OPEN_GALLERY.isAvailable(context, organization)) {
            // Unlike the other handlers, this sets a click listener on the whole view rather than
            // the item click listener.
            setOnClickListener { listener?.onResult(OoiAction.OPEN_GALLERY) }
        }
    }

    override fun handle(facility: Facility) {
        bindDetailed(facility)
    }

    override fun handle(task: Task) {
        bindDetailed(task)
    }

    /**
     * An image object is its own primary image, so its id is passed both as the object id and as
     * the image to show first.
     */
    override fun handle(image: Image) {
        val changedByClientAt: String? = image.meta?.timestamp?.changedByClientAt
        bindImages(
            glideRequests,
            image.id,
            changedByClientAt,
            image.id,
            image.findLogoImage()?.id,
            image.images,
            0
        )

        if (OoiAction.OPEN_GALLERY.isAvailable(context, image)) {
            itemClickListener = { listener?.onResult(OoiAction.OPEN_GALLERY) }
        }
    }

    override fun handle(document: Document) {
        bindDetailed(document)
    }

    override fun handle(challenge: Challenge) {
        bindDetailed(challenge)
    }

    override fun handle(socialGroup: SocialGroup) {
        bindDetailed(socialGroup)
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        bindDetailed(crossCountrySkiRun)
    }

    override fun handle(mountainLift: MountainLift) {
        bindDetailed(mountainLift)
    }

    override fun handle(skiRun: SkiRun) {
        bindDetailed(skiRun)
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        bindDetailed(sledgingTrack)
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        bindDetailed(snowShoeingTrack)
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        bindDetailed(winterHikingTrack)
    }

    /**
     * Keeps the embed player's own navigation inside the WebView and hands other links to another
     * app when one can open them.
     */
    private class UrlLoadingClient(private val webView: WebView) : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            // Reveals the WebView that was added with alpha 0 once the page has loaded.
            webView.alpha = 1f
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return openExternally(request?.url)
        }

        @Suppress("OverridingDeprecatedMember")
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Older API path: the string is parsed into a Uri so both overrides share
            // openExternally.
            return openExternally(if (url != null) Uri.parse(url) else null)
        }

        /**
         * Returning false lets the WebView load the URL itself, and true means the URL was handed
         * to another app. A null URI, an embed player URL, or a URI no app resolves all give false
         * and stay in place. Any other URI starts an activity and gives true.
         */
        fun openExternally(uri: Uri?): Boolean {
            if (uri == null) {
                return false
            }
            val uriStr = uri.toString()
            if (Regex("https://webcams.windy.com/webcams/public/embed/player/[0-9]*/.*").matches(uriStr)) {
                // Filter out windy's embed player URL, all other links we handover to any other app
                return false
            }
            // The factory returns null when nothing can handle the URI. In that case the link is
            // loaded inside the WebView instead.
            val intent = IntentFactory.createResolvableViewIntent(webView.context, uri)
            return if (intent == null) {
                false
            } else {
                ContextCompat.startActivity(webView.context, intent, null)
                true
            }
        }

    }

    /**
     * Shows the WebView's full-screen content (for example, video) by adding it over the whole
     * activity window, and puts things back when it ends.
     */
    private class FullscreenChromeClient(private val webView: WebView) : WebChromeClient() {

        private var customView: View? = null
        private var customViewCallback: CustomViewCallback? = null

        /**
         * Holds the window's system UI flags from just before full screen began, so hiding can
         * restore them exactly.
         */
        private var savedSystemUiVisibility = 0

        /**
         * Undoes onShowCustomView in reverse order: it removes the added view, then restores the
         * saved system UI flags.
         */
        override fun onHideCustomView() {
            (ViewGroupUtils.findActivity(webView)?.window?.decorView as FrameLayout).removeView(customView)
            customView = null

            (ViewGroupUtils.findActivity(webView)?.window?.decorView as FrameLayout).systemUiVisibility = savedSystemUiVisibility

            // The WebView is told the custom view is gone only after the window is restored. The
            // callback is then dropped so it is not called twice.
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // If a custom view is already shown, a new request hides the current one and returns
            // without showing the new view.
            if (customView != null) {
                onHideCustomView()
                return
            }
            customView = view

            // The flags are saved before the view is added, so onHideCustomView can restore the
            // state from before full screen.
            savedSystemUiVisibility = (ViewGroupUtils.findActivity(webView)?.window?.decorView as FrameLayout).systemUiVisibility
            customViewCallback = callback

            (ViewGroupUtils.findActivity(webView)?.window?.decorView as FrameLayout).addView(customView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

    }

}

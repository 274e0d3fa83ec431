/*
 * Renders one profile banner: it inflates a fixed layout into itself, and bind fills the title,
 * HTML body, optional icon, optional button and background from a ProfileBanner. The banner's
 * textColorLight flag picks the text color and an opposite shadow color. The same text color tints
 * the icon-font image, whose URL comes from OAX and is loaded with Glide. When the banner has a
 * button, one click listener covers both the whole view and the button, and it forwards the button
 * URL to the listener set by setButtonClickListener.
 */
package app.banner

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import colors.ColorResolver
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.sdk.objects.platformdata.IconFontIcon
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import display.ScreenDensity
import app.snippet.ColorUtils

/**
 * A view for profile banners.
 */
public class ProfileBannerView : LinearLayout {
    private lateinit var iconView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var contentTextView: TextView
    private lateinit var button: StandardButton
    /**
     * Stays null until setButtonClickListener is called, and a click with no listener does
     * nothing.
     */
    private var buttonListener: ButtonUrlListener? = null

    public constructor(context: Context) : super(context) {
        // The lateinit view fields read by bind are assigned only here, so every constructor has
        // to run this.
        initViews(context)
    }

    private fun initViews(context: Context) {
        // With this as root the layout is attached into this LinearLayout and the call returns
        // this, so the lookups below search its new children.
        val rootView =
            View.inflate(context, R.layout.view_my_page_profile_banner, this)
        iconView = rootView.findViewById(R.id.incentive_banner_icon)
        titleTextView = rootView.findViewById(R.id.incentive_banner_title)
        contentTextView = rootView.findViewById(R.id.incentive_banner_text)
        button = rootView.findViewById(R.id.incentive_banner_button)
        //Apply padding
        val padding: Int = DensityUtils.dpToPx(context, 16f)
        // 16 dp on every side, converted for the screen density, for example 32 px at a density
        // factor of 2.
        setPadding(padding, padding, padding, padding)
        orientation = VERTICAL

        // Disable forced dark mode for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The colors set in bind come from the banner data, and this keeps forced dark mode
            // from altering them.
            isForceDarkAllowed = false
        }
    }

    /**
     * Binds the properties of the given [profileBanner] to the view.
     */
    public fun bind(
        glideRequests: GlideRequests, profileBanner: ProfileBanner
    ) {
        // A true textColorLight selects oa_gray_e7 and a false one selects oa_gray_27. The shadow
        // below takes the opposite choice, black behind light text and white behind dark text.
        val textColor: Int =
            ColorResolver.getColor(
                context!!,
                if (profileBanner.textColorLight) R.color.oa_gray_e7 else R.color.oa_gray_27
            )
        val shadowColor: Int = ColorResolver.getColor(
            context!!,
            if (profileBanner.textColorLight) R.color.black else R.color.white
        )
        titleTextView.text = profileBanner.title
        // A radius of 1 with zero offset draws a thin halo evenly around each glyph.
        titleTextView.setShadowLayer(
            1f, 0f, 0f,
            shadowColor
        )
        // The banner text is parsed as HTML, so markup in it renders as styled text instead of
        // literal tags.
        contentTextView.text = Html.fromHtml(profileBanner.text)
        contentTextView.setShadowLayer(
            1f, 0f, 0f,
            shadowColor
        )
        titleTextView.setTextColor(textColor)
        contentTextView.setTextColor(textColor)
        val icon: IconFontIcon? = profileBanner.icon
        if (icon != null) {
            iconView.visibility = VISIBLE
            // The SDK builds the icon URL from the icon name, the text color and the screen
            // density string, so the image matches the text color.
            val iconFontIconUrl =
                OAX(context!!)
                    .platformData()
                    .iconFontIconUrl(
                        IconFontIconQuery.builder()
                            .name(icon.name)
                            .color(textColor)
                            .densityString((ScreenDensity.from(resources!!).densityString()))
                            .build()
                    )
            glideRequests.load(iconFontIconUrl)
                .into(iconView)
        } else {
            // GONE also drops the icon's space from the layout.
            iconView.visibility = GONE
        }
        val buttonUrl: String? = profileBanner.buttonUrl
        val buttonText: String? = profileBanner.buttonText
        // The button shows only if the URL is non-null and non-empty and the text is non-null and
        // not blank, so text of " " hides it. Clearing the view's listener and clickability undoes
        // an earlier bind that had a button.
        if (buttonUrl.isNullOrEmpty() || buttonText == null || buttonText.isBlank()) {
            button.visibility = GONE
            this.setOnClickListener(null)
            isClickable = false
        } else {
            button.visibility = VISIBLE
            button.text = profileBanner.buttonText
            // The same listener goes on the banner and its button, so a tap on either reports the
            // URL.
            val clickListener = View.OnClickListener(
                fun(
                    it: View,
                ) = onBannerButtonClicked(profileBanner, this, it)
            )
            this.setOnClickListener(clickListener)
            button.setOnClickListener(clickListener)
        }

        // If parsing yields null, the method returns and the background keeps whatever color it
        // had before.
        val backgroundColor = ColorUtils.parseColor(profileBanner.bgColor)
        backgroundColor?.let { setBackgroundColor(it)}?: return
    }

    public fun setButtonClickListener(listener: ButtonUrlListener) {
        buttonListener = listener
    }

    private fun onBannerButtonClicked(profileBanner: ProfileBanner, bannerView: ProfileBannerView, view: View) {
        // The URL is read at click time from the banner captured at bind time, and a null URL does
        // nothing.
        profileBanner.buttonUrl?.let { url ->
            bannerView.buttonListener?.onUrlSelected(url)
        }
    }
}

/*
 * Builds a teaser card with an optional image, a title, a text and a button that is created in
 * code and opens a link. create stores the texts, the URL, the background colour, the image
 * (through BundleUtils), a light-text flag and a right-alignment flag. onCreateView loads the
 * image, sets the texts and chooses the text colour and button theme from the light flag. It then
 * adds the button to the content column and changes the ConstraintLayout constraints when a
 * background colour is present, and again in landscape.
 */
package pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.annotation.Keep
import app.ui.binding.LayoutHolder
import colors.ColorResolver
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.WebViewModuleFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import theme.ThemedContext
import app.snippet.ColorUtils
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isLandscape
import app.snippet.TextViewHelper

class TeaserWidgetFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_teaser_widget, inflater, container)

        val containerView = layoutHolder.findView<View>(R.id.teaser_widget_container) as ConstraintLayout
        val contentView = layoutHolder.findView<View>(R.id.teaser_widget_content) as LinearLayout

        val titleView = layoutHolder.findView<View>(R.id.teaser_widget_title) as TextView
        val textView = layoutHolder.findView<View>(R.id.teaser_widget_text) as TextView
        val imageView = layoutHolder.findView<View>(R.id.teaser_widget_image) as ImageView

        // The image is loaded only when BundleUtils.getImage returns an image for the "image" key.
        BundleUtils.getImage(arguments, "image")?.also { image ->

            OAGlide.with(this)
                .load(OAImage.builder(image).build())
                .into(imageView)
        }

        TextViewHelper.setTextOrHide(titleView, arguments?.getString("header_title"))
        TextViewHelper.setTextOrHide(textView, arguments?.getString("text"))

        // Comparing with == true turns a missing arguments bundle into false.
        val lightText = arguments?.getBoolean("text_color_light", false) == true

        // buttonTheme is a val that is assigned once in each branch below.
        val buttonTheme: Int
        if (lightText) {
            // Only the light variant overrides the text colours. Otherwise the title and text keep
            // the colours from the layout.
            val textColor = ColorResolver.getColor(requireContext(), com.zendelix.navigation.R.color.oa_white)
            titleView.setTextColor(textColor)
            textView.setTextColor(textColor)
            buttonTheme = R.style.AppTheme_Base_WhiteButton
        } else {
            buttonTheme = R.style.AppTheme_Base_Gray3FButton
        }

        // Wrapping the context in ThemedContext applies the chosen button style without an XML
        // declaration. The attribute set is null.
        val button = StandardButton(ThemedContext(requireContext(), buttonTheme), null)

        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {

            // The margin is 12 dp converted to pixels for this screen and is applied only on the
            // left and right.
            val margin = DensityUtils.dpToPx(requireContext(), 12f)
            setMargins(margin, 0, margin, 0)

            button.layoutParams = this
        }

        // The link is captured by the click lambda. The lookup order matches the button widget:
        // try an intent first, then fall back to the web view.
        val link = arguments?.getString("button_url")
        val buttonText = arguments?.getString("button_text")

        button.text = buttonText
        button.setOnClickListener {
            IntentFactory.createResolvableViewIntentFromString(context, link)?.let { intent ->
                startActivity(intent)
            } ?: run {
                // When no intent is built and link is null, the tap does nothing.
                if (link != null) {
                    delegate.openFragment(WebViewModuleFragment.newInstance(link), null)
                }
            }
        }

        // The button is appended after any children the content layout already has.
        contentView.addView(button)

        // The background, and the constraint changes that follow, happen only when a colour string
        // was stored.
        val backgroundColor = arguments?.getString("color")

        val imageLayoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams

        if (backgroundColor != null) {
            // The colour string is parsed by ColorUtils.parseColor before it is applied as the
            // container background.
            containerView.setBackgroundColor(ColorUtils.parseColor(backgroundColor))

            // With a background colour, the image's top is constrained to the bottom of the
            // content column.
            imageLayoutParams.topToBottom = R.id.teaser_widget_content
        }

        // Assigning the params again, rather than only changing the object, makes the view pick up
        // the changed constraints.
        imageView.layoutParams = imageLayoutParams

        // in landscape with a background color, image and content are placed side by side
        if (requireContext().isLandscape && backgroundColor != null) {

            // This branch runs only when the device is in landscape and a background colour was
            // stored.
            val contentLayoutParams = contentView.layoutParams as ConstraintLayout.LayoutParams

            // When align_right is true, the content comes first and the image follows it. Setting
            // the parent-edge constraints to UNSET removes constraints that would conflict with
            // the new side-by-side links.
            if (arguments?.getBoolean("align_right") == true) {

                contentLayoutParams.endToStart = R.id.teaser_widget_image
                contentLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET

                imageLayoutParams.startToEnd = R.id.teaser_widget_content
                imageLayoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            } else {

                // When align_right is false or missing, the image comes first and the content is
                // constrained to start at the image's end.
                imageLayoutParams.endToStart = R.id.teaser_widget_content
                imageLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET

                contentLayoutParams.startToEnd = R.id.teaser_widget_image
                contentLayoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            }

            // Both changed param objects are assigned back so that the new constraints are used in
            // layout.
            imageView.layoutParams = imageLayoutParams
            contentView.layoutParams = contentLayoutParams
        }

        return layoutHolder.view
    }

    companion object {

        @Keep
        fun create(pageWidgetTeaserItem: PageWidgetTeaserItem): TeaserWidgetFragment {

            val bundle = Bundle().apply {

                putString("header_title", pageWidgetTeaserItem.title)
                putString("text", pageWidgetTeaserItem.htmlText)
                putString("button_text", pageWidgetTeaserItem.buttonText)
                putString("button_url", pageWidgetTeaserItem.buttonUrl)
                putString("color", pageWidgetTeaserItem.backgroundColor)
            }

            // Both booleans are added to the bundle returned by BundleUtils.put, and that bundle
            // becomes the arguments.
            val args = BundleUtils.put(bundle, "image", pageWidgetTeaserItem.image).apply {

                putBoolean("text_color_light", pageWidgetTeaserItem.isTextColorLight)
                // Only Appearance.RIGHT gives true. Every other appearance falls through to the
                // image-first arrangement in landscape.
                putBoolean("align_right", pageWidgetTeaserItem.appearance == PageWidgetTeaserItem.Appearance.RIGHT)
            }

            return TeaserWidgetFragment().apply {
                arguments = args
            }
        }
    }
}

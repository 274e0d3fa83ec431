package app.ui.screens

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.dialog.BaseDialogFragment
import app.menu.OoiNavigator
import com.zendelix.navigation.R
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.BaseFragment
import display.DensityUtils

/**
 * A dialog that offers a feature behind a membership: an image, a prompt with bullet points and the
 * buttons the [Header.permissionType] allows. Subclasses pass the [Header]; a parent fragment or
 * activity that implements [Listener] gets the button clicks. Without a listener, the PRO button
 * opens the purchase screen and every button closes the dialog.
 */
open class BaseDialogConfig(private val header: Header) : BaseDialogFragment() {

    /** Who may use the offered feature. */
    enum class PermissionType {
        /** Everybody; the dialog also offers to go on for free. */
        FREE,

        /** Pro members only; the dialog offers the upgrade only. */
        PRO_ONLY
    }

    enum class Button {
        /** Go on without a membership. */
        FREE,

        /** Become a Pro member. */
        PRO,

        /** Close the dialog. */
        CLOSE
    }

    /** The prompt: a header line and one line per bullet point. */
    class Prompt(
        @StringRes val header: Int,
        @StringRes val bullets: List<Int>
    )

    class Header(
        val permissionType: PermissionType,
        @DrawableRes val image: Int,
        @StringRes val title: Int?,
        val prompt: Prompt,
        @StringRes val footnote: Int?,
        val impressionTypes: List<Analytics.ImpressionType>
    )

    interface Listener {
        fun onButtonClicked(dialogFragment: BaseDialogConfig, button: Button)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Counted once per showing, not again after a configuration change.
        if (savedInstanceState == null) {
            header.impressionTypes.forEach { Analytics.trackImpressionShown(it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val padding = DensityUtils.dpToPx(context, 24f)

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        content.addView(ImageView(context).apply {
            setImageResource(header.image)
            adjustViewBounds = true
        })

        header.title?.let { content.addView(createText(getString(it), 20f, true)) }

        content.addView(createText(getString(header.prompt.header), 18f, true))
        header.prompt.bullets.forEach {
            content.addView(createText("\u2022 " + getString(it), 16f, false))
        }

        header.footnote?.let { content.addView(createText(getString(it), 14f, false)) }

        content.addView(createButton(getString(R.string.payments_upgradeProPlus), Button.PRO))
        if (header.permissionType == PermissionType.FREE) {
            content.addView(createButton(getString(R.string.dialog_config_continue_free), Button.FREE))
        }
        content.addView(createButton(getString(R.string.close), Button.CLOSE))

        return ScrollView(context).apply { addView(content) }
    }

    private fun createText(text: String, size: Float, bold: Boolean): TextView =
        TextView(requireContext()).apply {
            this.text = text
            textSize = size
            if (bold) {
                setTypeface(null, Typeface.BOLD)
            }
            setPadding(0, DensityUtils.dpToPx(context, 8f), 0, 0)
        }

    private fun createButton(text: String, button: Button): android.widget.Button =
        android.widget.Button(requireContext()).apply {
            this.text = text
            gravity = Gravity.CENTER
            setOnClickListener { onButtonClicked(button) }
        }

    private fun onButtonClicked(button: Button) {
        if (button == Button.PRO) {
            header.impressionTypes.forEach { Analytics.trackImpressionClicked(it) }
        }

        val listener = parentFragment as? Listener ?: activity as? Listener
        if (listener != null) {
            listener.onButtonClicked(this, button)
            return
        }

        if (button == Button.PRO) {
            OoiNavigator.showPaywall(parentFragment as? BaseFragment)
        }
        dismiss()
    }
}

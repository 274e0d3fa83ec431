package utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import display.DensityUtils

/**
 * Screen-shape checks and small callout views used by the recording screen.
 */
object ViewUtils {

    /** Tablets are devices whose smallest screen side is at least 600 dp. */
    @JvmStatic
    fun isTablet(activity: Activity): Boolean =
        activity.resources.configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** View background tints (used for the dark map look) exist from API 21. */
    @JvmStatic
    fun supportsDarkMapTint(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /** A clickable text button for a map callout, with the platform's selectable background. */
    @JvmStatic
    fun createCalloutButton(context: Context, @StringRes textRes: Int): View {
        val padding = DensityUtils.dpToPx(context, 12.0f)
        val background = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, background, true)
        return TextView(context).apply {
            setText(textRes)
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            isClickable = true
            isFocusable = true
            if (background.resourceId != 0) {
                setBackgroundResource(background.resourceId)
            }
        }
    }
}

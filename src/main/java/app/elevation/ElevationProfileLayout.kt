package app.elevation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView

/**
 * Horizontal layout holding a left spacer, the profile view and a right spacer, in that order.
 */
class ElevationProfileLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val leftSpacer: View
    val elevationProfileView: ElevationProfileView
    private val rightSpacer: View

    init {
        orientation = HORIZONTAL

        leftSpacer = View(context)
        addView(leftSpacer)

        elevationProfileView = ElevationProfileView(context, null)
        addView(elevationProfileView)

        rightSpacer = View(context)
        addView(rightSpacer)
    }

    // Horizontal padding is applied through the spacer widths instead of the layout itself
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(
            0,
            top,
            0,
            bottom
        )

        // The left inset is applied only as the left spacer width, like the right inset. Top and
        // bottom apply on both levels, so they add up.
        elevationProfileView.setPadding(
            0,
            top,
            0,
            bottom
        )

        // Reassigning layoutParams rather than only changing width requests a new layout. The
        // params are never null because addView supplied defaults.
        leftSpacer.layoutParams = leftSpacer.layoutParams.apply {
            width = left
        }

        rightSpacer.layoutParams = rightSpacer.layoutParams.apply {
            width = right
        }
    }

}

/*
 * Renders the navigation state of a VelriNix as one crossing panel: an icon over up to two text
 * lines, all tinted by state. The constructor runs initViews, which inflates the layout and binds
 * the lateinit views every other method touches, then shows a searching-location state. bind picks
 * one of three cases (wrong direction on route, next crossing on route, off route). setUpperText
 * and setLowerText hide a line whose text is null or blank, and setColor applies one CrossingColor
 * to both lines and the icon.
 */
package app.navigation3

import android.content.Context
import android.graphics.PorterDuff
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.VelriNix
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.navigation.OutputChannel
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter

/**
 * Navigation view that shows only the next crossing.
 */
class VelriNixCrossingView : LinearLayout, VelriNixBinder {
    private lateinit var upperTextView: TextView
    private lateinit var lowerTextView: TextView
    private lateinit var imageCrossing: ImageView

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    /**
     * Resolves the color resource and tints the icon with SRC_ATOP so its opaque pixels take the
     * text color.
     */
    private fun setColor(colorValue: CrossingColor) {
        val color = ContextCompat.getColor(context, colorValue.textColor)
        upperTextView.setTextColor(color)
        lowerTextView.setTextColor(color)
        imageCrossing.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Returns true only when the text was shown; a null or blank text clears and hides the line.
     */
    fun setUpperText(text: String?): Boolean {
        var crossingAvailable = false
        if (!text.isNullOrBlank()) {
            upperTextView.text = text
            upperTextView.visibility = VISIBLE
            crossingAvailable = true
        } else {
            upperTextView.text = ""
            upperTextView.visibility = GONE
        }
        return crossingAvailable
    }

    /**
     * Same rule as setUpperText; bind uses the result to decide which line gets the distance.
     */
    fun setLowerText(text: String?): Boolean {
        return if (!text.isNullOrBlank()) {
            lowerTextView.text = text
            lowerTextView.visibility = VISIBLE
            true
        } else {
            lowerTextView.text = ""
            lowerTextView.visibility = GONE
            false
        }
    }

    fun initViews(context: Context) {
        inflate(context, R.layout.view_route_course_crossing, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER
        imageCrossing = findViewById(R.id.image_crossing)
        upperTextView = findViewById(R.id.route_course_crossing_view_upper_text)
        lowerTextView = findViewById(R.id.route_course_crossing_view_lower_text)
        imageCrossing.setImageResource(R.drawable.ic_location_searching_24dp)
        setUpperText("")
        lowerTextView.setText(com.zendelix.navigation.R.string.nav_dashboard_searchlocation)
    }

    /**
     * Holds a color resource id per display state; bind uses WARNING for wrong direction, BLACK
     * for a normal crossing and DANGER when off route.
     */
    enum class CrossingColor(val textColor: Int) {
        BLACK(com.zendelix.navigation.R.color.oa_black),
        WHITE(com.zendelix.navigation.R.color.oa_white),
        WARNING(R.color.oa_navigation_warning),
        DANGER(R.color.oa_navigation_danger);
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, velriNix: VelriNix) {
        if (velriNix.onRoute) {
            if (velriNix.wrongDirection) {
                imageCrossing.setImageResource(com.zendelix.navigation.R.drawable.ic_sign_attention)
                imageCrossing.scaleX = 1f
                setUpperText(null)
                lowerTextView.text = NavigationUtils.getMetaText(
                    context,
                    velriNix.route,
                    NavigationUtils.MetaTextKey.WRONG_DIRECTION
                )
                setColor(CrossingColor.WARNING)
            } else {
                val crossing = velriNix.nextCrossing(OutputChannel.UI)
                val sign = crossing?.crossing?.announcement?.sign
                imageCrossing.setImageResource(NavigationUtils.drawableForSign(sign))
                // A scaleX of -1 mirrors the sign horizontally; the other branches reset it to 1.
                imageCrossing.scaleX = (if (NavigationUtils.shouldFlipSign(sign)) -1 else 1).toFloat()
                // Without a next crossing, the remaining route distance is shown instead.
                val distance = crossing?.distance ?: velriNix.remainingDistance
                // Distances of 5 or less show the now string; e.g. 12 is formatted, 4 becomes now.
                val distanceText =
                    if (distance > 5) NavigationUtils.formatDistance(formatter, distance) else resources.getString(com.zendelix.wearcommunication.R.string.nav_now)
                // If the sign has text it goes on the lower line with the distance above;
                // otherwise the distance moves to the lower line and the upper line is hidden.
                if (!setLowerText(sign?.text)) {
                    setUpperText(null)
                    setLowerText(distanceText)
                } else {
                    setUpperText(distanceText)
                }
                setColor(CrossingColor.BLACK)
            }
        } else {
            imageCrossing.setImageResource(com.zendelix.navigation.R.drawable.ic_sign_attention)
            imageCrossing.scaleX = 1f
            val distanceToRoute = velriNix.locationMatch.distanceToRoute
            // Beyond 2.5 from the route both lines show, the distance above the to-route string,
            // e.g. 10; at 2.5 or less only the not-on-route string remains.
            if (distanceToRoute > 2.5) {
                setUpperText(NavigationUtils.formatDistance(formatter, distanceToRoute.toDouble()))
                lowerTextView.setText(com.zendelix.wearcommunication.R.string.nav_dashboard_toroute)
            } else {
                setUpperText(null)
                lowerTextView.setText(com.zendelix.wearcommunication.R.string.nav_dashboard_notonroute)
            }
            setColor(CrossingColor.DANGER)
        }
    }
}

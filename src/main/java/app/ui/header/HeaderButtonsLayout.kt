/*
 * Stacks a HeaderView above a white, rounded, flat card that wraps an AdditionalButtonsView,
 * inside a vertical LinearLayout. Both children are created in property initializers, so they
 * already exist when init runs. Because they are public, callers can configure them after
 * construction. Both rows get 16dp side margins, and the card also gets 8dp above and below.
 */
package app.ui.header

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.headerview.HeaderView
import app.quadelia.AdditionalButtonsView
import display.DensityUtils
import com.zendelix.navigation.R

open class HeaderButtonsLayout(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    /**
     * Added first in init, so it is the top row.
     */
    public val header: HeaderView = HeaderView(context)
    public val additionalButtonsView: AdditionalButtonsView = AdditionalButtonsView(context)

    init {
        additionalButtonsView.apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.oa_white))
            isVisible = true
        }

        orientation = VERTICAL

        addView(header, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            val marginH = DensityUtils.dpToPx(context, 16.0f)
            setMargins(marginH, 0, marginH, 0)
        })

        addView(CardView(context).apply {
            setCardBackgroundColor(ContextCompat.getColor(context, R.color.oa_white))
            // The 12dp corner radius rounds the white card, and zero elevation keeps it flat with
            // no shadow.
            radius = DensityUtils.dpToPxFloat(context, 12.0f)
            elevation = 0.0f

            addView(
                additionalButtonsView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // These margins apply to the card itself, not to the buttons view inside it.
                val marginH = DensityUtils.dpToPx(context, 16.0f)
                val marginV = DensityUtils.dpToPx(context, 8.0f)
                setMargins(marginH, marginV, marginH, marginV)
            })
    }
}

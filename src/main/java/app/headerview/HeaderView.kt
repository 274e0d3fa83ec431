/*
 * Styles a text view as a section header when it is constructed: 18 sp bold text in the app's
 * black color, with more space above than below.
 */
package app.headerview

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.zendelix.navigation.R
import display.DensityUtils

/**
 * The bold section title shown above a card; callers set its text.
 */
open class HeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    init {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        // Passing the current typeface keeps its family and only adds bold.
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(ContextCompat.getColor(context, R.color.oa_black))
        val paddingV = DensityUtils.dpToPx(context, 8f)
        // Top padding is twice the bottom, so if dpToPx returns 16 px, the header gets 32 px above
        // and 16 px below.
        setPadding(0, paddingV * 2, 0, paddingV)
    }
}

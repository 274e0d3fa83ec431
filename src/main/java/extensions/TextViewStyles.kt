package extensions

import android.graphics.Typeface
import android.widget.TextView

/** Text styles shared by views built in code. */
object TextViewStyles {

    /** Styles [textView] as a section header: bold, keeping its typeface family. */
    @JvmStatic
    fun applyHeaderStyle(textView: TextView) {
        textView.setTypeface(textView.typeface, Typeface.BOLD)
    }
}

/*
 * Builds a list row with a radio button and a title. The layout is inflated into this view when it
 * is constructed, and its two child views are looked up once so the setters can change the checked
 * state and the text.
 */
package ui.license

import android.content.Context
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import app.ui.binding.LayoutHolder
import de.alpstein.alpregio.HistorischesWeserbergland.R

class LicenseItemView(context: Context) : LinearLayout(context) {

    private lateinit var radioButton: RadioButton
    private lateinit var itemTitleView: TextView

    init {
        inflateLayout(context)
    }

    /**
     * This must run before either setter, because both use the lateinit views assigned here.
     */
    fun inflateLayout(context: Context) {
        LayoutHolder
            .inflateFromContext(R.layout.view_license_list, context, this)
            .run {
                radioButton = findViewById(R.id.checkbox)
                itemTitleView = findViewById(R.id.textview)
            }
    }

    fun setRadioButton(isChecked: Boolean) {
        radioButton.isChecked = isChecked
    }

    fun setText(text: CharSequence?) {
        itemTitleView.text = text
    }
}

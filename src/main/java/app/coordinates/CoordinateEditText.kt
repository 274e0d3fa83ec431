/*
 * An input field for one part of a coordinate, belonging to a CoordinateEntryRow. setConfiguration
 * sets the hint, length limit, input type and keyboard action, and registers the field as its own
 * focus, editor-action and text listener. Focus changes and empty/non-empty changes go to the
 * configured listener. A long press followed by a multi-character insert is treated as pasting a
 * whole coordinate, which goes to the row instead. For W3wInputView rows the text watcher also
 * strips slashes and cuts the text at a dot.
 */
package app.coordinates

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import de.alpstein.alpregio.HistorischesWeserbergland.R

class CoordinateEditText(context: Context, val coordinatesRow: CoordinateEntryRow) :
    AppCompatEditText(context),
    TextWatcher, TextView.OnEditorActionListener, View.OnFocusChangeListener {

    private var longPressed: Boolean = false
    /**
     * Null until setConfiguration runs; every listener call is skipped while it is null.
     */
    private var configuration: Configuration? = null

    interface CoordinateFieldListener {
        fun onFocusChanged(hasFocus: Boolean)
        fun onEnabledChanged(enable: Boolean)
    }

    class Configuration(
        val regex: Regex,
        val maxlength: Int,
        val placeHolder: String,
        val nextFieldOnReturn: Boolean = true,
        val inputType: Int = InputType.TYPE_CLASS_NUMBER,
        val inputFilter: InputFilter? = null,
        val listener: CoordinateFieldListener? = null,
    )

    init {
        this.setBackground(ContextCompat.getDrawable(context, R.drawable.background_white))
        /**
         * Returning false from markLongPress leaves the long click unconsumed, so the normal
         * long-press handling such as the paste menu still runs.
         */
        setOnLongClickListener { markLongPress(it) }
    }

    fun setConfiguration(configuration: Configuration) {
        this.configuration = configuration

        setTypeface(null, Typeface.BOLD)
        hint = configuration.placeHolder
        // The length filter always applies; the optional filter from the configuration comes after
        // it, and a null one is dropped.
        filters = listOfNotNull(
            InputFilter.LengthFilter(configuration.maxlength),
            configuration.inputFilter
        ).toTypedArray()
        inputType = configuration.inputType
        setSingleLine(true)
        maxLines = 1
        isAllCaps = true
        textSize = 16f
        // Fields that do not move on report Done, which onEditorAction handles by hiding the
        // keyboard.
        imeOptions = if (configuration.nextFieldOnReturn) {
            EditorInfo.IME_ACTION_NEXT
        } else {
            EditorInfo.IME_ACTION_DONE
        }
        onFocusChangeListener = this
        setOnEditorActionListener(this)
        addTextChangedListener(this)
    }

    private fun markLongPress(view: View): Boolean {
        longPressed = true
        return false
    }

    /**
     * Done is consumed here; any other action returns false, so the framework's own handling, such
     * as moving focus on Next, still runs.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard()
            return true
        }
        return false
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        configuration?.listener?.onFocusChanged(hasFocus)
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Focus is requested first so the keyboard attaches to this field.
     */
    fun focusAndShowKeyboard() {
        requestFocus()
        showKeyboard()
    }

    fun showKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
    }

    /**
     * The flag is cleared on every text change, so only the first insert after a long press can
     * take the paste path. A single typed character after a long press (after == 1) clears the
     * flag without reading the clipboard.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // A multi-character insert right after a long press is treated as a paste of a whole coordinate.
        if (after > 1 && longPressed) {
            longPressed = false

            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val item = clipboard.primaryClip
            if (item != null && item.itemCount > 0) {
                // A link or other non-text item has no text; it is read as the text the paste inserts.
                val pasteData = item.getItemAt(0).coerceToText(context).toString()
                // The full clipboard text goes to the row, which may spread it across its fields.
                coordinatesRow.showCoordinate(pasteData)
            }
        }

        longPressed = false
    }

    override fun afterTextChanged(s: Editable?) {
        // Blank text such as spaces counts as empty and is reported to the listener as disabled.
        if (s == null || s.isNullOrEmpty() || s.isNullOrBlank()) {
            configuration?.listener?.onEnabledChanged(false)
        } else {
            configuration?.listener?.onEnabledChanged(true)

            if (coordinatesRow is W3wInputView) {
                // Special cases for W3W input field
                if (s.contains("/")) {
                    // Removes the first slash, then setText re-runs the text watchers on the
                    // shortened text.
                    s.delete(s.indexOf('/'), s.indexOf('/') + 1)
                    setText(s)
                }
                if (s.contains('.')) {
                    // Everything from the first dot onward is dropped, so "index.home" becomes
                    // "index", and focus moves to the row's next field.
                    s.delete(s.indexOf('.'), s.length)
                    setText(s)
                    coordinatesRow.moveFocusToNext()
                }
            }
        }
    }

    fun clearText() {
        text?.clear()
    }
}

package app.snippet

import android.text.Editable
import android.text.TextWatcher

/**
 * A [TextWatcher] that only needs the edited text: subclasses override one of the after-edit hooks, each of
 * which is called with the text once it has changed.
 */
abstract class SimpleTextWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        afterTextEdited(s)
        onAfterTextChanged(s)
        onTextEdited(s)
        onTextChangedDelayed(s)
    }

    open fun afterTextEdited(editable: Editable) {}

    open fun onAfterTextChanged(editable: Editable) {}

    open fun onTextEdited(editable: Editable) {}

    open fun onTextChangedDelayed(text: Editable) {}
}

package app.snippet

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

/**
 * A [TextWatcher] that only needs the edited text: subclasses override one of the after-edit hooks, each of
 * which is called with the text once it has changed. [onTextChangedDelayed] is called once typing has paused for
 * [DELAY_MILLIS]; [flush] delivers a pending delayed call at once, [cancel] drops it.
 */
abstract class SimpleTextWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        afterTextEdited(s)
        onAfterTextChanged(s)
        onTextEdited(s)
        pendingText = s
        handler.removeCallbacks(delayedCall)
        handler.postDelayed(delayedCall, DELAY_MILLIS)
    }

    private val handler = Handler(Looper.getMainLooper())

    private var pendingText: Editable? = null

    private val delayedCall = Runnable {
        val text = pendingText ?: return@Runnable
        pendingText = null
        onTextChangedDelayed(text)
    }

    /**
     * Drops a pending delayed call.
     */
    fun cancel() {
        handler.removeCallbacks(delayedCall)
        pendingText = null
    }

    /**
     * Delivers a pending delayed call at once.
     */
    fun flush() {
        handler.removeCallbacks(delayedCall)
        delayedCall.run()
    }

    open fun afterTextEdited(editable: Editable) {}

    open fun onAfterTextChanged(editable: Editable) {}

    open fun onTextEdited(editable: Editable) {}

    open fun onTextChangedDelayed(text: Editable) {}

    companion object {
        const val DELAY_MILLIS = 500L
    }
}

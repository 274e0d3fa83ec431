/*
 * A centred vertical stack of a spinner, a reload icon and a message, whose visibility is driven
 * by one LoadingState. Every change of state or message runs update, which sets each child's
 * visibility, the view's own visibility and whether it takes clicks. A click reaches
 * onReloadClickListener only in the three erroneous states. Java callers can pass a plain
 * OnClickListener, which is wrapped into the Kotlin function type.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Shows the loading state of a screen: a progress spinner while busy, a message when idle with a message,
 * and an error message (or icon) that reloads on a click when erroneous. Nothing is shown when idle.
 */
open class LoadingStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    enum class LoadingState { IDLE, IDLE_MESSAGE, BUSY, BUSY_MESSAGE, ERRONEOUS, ERRONEOUS_MESSAGE, ERRONEOUS_ICON }

    /** The same states under their shorter name. */
    object State {
        @JvmField val IDLE = LoadingState.IDLE
        @JvmField val IDLE_MESSAGE = LoadingState.IDLE_MESSAGE
        @JvmField val BUSY = LoadingState.BUSY
        @JvmField val BUSY_MESSAGE = LoadingState.BUSY_MESSAGE
        @JvmField val ERRONEOUS = LoadingState.ERRONEOUS
        @JvmField val ERRONEOUS_MESSAGE = LoadingState.ERRONEOUS_MESSAGE
        @JvmField val ERRONEOUS_ICON = LoadingState.ERRONEOUS_ICON
    }

    private val progressBar = ProgressBar(context)
    private val iconView = ImageView(context).apply { setImageResource(android.R.drawable.ic_popup_sync) }
    private val messageView = TextView(context).apply { gravity = Gravity.CENTER }

    var onReloadClickListener: ((View) -> Unit)? = null

    var state: LoadingState = LoadingState.IDLE
        @JvmName("changeState")
        set(value) {
            field = value
            update()
        }

    /**
     * Another name for state; reads and writes go through state, so setting it also runs update.
     */
    var progressState: LoadingState
        get() = state
        set(value) {
            state = value
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(iconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(messageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // The listener is looked up at click time, so it can be set after construction; in
        // non-erroneous states the click is ignored.
        setOnClickListener { view -> if (isErroneous()) onReloadClickListener?.invoke(view) }
        // Runs once so the initial IDLE state hides the view before any state is set.
        update()
    }

    fun setState(state: LoadingState) {
        this.state = state
    }

    fun setOnReloadClickListener(listener: OnClickListener?) {
        // Null clears the listener; otherwise the OnClickListener is adapted to the function type.
        onReloadClickListener = listener?.let { l -> { view: View -> l.onClick(view) } }
    }

    fun setMessage(message: CharSequence?) {
        messageView.text = message
        // The message text affects visibility in the plain ERRONEOUS state, so the layout is
        // re-evaluated after every text change.
        update()
    }

    private fun isErroneous() = state == LoadingState.ERRONEOUS || state == LoadingState.ERRONEOUS_MESSAGE ||
        state == LoadingState.ERRONEOUS_ICON

    private fun update() {
        // Only plain ERRONEOUS depends on this: it shows the message only when there is text. The
        // three _MESSAGE states show the message view even when it is empty.
        val hasMessage = !messageView.text.isNullOrEmpty()
        progressBar.visibility = if (state == LoadingState.BUSY || state == LoadingState.BUSY_MESSAGE) VISIBLE else GONE
        iconView.visibility = if (state == LoadingState.ERRONEOUS_ICON) VISIBLE else GONE
        messageView.visibility = when (state) {
            LoadingState.IDLE_MESSAGE, LoadingState.BUSY_MESSAGE, LoadingState.ERRONEOUS_MESSAGE -> VISIBLE
            LoadingState.ERRONEOUS -> if (hasMessage) VISIBLE else GONE
            else -> GONE
        }
        // In IDLE the whole view is gone, whatever its children's visibility.
        visibility = if (state == LoadingState.IDLE) GONE else VISIBLE
        // The view takes clicks only while erroneous, so in other states taps pass through.
        isClickable = isErroneous()
    }
}

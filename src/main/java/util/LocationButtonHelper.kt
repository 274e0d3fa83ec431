package util

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import uikit.ClickEvent

/**
 * Makes the locate-me button report single and double clicks: a click is reported as single once
 * the double-tap time has passed without a second click, else the pair is reported as double.
 */
object LocationButtonHelper {

    fun interface Listener {
        fun onClick(kind: ClickEvent.Kind)
    }

    @JvmStatic
    fun bindLocationButton(button: View, listener: Listener) {
        val handler = Handler(Looper.getMainLooper())
        var pending: Runnable? = null
        button.setOnClickListener {
            val waiting = pending
            if (waiting != null) {
                handler.removeCallbacks(waiting)
                pending = null
                listener.onClick(ClickEvent.Kind.DOUBLE_CLICK)
            } else {
                val single = Runnable {
                    pending = null
                    listener.onClick(ClickEvent.Kind.SINGLE_CLICK)
                }
                pending = single
                handler.postDelayed(single, ViewConfiguration.getDoubleTapTimeout().toLong())
            }
        }
    }
}

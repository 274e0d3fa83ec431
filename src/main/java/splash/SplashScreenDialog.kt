/*
 * Builds a full-screen dialog whose only view is a centred white label with the application's name
 * on a coloured background. onStart schedules a close 1500 ms later on the main thread and onStop
 * cancels it, so the timer runs only while the fragment is started. A tap on the label dismisses
 * at once. However the dialog closes, onDismiss sends a local broadcast built by
 * DialogReceiver.dismissIntent from this class and the fragment tag.
 */
package splash

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialog.BaseDialogFragment2
import app.dialog.DialogReceiver

/** Full-screen start screen showing the app name; closes itself after a moment or on a tap and tells DialogReceiver. */
class SplashScreenDialog : BaseDialogFragment2() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The delayed close does nothing once the fragment is no longer added or its state has been
     * saved.
     */
    private val closer = Runnable { if (isAdded && !isStateSaved) dismiss() }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val label = TextView(context).apply {
            text = context.applicationInfo.loadLabel(context.packageManager)
            textSize = 28f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0x2e, 0x7d, 0x32))
            setOnClickListener { dismiss() }
        }
        return Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply { setContentView(label) }
    }

    override fun onStart() {
        super.onStart()
        handler.postDelayed(closer, DURATION_MS)
    }

    override fun onStop() {
        handler.removeCallbacks(closer)
        super.onStop()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Without an attached context no broadcast is sent, and a null tag is passed on as an
        // empty string.
        val context = context ?: return
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(DialogReceiver.dismissIntent(SplashScreenDialog::class.java, tag ?: ""))
    }

    companion object {
        private const val DURATION_MS = 1500L

        @JvmStatic
        fun newInstance() = SplashScreenDialog()
    }
}

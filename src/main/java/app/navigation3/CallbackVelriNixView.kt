/*
 * Adapts the VelriNixBinder contract to a caller-supplied lambda: bind ignores the OAX and
 * GlideRequests arguments and hands the base view's textView, the VelriNix and the formatter to
 * the callback.
 */
package app.navigation3

import android.content.Context
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.navigation.VelriNix
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import formatting.TextFormatter
import velrinix.view.VelriNixViewBase

class CallbackVelriNixView(
    context: Context, @StringRes subtextResourceId: Int, @DrawableRes drawableResourceId: Int,
    callback: (TextView, VelriNix, TextFormatter) -> Unit
) : VelriNixViewBase(context, subtextResourceId, drawableResourceId), VelriNixBinder {
    /**
     * Mutable and nullable, so setting it to null turns bind into a no-op.
     */
    var callback: ((TextView, VelriNix, TextFormatter) -> Unit)? = callback

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, velriNix: VelriNix) {
        callback?.invoke(textView, velriNix, formatter)
    }
}

package velrinix.view

import android.content.Context
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import formatting.TextFormatter

/**
 * A dashboard cell showing one live value of the recording; the callback decides what the text
 * view shows for each new DataCollectorBundle.
 */
class IconTextCellView(
    context: Context, @StringRes subtextResourceId: Int, @DrawableRes drawableResourceId: Int,
    callback: (TextView, DataCollectorBundle, TextFormatter) -> Unit
) : VelriNixViewBase(context, subtextResourceId, drawableResourceId), DataCollectorBindable {
    /**
     * Once set to null, bindDataCollector does nothing.
     */
    var callback: ((TextView, DataCollectorBundle, TextFormatter) -> Unit)? = callback

    /**
     * oa and glideRequests are ignored; only the callback decides what the text view shows.
     */
    override fun bindDataCollector(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        dataCollectorBundle: DataCollectorBundle
    ) {
        callback?.invoke(textView, dataCollectorBundle, formatter)
    }
}

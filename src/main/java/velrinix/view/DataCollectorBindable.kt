package velrinix.view

import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import formatting.TextFormatter

/**
 * Implemented by views that show the live values of a recording, formatted with formatter.
 */
interface DataCollectorBindable {
    fun bindDataCollector(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        dataCollectorBundle: DataCollectorBundle
    )
}

package profileactions

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import formatting.TextFormatter

/**
 * An interface that can bind an object to itself.
 */
interface ContentBinder {
    /**
     * Binds the given user's data here, using the supplied SDK, image and text helpers.
     */
    fun bindContent(
        oaxSdk: OAX,
        glideRequests: GlideRequests,
        textFormatter: TextFormatter,
        content: User
    )
}

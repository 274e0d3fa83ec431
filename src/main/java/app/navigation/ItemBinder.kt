/*
 * Contract for binding a For You answer, or a user with its sync status, into a view using the
 * given image loader and text formatter, and for attaching an ActionListener.
 */
package app.navigation

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import formatting.TextFormatter

interface ItemBinder {

    fun setListener(listener: ActionListener?)

    fun bindForYou(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, forYouAnswer: ForYouAnswer?)

    fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, user: User?, syncStatus: SyncStatus)
}

/*
 * Turns a caller's edit into a new Comment by copying it into a builder, running the edit block on
 * that builder and building the result; the base class gets the comments repository.
 */
package app.livedata

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class CommentLiveData internal constructor(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<Comment>(application,
    RepositoryManager.instance(application).comments, null,
    ooiId, initialArgs, null) {
    override fun applyChanges(data: Comment, block: (OoiDetailedBuilder<*, *>) -> Unit): Comment {
        val builder = data.newBuilder()
        // The block sees the builder only as OoiDetailedBuilder<*, *>, so it changes it through
        // that general type.
        block.invoke(builder)
        return builder.build()
    }
}

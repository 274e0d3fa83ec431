/*
 * Adapts the generic edit view model to comments. createRepository supplies a CommentLiveData
 * built from the id and the initial arguments. bindEditAction applies a caller's edit to a builder
 * copy of the comment that repository currently holds and puts the built result back as its
 * temporary value.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Comment
import app.extensions.observeForeverOnce
import app.livedata.CommentLiveData
import app.livedata.OoiEditLiveData

class CommentEditViewModel(application: Application) : EditOoiViewModel<Comment, Comment.Builder>(application) {

    override fun createRepository(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<Comment> = CommentLiveData(
        application,
        id,
        initialArgs
    )

    override fun bindEditAction(block: (Comment.Builder, Comment) -> Unit) {
        // Nothing is applied while the repository holds null. Otherwise the block changes a fresh
        // builder made from the current comment, so the comment passed to the block stays as it
        // was, and the built copy replaces the value through setTemporaryValue.
        repositoryLiveData.observeForeverOnce { comment ->
            if (comment == null) return@observeForeverOnce

            val commentBuilder = comment.newBuilder()
            block(commentBuilder, comment)
            repositoryLiveData.setTemporaryValue(commentBuilder.build())
        }
    }
}

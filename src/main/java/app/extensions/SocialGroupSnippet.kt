/*
 * Answers membership questions about the current user in a social group snippet. Every predicate
 * finds the user's participant entry through getCurrentParticipant, which reads the current user
 * from UserDataSource and looks it up among the snippet's participants with the repository
 * utilities. When that lookup finds no participant, each predicate returns false.
 */
package app.extensions

import android.app.Application
import android.content.Context
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import app.livedata.UserDataSource

fun SocialGroupSnippet.isUserAccepted(context: Context?): Boolean =
    this.getCurrentParticipant(context)?.isAccepted ?: false

fun SocialGroupSnippet.isUserAdmin(context: Context?): Boolean =
    this.getCurrentParticipant(context)?.isAdmin ?: false

fun SocialGroupSnippet.isUserInvited(context: Context?): Boolean =
    this.getCurrentParticipant(context)?.isInvited ?: false

fun SocialGroupSnippet.isUserActiveMember(context: Context?): Boolean =
    this.getCurrentParticipant(context)?.let {
        // An accepted participant counts as active, and so does one that is neither invited nor
        // requesting. For example, invited and not yet accepted gives false.
        it.isAccepted || (!it.isInvited && !it.isRequestor)
    } ?: false

fun SocialGroupSnippet.isUserRequestor(context: Context?): Boolean =
    this.getCurrentParticipant(context)?.isRequestor ?: false

fun SocialGroupSnippet.getCurrentParticipant(context: Context?): SocialGroupParticipant? {
    // A null context, or one whose applicationContext is not an Application, returns null before
    // any lookup.
    val application = context?.applicationContext as? Application ?: return null
    val currentUser = UserDataSource.getInstance(application).value
    return RepositoryManager.instance(context).utils().getObjectByIdIfContained(
        currentUser, participants
    )
}

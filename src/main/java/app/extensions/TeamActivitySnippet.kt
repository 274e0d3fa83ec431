/*
 * Derives the current user's role in a team activity from its participants and author metadata.
 * The participant predicates go through getCurrentParticipant and return false when it finds
 * nothing. isAuthoredByCurrentUser instead compares the current user with meta?.author?.id through
 * the repository utilities. Both paths need a context whose applicationContext is an Application
 * and a non-null current user from UserDataSource.
 */
package app.extensions

import android.app.Application
import android.content.Context
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import app.livedata.UserDataSource

fun TeamActivitySnippet.isAcceptedMember(context: Context?): Boolean =
    this.getCurrentParticipant(context)?.isAccepted ?: false

fun TeamActivitySnippet.isInvitedMember(context: Context?): Boolean =
    this.getCurrentParticipant(context)?.isInvited ?: false

fun TeamActivitySnippet.isAuthoredByCurrentUser(context: Context?): Boolean {
    // Without an Application context or a current user, the snippet is reported as not authored by
    // them.
    val application = context?.applicationContext as? Application ?: return false

    val currentUser = UserDataSource.getInstance(application).value ?: return false

    return RepositoryManager.instance(context).utils().checkObjectIdMatches(
        currentUser, meta?.author?.id
    )
}

fun TeamActivitySnippet.isActiveMember(context: Context?): Boolean =
    this.getCurrentParticipant(context)?.let {
        // Active means accepted, or present and neither invited nor requesting to join.
        it.isAccepted || (!it.isInvited && !it.isRequestor)
    } ?: false

fun TeamActivitySnippet.isRequestorMember(context: Context?): Boolean =
    this.getCurrentParticipant(context)?.isRequestor ?: false

fun TeamActivitySnippet.getCurrentParticipant(context: Context?): TeamActivityParticipant? {
    val application = context?.applicationContext as? Application ?: return null
    // A null current user ends the lookup with null, so every participant predicate then returns
    // false.
    val currentUser = UserDataSource.getInstance(application).value ?: return null
    return RepositoryManager.instance(context).utils().getObjectByIdIfContained(
        currentUser,
        participants
    )
}

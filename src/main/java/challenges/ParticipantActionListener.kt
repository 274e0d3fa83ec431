/*
 * Callback through which a ChallengeParticipantsFragment reports an action on one participant and
 * its author.
 */
package challenges

import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant

interface ParticipantActionListener {

    fun onParticipantAction(
        challengeParticipantsFragment: ChallengeParticipantsFragment,
        challengeParticipant: ChallengeParticipant,
        author: Author
    )

}

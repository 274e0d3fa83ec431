/*
 * Binds challenge leaderboard entries to ChallengeParticipantView rows in a RecyclerView owned by
 * a ChallengeParticipantsFragment. Every bind goes through bindItem. It decides whether to show a
 * divider by comparing the item's leaderboard position with the one bound just before. It then
 * hands the row the SDK objects and a Glide request manager tied to the fragment, and wires an
 * author click. lastPosition is the only state shared between binds, so divider results follow the
 * order in which rows are bound. itemListener is read at bind time, while clickListener is read
 * only when a click happens.
 */
package challenges

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.avalanche.ResultCallback
import app.quadelia.SelectableAdapter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import formatting.TextFormatter
import ui.avalanche.DetailModule
import views.ChallengeParticipantView

class ChallengeParticipantAdapter(private val fragment: ChallengeParticipantsFragment) :
    SelectableAdapter<ChallengeParticipant>(fragment, null) {

    private var clickListener: ItemClickListener? = null
    private var itemListener: ResultCallback? = null
    /**
     * Holds the leaderboard position of the most recently bound item. The value -1 means nothing
     * has been bound yet, which suppresses the divider on the first bind.
     */
    private var lastPosition = -1

    interface ItemClickListener {

        fun onAuthorClick(challengeParticipant: ChallengeParticipant, author: Author)
    }

    override fun getItemKey(item: ChallengeParticipant) = 0

    public override fun bindItem(
        item: ChallengeParticipant, viewHolder: RecyclerView.ViewHolder?
    ) {
        if (viewHolder is ParticipantViewHolder) {
            val shouldShowDivider = shouldShowDivider(item)
            viewHolder.setDividerVisible(shouldShowDivider)
            if (shouldShowDivider) {
                // Only rows that show a divider receive the result callback.
                viewHolder.setResultCallback(itemListener)
            }
            // This is updated after the divider check so that the check compares against the
            // previous item. For example, previous 3 and current 7 gives 7 > 4 and a divider,
            // while current 4 gives none.
            lastPosition = item.leaderboardPosition
            viewHolder.bind(
                oaxSdk, OAGlide.with(fragment), ooiHelper, item
            )

            if (item.meta?.author != null) {
                // The else branch clears the listener so a recycled holder does not keep a click
                // handler from an earlier item that had an author.
                viewHolder.setClickListener { onItemAuthorClicked(item, it) }
            } else {
                viewHolder.setClickListener(null)
            }
        }
    }

    // A divider marks a gap between this position and the previously bound one
    private fun shouldShowDivider(challengeParticipant: ChallengeParticipant): Boolean {
        // Returns false while lastPosition is -1, and also when positions are consecutive or go
        // backwards.
        return (lastPosition > -1 && challengeParticipant.leaderboardPosition > lastPosition + 1)
    }

    public override fun createItemViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        return ParticipantViewHolder(ChallengeParticipantView(parent.context, null))
    }

    private fun onItemAuthorClicked(
        challengeParticipant: ChallengeParticipant, view: View
    ) {
        clickListener?.onAuthorClick(
            challengeParticipant, challengeParticipant.meta.author
        )
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        this.clickListener = itemClickListener
    }

    fun setItemListener(listener: ResultCallback?) {
        this.itemListener = listener
    }

    /**
     * Adapts the custom row view to DetailModule by casting itemView, which the constructor only
     * accepts as a ChallengeParticipantView.
     */
    class ParticipantViewHolder(itemView: ChallengeParticipantView)
        : RecyclerView.ViewHolder(itemView), DetailModule {

        fun bind(
            oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter,
            detailed: ChallengeParticipant
        ) {
            (itemView as ChallengeParticipantView).bind(
                oa, glideRequests, formatter, detailed
            )
        }

        fun setClickListener(listener: View.OnClickListener?) {
            (itemView as ChallengeParticipantView).setClickListener(listener)
        }

        fun setDividerVisible(visible: Boolean) {
            (itemView as ChallengeParticipantView).setDividerVisible(visible)
        }

        override fun bind(
            oa: OAX?, glideRequests: GlideRequests?, formatter: TextFormatter?, detailed: OoiDetailed?
        ) {
        }

        override fun setResultCallback(listener: ResultCallback?) {
            (itemView as ChallengeParticipantView).setItemListener(listener)
        }
    }
}

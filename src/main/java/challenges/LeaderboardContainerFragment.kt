/*
 * Hosts a challenge's leaderboard as a single child ChallengeParticipantsFragment under a toolbar,
 * and opens an author's page when a participant action arrives. onCreate must read the challenge
 * id before onCreateView builds the child from it.
 */
package challenges

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.extensions.canExecuteTransaction
import app.menu.OoiNavigator
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

class LeaderboardContainerFragment : ToolbarFragment(), ParticipantActionListener {

    private lateinit var challengeId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails with IllegalArgumentException when the arguments lack ooi_id, as when the fragment
        // is created without newInstance.
        challengeId = requireNotNull(arguments?.getString("ooi_id")) {
            "Must not be started without ooiId argument"
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val layoutHolder = LayoutHolder.inflate(
            R.layout.fragment_container_module, inflater, container
        )

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // The tag lookup keeps a child restored by the fragment manager after recreation instead
        // of adding a second one. When a transaction cannot run, no child is added in this call.
        if (canExecuteTransaction() && childFragmentManager.findFragmentByTag(
                FRAGMENT_TAG
            ) == null
        ) {
            // The child shows the same challenge with its preview turned off.
            val fragment = ChallengeParticipantsFragment().newBuilder()
                .withOoiId(challengeId)
                .withShowPreview(false)
                .build()
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, FRAGMENT_TAG)
                .commit()
        }

        markInsetsHandled(layoutHolder.view)

        return layoutHolder.view
    }

    override fun onParticipantAction(
        fragment: ChallengeParticipantsFragment, item: ChallengeParticipant, author: Author
    ) {
        // Only the author is used; the source fragment and participant are ignored.
        OoiNavigator.showAuthor(this, author)
    }

    companion object {
        private const val FRAGMENT_TAG = "challenge_leaderboard_fragment"

        @JvmStatic
        fun newInstance(ooiId: String): LeaderboardContainerFragment {
            val arguments = Bundle().apply {
                // Uses the same argument keys as ChallengeTracksFragment.newInstance, with the
                // leaderboard title as the module title.
                putInt("module_title_id", com.zendelix.navigation.R.string.challenge_leaderboard)
                putString("ooi_id", ooiId)
            }
            return LeaderboardContainerFragment().apply { this.arguments = arguments }
        }
    }
}

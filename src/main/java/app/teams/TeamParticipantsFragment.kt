/*
 * Shows a team activity's accepted participants as a header row, a divider and a clickable user
 * list. Arguments from newInstance are read in onCreate, where the participant list is required.
 * The header, divider and RecyclerView are added to the parent container in onCreateView, which
 * creates the adapter. onActivityCreated then asks the view model for the users and pushes each
 * result into that adapter. Tapping a row opens that user's profile, and "show all" opens the full
 * participants screen for the same activity.
 */
package app.teams

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.DisplayOptions
import com.zendelix.showcase.modules.UserProfileModule
import app.ui.OaxFragment
import app.paging.TreeItemAdapter
import app.viewmodel.UserListViewModel
import extensions.TextViewStyles
import formatting.TextFormatter
import display.DensityUtils
import colors.ColorResolver

class TeamParticipantsFragment : OaxFragment() {

    /**
     * Created in onCreate and used in onActivityCreated to load the User objects shown in the
     * list.
     */
    private lateinit var viewModel: UserListViewModel

    /**
     * Raw participant records from the arguments, with both accepted and unaccepted entries; only
     * accepted ones are loaded for display.
     */
    private lateinit var participants: List<TeamActivityParticipant>
    /**
     * Holds the id stored under USER_ID, which newInstance fills from organizerId; when null, no
     * users are loaded at all.
     */
    private var userId: String? = null
    private var currentUserIsOrganizer: Boolean = false

    private var recyclerView: RecyclerView? = null
    /**
     * Created in onCreateView and shared between the RecyclerView and the observer in
     * onActivityCreated, which is why it is a nullable field.
     */
    private var adapter: ParticipantAdapter? = null
        get() = field

    /**
     * Both labels have weight 1 and wrap_content width, so they share the row's spare width
     * equally; the "show all" label is aligned to the end of its half.
     */
    private fun createHeaderView() = LinearLayout(context).apply {

        orientation = LinearLayout.HORIZONTAL

        setVerticalGravity(Gravity.CENTER_VERTICAL)

        this@TeamParticipantsFragment.let {
            addView(
                TextView(this@TeamParticipantsFragment.context).apply {
                    text = resources.getString(com.zendelix.navigation.R.string.teamActivity_participants)

                    textSize = 16f

                    TextViewStyles.applyHeaderStyle(this)
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )

            addView(
                TextView(this@TeamParticipantsFragment.context).apply {
                    text = TextFormatter.from(context, com.zendelix.navigation.R.string.showAll).format()

                    gravity = Gravity.END
                    textSize = 16f
                    setTextColor(ColorResolver.getColor(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.progress_button_color_one))
                    isClickable = true
                    // Clicks go to onShowAllClicked, which needs OOI_ID in the arguments.
                    setOnClickListener(::onShowAllClicked)
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
        }
    }

    private fun onShowAllClicked(view: View) {
        // When the arguments hold no activity id, the click does nothing.
        arguments?.getString(OOI_ID)?.let { teamActivityId ->
            delegate.showFragment(
                TeamActivityParticipantsFragment.newInstance(
                    teamActivityId,
                    userId,
                    currentUserIsOrganizer
                ), null
            )
        }
    }

    /**
     * Runs after onCreateView, so the adapter already exists when results arrive; the safe call on
     * adapter still tolerates a null adapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Example: participants A (accepted), B (not accepted) and organizer O give the ids [A],
        // and then [A, O] are loaded.
        val participantsIds = participants.filter {
            it.isAccepted
        }.map {
            it.id
        }

        userId?.let { uid ->

            // The user stored under USER_ID is loaded together with the accepted participants
            val uids = participantsIds.plus(uid) ?: listOf(uid)

            // Every value the observed data emits replaces the whole list in the adapter.
            viewModel.loadUsers(uids).observe(lifecycleOwner) {
                adapter?.setParticipants(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast when the fragment was built without newInstance, because every later step
        // relies on the participant list.
        participants = BundleUtils.getTeamActivityParticipants(arguments, PARTICIPANT_LIST)
            ?: throw IllegalArgumentException("Instances of this fragment must be created using newInstance")

        userId = arguments?.getString(USER_ID)
        // A missing flag, or missing arguments, counts as "not organizer".
        currentUserIsOrganizer = arguments?.getBoolean(CURRENT_USER_IS_ORGANIZER) ?: false

        viewModel = ViewModelProvider(this).get(UserListViewModel::class.java)
    }

    /**
     * The header, divider and list are added straight into the container in that order, and the
     * inherited view from super is returned unchanged.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val res = super.onCreateView(inflater, container, savedInstanceState)

        container?.apply {
            addView(
                createHeaderView(),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The 16dp side margins and 10dp bottom margin are converted to pixels for the
                    // current screen density.
                    leftMargin = DensityUtils.dpToPx(requireContext(), 16f)
                    rightMargin = DensityUtils.dpToPx(requireContext(), 16f)
                    bottomMargin = DensityUtils.dpToPx(requireContext(), 10f)
                })
        }

        container?.apply {
            addView(
                DividerView(requireContext(), false, false),
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        recyclerView = RecyclerView(requireContext()).apply {
            // The fragment's adapter field is set first, and the RecyclerView's own adapter
            // property is then assigned from it, keeping both pointing to the same instance.
            this@TeamParticipantsFragment.adapter = ParticipantAdapter(requireContext()).also {
                // A tapped row passes its user id here, which opens that user's profile screen.
                it.setCallback { userId ->
                    delegate.showFragment(UserProfileModule.createForUserId(requireContext(), userId), null)
                }
            }
            adapter = this@TeamParticipantsFragment.adapter
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        }

        container?.apply {
            addView(
                recyclerView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        recyclerView?.addItemDecoration(
            TreeItemAdapter(
                requireContext(),
                DisplayOptions.newBuilder().setTextSize(8).setDrawablePadding(1).build()
            )
        )

        return res
    }

    /**
     * Looks up the image and text views once per inflated row so binding does not search the view
     * tree again.
     */
    class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(com.huawei.wearengine.R.id.image)
        val titleView: TextView = itemView.findViewById(com.huawei.wearengine.R.id.text)
    }

    class ParticipantAdapter(private val context: Context) : RecyclerView.Adapter<ParticipantViewHolder>() {

        /**
         * Backing list for the rows; it is only changed through setParticipants.
         */
        private val items = ArrayList<User>()

        /**
         * Stays null until setCallback is called, and until then taps on rows do nothing.
         */
        private var callback: ((userId: String) -> Unit)? = null

        private fun onParticipantClick(participant: User, view: View) {
            callback?.invoke(participant.id)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
            val item = items[position]

            holder.titleView.text = item.title

            // The image is forced to a square of the preview size, so the circle crop below yields
            // a round avatar.
            val dimensionPixelSize = holder.imageView.resources.getDimensionPixelSize(
                de.alpstein.alpregio.HistorischesWeserbergland.R.dimen.user_image_preview_size
            )
            holder.imageView.layoutParams.width = dimensionPixelSize
            holder.imageView.layoutParams.height = dimensionPixelSize
            // The default picture is set before Glide runs, so a reused row shows it instead of
            // the earlier user's image while the new one loads; it is also used when loading
            // fails.
            holder.imageView.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.user_profile_image_default)

            OAGlide.with(context)
                .load(OAImage.builder(item.primaryImage).smallSquare().build())
                .priority(Priority.LOW)
                .placeholder(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.user_profile_image_default)
                .error(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.user_profile_image_default)
                .circleCrop()
                .into(holder.imageView)

            // The listener is replaced on every bind so it captures the user now shown in this
            // row.
            holder.itemView.setOnClickListener { view ->
                this.onParticipantClick(item, view)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
            return ParticipantViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    de.alpstein.alpregio.HistorischesWeserbergland.R.layout.list_item_generic_items_module,
                    parent,
                    false
                )
            )
        }

        fun setCallback(callback: (userId: String) -> Unit) {
            this.callback = callback
        }

        /**
         * Clears and refills the list, then redraws every row; an empty list leaves the view with
         * no rows.
         */
        fun setParticipants(participants: List<User>) {
            items.clear()
            items.addAll(participants)
            notifyDataSetChanged()
        }
    }

    companion object {
        private const val OOI_ID = "ooi_id"
        private const val PARTICIPANT_LIST = "participants_list"
        private const val USER_ID = "user_id"
        private const val CURRENT_USER_IS_ORGANIZER = "current_user_is_organizer"

        /**
         * The organizer id is stored under USER_ID, so the fragment later loads the organizer
         * along with the accepted participants.
         */
        fun newInstance(
            teamActivityId: String,
            participants: List<TeamActivityParticipant>,
            organizerId: String?,
            currentUserIsOrganizer: Boolean
        ) = TeamParticipantsFragment().apply {
            arguments = Bundle().apply {
                putString(OOI_ID, teamActivityId)
                BundleUtils.putTeamActivityParticipants(this, PARTICIPANT_LIST, participants)
                putString(USER_ID, organizerId)
                putBoolean(CURRENT_USER_IS_ORGANIZER, currentUserIsOrganizer)
            }
        }
    }
}

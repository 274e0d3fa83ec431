/*
 * Shows one user's completed challenges in a RecyclerView, split into sections by the year each
 * challenge was achieved. onCreate requires a user_id argument. onCreateView builds the list and
 * picks a data source: the shared current-user data for the own profile, or a load by id through
 * the view model otherwise. Each delivered user is grouped by year in showAchievements and handed
 * to the adapter. The adapter flattens the groups into one list of year headers and achievement
 * rows.
 */
package challenges

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.annotation.Keep
import app.ui.binding.LayoutHolder
import com.bumptech.glide.Priority
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.Achievement
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.DisplayOptions
import com.zendelix.showcase.framework.ToolbarFragment
import formatting.DateFormatter
import formatting.parseTimestamp
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.paging.TreeItemAdapter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import display.DensityUtils
import app.viewmodel.SharedUserViewModel
import app.viewmodel.UserProfileViewModel
import com.zendelix.navigation.R as NavigationR
import com.zendelix.skyline.R as SkylineR

/**
 * Displays the completed challenges of one user, grouped by year.
 */
class ChallengesCompletedListFragment : ToolbarFragment() {

    /**
     * These are set in onCreate and onCreateView and stay null until then.
     */
    private var recyclerView: RecyclerView? = null
    private var adapter: ChallengesCompletedAdapter? = null
    private var viewModel: UserProfileViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // check for user id first
        arguments?.getString(ARG_USER_ID)
            ?: throw RuntimeException("Cant be started without id argument")

        // onCreate above throws a RuntimeException when user_id is absent, before the view model
        // exists, so later reads of that argument in onCreateView find a value.
        viewModel = ViewModelProvider(this).get(UserProfileViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_challenges_completed_list,
            inflater,
            container
        )

        setupToolbar(holder.findView(R.id.toolbar) as Toolbar?)

        // A new adapter is made for every view creation, so data arrives again through the
        // observers registered below.
        adapter = ChallengesCompletedAdapter(requireContext())

        recyclerView = holder.findView(SkylineR.id.recycler_view) as RecyclerView?
        recyclerView?.addItemDecoration(
            TreeItemAdapter(
                requireContext(),
                DisplayOptions.newBuilder().setTextSize(32).setVerified(true).build()
            )
        )

        val padding = DensityUtils.dpToPx(requireContext(), 16f)
        recyclerView?.setPadding(
            0,
            padding,
            0,
            padding
        )
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter
        // The own-profile path is taken when the flag is true or missing; only an explicit false
        // loads the user by id.
        if (arguments?.getBoolean(ARG_OWN_PROFILE_REF_TAG, true) != false) {
            SharedUserViewModel.userFor(this).observe(viewLifecycleOwner, this::showAchievements)

        } else {
            // Observing with viewLifecycleOwner stops updates when the view is destroyed, so the
            // adapter field is not fed after that.
            arguments?.getString(ARG_USER_ID)?.let { userId ->
                viewModel?.loadUser(userId)?.observe(viewLifecycleOwner) { user ->
                    showAchievements(user)
                }
            }
        }
        // The layout's own bottom padding is kept, and the system-bar inset is added on top of it.
        applyInsetsBottom(holder.view)
        return holder.view
    }

    /**
     * Pads the bottom of [view] by the system bars' inset, so the last rows can scroll clear of
     * the navigation bar.
     */
    private fun applyInsetsBottom(view: View) {
        // The padding is read once, before any insets arrive, so repeated inset dispatches replace
        // the extra amount instead of adding up. For example, a base of 8 px with a 48 px inset
        // always gives 56 px.
        val basePadding = view.paddingBottom
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bottom = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, basePadding + bottom)
            // The insets are returned unchanged, so child views still receive them.
            insets
        }
    }

    /**
     * A null user is ignored, which leaves the list showing whatever it last had.
     */
    private fun showAchievements(user: User?) {
        if (user == null) return

        val achievements = user.getAchievements()

        // map achievements by year
        val groupedAchievements = achievements
            .groupBy { achievement ->
                val date = formatting.parseTimestamp(achievement.achievedAt) ?: 0L
                // Achievements are keyed by a four-digit year string formatted in the default time
                // zone and locale. A missing timestamp becomes 0, the epoch, and falls into 1970,
                // or 1969 in zones west of UTC. groupBy keeps the order in which each year first
                // appears and does not sort the years.
                val pattern = "yyyy"
                val simpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
                simpleDateFormat.format(Date(date))
            }

        // This hands the grouped data to the adapter, which replaces everything it currently
        // shows.
        adapter?.setGroupedAchievements(groupedAchievements)
    }

    class ChallengesCompletedAdapter(context: Context) :
        RecyclerView.Adapter<ChallengesCompletedAdapter.ChallengesViewHolder>() {

        /**
         * Glide requests are bound to the context passed in, and that context is the fragment's
         * requireContext().
         */
        private val glideRequests: GlideRequests =
            OAGlide.with(context)
        /**
         * These are arbitrary but distinct type ids that keep the two row kinds apart.
         */
        private val headerViewType = 110
        private val achievementViewType = 111

        // year headers (String) followed by the achievements of that year
        private var items: List<Any> = emptyList()

        override fun getItemCount(): Int = items.size

        /**
         * Strings are always year headers and Achievements are always badge rows; any other item
         * throws.
         */
        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is String -> headerViewType
            is Achievement -> achievementViewType
            else -> {
                throw ClassCastException("Unknown viewType")
            }
        }

        override fun onBindViewHolder(holder: ChallengesViewHolder, position: Int) {
            when (holder.itemViewType) {
                // The casts hold because onCreateViewHolder builds the view class that matches
                // each type id.
                headerViewType -> (holder.itemView as HeaderView).setTitle(items[position] as String)
                achievementViewType -> (holder.itemView as AchievementsView).bind(
                    glideRequests,
                    items[position] as Achievement
                )
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChallengesViewHolder {
            val itemView = when (viewType) {
                headerViewType -> HeaderView(parent.context)
                achievementViewType -> AchievementsView(parent.context)
                else -> {
                    throw ClassCastException("Unknown viewType")
                }
            }

            return ChallengesViewHolder(itemView)
        }

        /**
         * The map is flattened in iteration order, with each year followed by its achievements.
         * For example, {"2023": [a, b], "2022": [c]} gives ["2023", a, b, "2022", c], which is 5
         * items.
         */
        fun setGroupedAchievements(achievements: Map<String, List<Achievement>>) {
            val newItems = mutableListOf<Any>()
            achievements.forEach { entry ->
                val year = entry.key
                newItems.addAll(listOf(year) + entry.value)
            }
            items = newItems
            // The whole list is replaced, so a full refresh is sent instead of item-level changes.
            notifyDataSetChanged()
        }

        /**
         * This is a plain white row with one 18 sp medium-weight black title, padded 16 dp on each
         * side.
         */
        class HeaderView(context: Context) : LinearLayout(context) {
            var titleView: TextView

            init {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                setBackgroundColor(ContextCompat.getColor(context, NavigationR.color.oa_white))

                titleView = TextView(context).apply {
                    setTextColor(ContextCompat.getColor(context, NavigationR.color.oa_black))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    val padding = DensityUtils.dpToPx(context, 16f)
                    setPadding(padding, 0, padding, 0)

                }

                addView(titleView)
            }

            fun setTitle(title: String) {
                titleView.text = title
            }
        }

        class AchievementsView(context: Context) : LinearLayout(context) {

            var badgeView: ImageView
            var title: TextView
            var completedDate: TextView

            init {
                // With attachToRoot set to true, inflate returns this view, so the lookups below
                // search the rows it just added.
                val contentView = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_challenges_badges, this, true)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                badgeView = contentView.findViewById(R.id.badge_image)
                title = contentView.findViewById(R.id.challenge_name)
                completedDate = contentView.findViewById(R.id.completed_date)
            }

            /**
             * Rows are recycled, so every field must be reset here, including the badge image.
             */
            fun bind(
                glideRequests: GlideRequests,
                achievement: Achievement
            ) {
                title.text = achievement.title
                // A missing timestamp shows as the epoch date in the long date style of the
                // default locale.
                val date = formatting.parseTimestamp(achievement.achievedAt) ?: 0L
                this.completedDate.text =
                    DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                        .format(Date(date))

                val badgeImage = achievement.getAchievement().images.firstOrNull()
                // Clearing first cancels any Glide load still pending from an earlier binding of
                // this recycled view, so it cannot overwrite the default badge.
                if (badgeImage == null) {
                    glideRequests.clear(this.badgeView)
                    this.badgeView.setImageResource(R.drawable.ic_badge_default)
                    return
                }
                // Only the first image is used; it is shown circle-cropped, at low priority, with
                // the default badge while loading and on error.
                glideRequests
                    .load(
                        OAImage.builder(badgeImage as IdObject).build()
                    )
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.ic_badge_default)
                    .error(R.drawable.ic_badge_default)
                    .circleCrop()
                    .into(this.badgeView)
            }
        }

        class ChallengesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }


    companion object {

        /**
         * These are the argument keys; onCreate requires user_id, and a missing own-profile flag
         * counts as true.
         */
        private const val ARG_USER_ID = "user_id"
        private const val ARG_OWN_PROFILE_REF_TAG = "arg_own_profile_ref_tag"

        @Keep
        fun newInstance(userId: String, isOwnProfile: Boolean = true): ChallengesCompletedListFragment {
            val args = Bundle()
            // The title resource id is stored under "module_title_id" next to the user arguments.
            args.putInt("module_title_id", NavigationR.string.community_achievements)
            args.putString(ARG_USER_ID, userId)
            args.putBoolean(ARG_OWN_PROFILE_REF_TAG, isOwnProfile)

            return ChallengesCompletedListFragment().apply {
                arguments = args
            }
        }
    }
}

/*
 * Builds a badge section for the challenges linked to one item. The item snippet arrives in the
 * fragment arguments, written by the companion factory and read in onCreate. Once the activity
 * exists, the view model's related-challenges data is observed, and each non-null emission goes to
 * showChallenges. That method keeps only Challenge entries. It appends either a wrapping row of
 * round badge icons for two or more, or a single row with icon, title and progress for one, and
 * then a divider. A click on the whole section opens that challenge's details or a list of
 * challenges for the item.
 */
package challenges

import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.ProgressIndicatorButton
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import app.snippets.SnippetListFragment
import app.viewmodel.RelatedChallengesViewModel
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import kotlin.math.roundToInt
import colors.ColorResolver
import display.DensityUtils

/**
 * Shows the badges of the challenges related to an item; a single challenge is shown with its title and progress.
 */
class ChallengeBadgesFragment : BaseFragment(), Observer<List<OoiDetailed>?> {

    /**
     * Created in onCreate and scoped to this fragment; it supplies the related-challenges data
     * observed in onActivityCreated.
     */
    private lateinit var viewModel: RelatedChallengesViewModel

    /**
     * Item whose challenges are shown; read from the arguments in onCreate and reused as the list
     * source in onSectionClick.
     */
    private lateinit var ooiSnippet: OoiSnippet

    /**
     * Root view returned by onCreateView; showChallenges appends rows, the divider and the click
     * listener to it, and the safe calls skip all of that while it is null.
     */
    private var badgeContainer: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the key the companion factory writes; a fragment built without that argument fails
        // here with IllegalArgumentException.
        ooiSnippet = BundleUtils.getOoiSnippet(arguments, "ooi_snippet")
                ?: throw IllegalArgumentException("Must not be started without ooiId argument")

        viewModel = ViewModelProvider(this).get(RelatedChallengesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // The root is built in code rather than inflated, and is kept as badgeContainer so later
        // data can be appended to it.
        return LinearLayout(context).also {
            it.orientation = LinearLayout.VERTICAL
            it.setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
            badgeContainer = it
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This fragment is its own observer, so each emission arrives in onChanged.
        viewModel.relatedChallengesFor(ooiSnippet).observe(lifecycleOwner, this)
    }

    override fun onChanged(ooiDetailedList: List<OoiDetailed>?) {
        // A null list is ignored and leaves the section as it was.
        ooiDetailedList?.let { showChallenges(ooiDetailedList) }
    }

    fun showChallenges(ooiDetailedList: List<OoiDetailed>) {
        val challenges = arrayListOf<Challenge>()
        // Entries of other OoiDetailed types are dropped; only Challenge instances count toward
        // the size checks below.
        ooiDetailedList.forEach {
            (it as? Challenge)?.let { challenge -> challenges.add(challenge) }
        }

        // With no challenges nothing is added: no row, no divider and no click listener.
        if (challenges.isEmpty()) {
            return
        }

        val horizontalPadding: Int = DensityUtils.dpToPx(requireContext(), 16f)
        val verticalPadding: Int = DensityUtils.dpToPx(requireContext(), 12f)

        // Two or more challenges give an icon-only row; exactly one falls to the detailed layout
        // in the else branch.
        if (challenges.size > 1) {
            // Wrapping onto new lines with each line centered lets any number of badges fit the
            // width.
            val badgeRow = FlexboxLayout(context).apply {
                flexWrap = FlexWrap.WRAP
                flexDirection = FlexDirection.ROW
                justifyContent = JustifyContent.CENTER
                alignItems = AlignItems.BASELINE
                setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            }

            // A challenge whose first profile badge has no primary image id is skipped, so the row
            // may hold fewer icons than there are challenges.
            challenges.forEach { challenge ->
                val badgeId = challenge.profileBadges?.firstOrNull()?.primaryImage?.id ?: return@forEach

                val iconSize = DensityUtils.dpToPx(requireContext(), 36f)
                val imageView = ImageView(context).apply {
                    layoutParams = FlexboxLayout.LayoutParams(iconSize, iconSize).also {
                        // The right margin reuses the 12 dp vertical padding; there is 6 dp of
                        // margin above and below.
                        it.rightMargin = verticalPadding
                        it.topMargin = DensityUtils.dpToPx(requireContext(), 6f)
                        it.bottomMargin = DensityUtils.dpToPx(requireContext(), 6f)
                    }
                }
                badgeRow.addView(imageView)

                // Loads at low priority and crops to a circle; the default badge drawable shows
                // while loading and on failure.
                OAGlide.with(requireContext())
                        .load(OAImage.builder(badgeId).build())
                        .placeholder(AppR.drawable.ic_badge_default)
                        .error(AppR.drawable.ic_badge_default)
                        .circleCrop()
                        .priority(Priority.LOW)
                        .into(imageView)
            }
            // The row spans the container width and takes only the height its wrapped lines need.
            badgeContainer?.addView(badgeRow,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            // If we only have a single challenge, show details
            LinearLayout(context).apply {
                // Inside this apply block, bare addView calls add to the new row, not to
                // badgeContainer.
                orientation = LinearLayout.HORIZONTAL
                setVerticalGravity(Gravity.CENTER_VERTICAL)
                setPadding(horizontalPadding,
                        verticalPadding,
                        horizontalPadding,
                        verticalPadding)

                // Runs once here; if the badge has no image id, return@forEach skips the icon,
                // title and progress, which leaves an empty padded row.
                challenges.forEach { challenge ->
                    val badgeId = challenge.profileBadges?.firstOrNull()?.primaryImage?.id
                            ?: return@forEach

                    val iconSize = DensityUtils.dpToPx(requireContext(), 36f)
                    val imageView = ImageView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
                    }

                    addView(imageView, iconSize, iconSize)

                    OAGlide.with(requireContext())
                            .load(OAImage.builder(badgeId).build())
                            .placeholder(AppR.drawable.ic_badge_default)
                            .circleCrop()
                            .priority(Priority.LOW)
                            .into(imageView)

                    TextView(context).apply {
                        text = challenge.title
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                        setPadding(DensityUtils.dpToPx(context, 20f), 0, DensityUtils.dpToPx(context, 4f), 0)
                        ellipsize = TextUtils.TruncateAt.END
                        maxLines = 1
                        // Here this is the TextView, while addView resolves to the enclosing row;
                        // weight 1 gives the title the width left beside the icon and the trailing
                        // control.
                        addView(this, LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            weight = 1f
                        })
                    }

                    val progress = challenge.challengeParticipant?.progress?.percentageCompleted
                    // Rounding decides the case: 99.5 becomes 100 and shows the done button, while
                    // 99.4 becomes 99 and shows the progress indicator; a null progress shows
                    // neither.
                    if (progress != null && progress.roundToInt() >= 100) {
                        // The themed context gives the button the blue-gray button style.
                        StandardButton(ContextThemeWrapper(
                                context, AppR.style.AppTheme_Base_BlueGrayButton), null).apply {
                            addView(this, LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT))
                            gravity = Gravity.CENTER
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            text = resources.getString(R.string.done)
                            setCompoundDrawablesRelative(
                                    ColorResolver.getDrawable(context, AppR.drawable.ic_checkmark_white_24dp),
                                    null, null, null)
                        }
                    } else if (progress != null) {
                        val progressIndicatorButton = ProgressIndicatorButton(requireContext())
                        val width = DensityUtils.dpToPx(requireContext(), 80f)
                        val height = DensityUtils.dpToPx(requireContext(), 30f)
                        // The indicator gets a fixed 80 by 30 dp slot.
                        addView(progressIndicatorButton, LinearLayout.LayoutParams(width, height))

                        val percentageCompleted = challenge.challengeParticipant?.progress?.percentageCompleted?.roundToInt() ?: 0

                        progressIndicatorButton.setPercentage(percentageCompleted)
                    }
                }
                // The row is attached to the container only after all its children are added.
                badgeContainer?.addView(this, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }

        // Inflated with badgeContainer as parent, so the divider is appended below the content
        // just added.
        View.inflate(context, AppR.layout.view_divider_line, badgeContainer)
        // The listener covers the whole container and captures the list filtered in this call.
        badgeContainer?.setOnClickListener { onSectionClick(challenges, view = it) }
    }

    private fun onSectionClick(challenges: ArrayList<Challenge>, view: View) {
        // One challenge opens its details by id and type; otherwise a list of challenges is shown.
        if (challenges.size == 1) {
            delegate.showFragment(
                    OoiDetailsFragment.newInstanceForType(challenges[0].id,
                            challenges[0].type),
                    null)
        } else {
            val title = getString(R.string.challenges)
            // The list is sourced from ooiSnippet, with items clickable but not long-clickable.
            delegate.showFragment(MapListModuleFragment.newInstanceSimple(
                    title, SnippetListFragment.newBuilder()
                    .setSnippetSource(ooiSnippet)
                    .setItemsClickableAndLongClickable(true, false)
            ), null)
        }
    }

    companion object BadgesFragmentFactory {

        /**
         * Stores the snippet under the key onCreate reads, so a fragment made here passes that
         * check.
         */
        fun newInstance(ooiSnippet: OoiSnippet): ChallengeBadgesFragment {
            val arguments = Bundle()
            BundleUtils.put(arguments, "ooi_snippet", ooiSnippet)
            return ChallengeBadgesFragment().apply {
                setArguments(arguments)
            }
        }

    }
}

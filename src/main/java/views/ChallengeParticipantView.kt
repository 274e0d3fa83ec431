/*
 * Creates every child view once in init and only updates their contents later. The result is a
 * hidden divider above a horizontal row of position, image, name and progress. bind can run again
 * on the same view for another participant, so each field it touches is either set or reset. A
 * divider tap reaches the ResultCallback given to setItemListener, while setClickListener covers
 * only the image and the name. getSharedElements checks the image's transition name, which bind
 * sets, against the name worked out for the participant it is asked about.
 */
package views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import comments.SharedElementTransitions
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import formatting.TextFormatter
import kotlin.math.roundToInt

/**
 * One row of a challenge leaderboard: the participant's position, profile image and name, and how much of the
 * challenge they completed. A divider ("…") above the row marks a gap in the positions; tapping it asks for the
 * whole leaderboard.
 */
class ChallengeParticipantView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Shown only when the caller calls setDividerVisible(true). A tap on it goes to itemListener
     * as OPEN_CHALLENGES_LEADERBOARD.
     */
    private val divider = TextView(context)
    private val positionText = TextView(context)
    private val authorImage = ImageView(context)
    private val authorNameText = TextView(context)
    private val progressText = TextView(context)
    /**
     * Null until setItemListener is called. The divider's click lambda reads this field at tap
     * time, so the listener can be set or replaced after init, and taps while it is null do
     * nothing.
     */
    private var itemListener: ResultCallback? = null

    init {
        orientation = VERTICAL
        val padding = DensityUtils.dpToPx(context, 16f)

        divider.text = "\u2026"
        divider.gravity = Gravity.CENTER
        divider.setPadding(padding, padding / 2, padding, padding / 2)
        divider.setTextColor(ContextCompat.getColor(context, R.color.oa_gray_57))
        // GONE rather than INVISIBLE, so a row without a gap marker takes no space for the
        // divider.
        divider.visibility = View.GONE
        divider.setOnClickListener { itemListener?.onResult(OoiAction.OPEN_CHALLENGES_LEADERBOARD) }
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(padding, padding / 2, padding, padding / 2)

        positionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // A minimum width keeps the images and names of all rows in one column, whether a position
        // has one digit or three.
        positionText.minWidth = DensityUtils.dpToPx(context, 32f)
        row.addView(positionText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        val imageSize = DensityUtils.dpToPx(context, 40f)
        row.addView(authorImage, LayoutParams(imageSize, imageSize).apply { marginEnd = padding })

        authorNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // A width of 0 with weight 1 gives the name all space left over by the position, the image
        // and the progress, so a long name cannot push the progress text out of the row.
        row.addView(authorNameText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        row.addView(progressText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = padding })

        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, participant: ChallengeParticipant) {
        positionText.text = participant.leaderboardPosition.toString()

        val author = participant.meta?.author
        // With no author the name is cleared to an empty string, so a reused row does not keep the
        // previous participant's name.
        authorNameText.text = author?.name ?: ""

        val profileImageId = author?.profileImageId
        // The transition name is set even when there is no profile image, from the participant id
        // and the possibly null image id. getSharedElements later compares against exactly this
        // value.
        ViewCompat.setTransitionName(authorImage, SharedElementTransitions.createTransitionName(participant.id, profileImageId))
        if (profileImageId != null) {
            glideRequests.load(OAImage.builder(profileImageId).smallSquare().build()).into(authorImage)
        } else {
            // Clearing the Glide request stops a load still running for an earlier participant
            // from landing in this image. Setting a null drawable then empties the view.
            glideRequests.clear(authorImage)
            authorImage.setImageDrawable(null)
        }

        // The share of the challenge completed in percent, e.g. 45.6 as "46 %".
        val percentage = participant.progress?.percentageCompleted
        // The no-break space keeps the number and "%" on one line. A missing progress clears the
        // text. roundToInt rounds halves up, so 99.5 shows as "100 %".
        progressText.text = if (percentage != null) "${percentage.roundToInt()}\u00A0%" else ""
    }

    /**
     * The listener gets taps on the profile image and the name.
     */
    fun setClickListener(listener: View.OnClickListener?) {
        authorImage.setOnClickListener(listener)
        authorNameText.setOnClickListener(listener)
        // The clickable flags are set explicitly because passing a null listener to
        // setOnClickListener does not make a view unclickable again.
        authorImage.isClickable = listener != null
        authorNameText.isClickable = listener != null
    }

    fun setDividerVisible(visible: Boolean) {
        divider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setItemListener(listener: ResultCallback?) {
        itemListener = listener
    }

    /**
     * The profile image, for a transition to the author's page, when this row shows [participant].
     */
    fun getSharedElements(participant: ChallengeParticipant): List<Pair<View, String>> {
        // The saved name matches only while this row is still bound to the same participant and
        // image. After the view is rebound to someone else, the list is empty.
        val transitionName = ViewCompat.getTransitionName(authorImage)
        return if (transitionName != null &&
            transitionName == SharedElementTransitions.createTransitionName(participant.id, participant.meta?.author?.profileImageId)
        ) {
            // The cast makes the pair's type Pair<View, String>, as the return type needs.
            listOf(Pair(authorImage as View, transitionName))
        } else {
            emptyList()
        }
    }
}

/*
 * Binds a challenge snippet into a card: handle passes it to bindChallenge, which loads the first
 * profile badge into the logo, picks the title from a goal template or the plain title, marks
 * sponsored challenges with a label badge and shows the teaser. scheduleLayout runs for any
 * snippet type and puts the category title into the description only when the type is not
 * CHALLENGE. setActionListener only stores the listener; nothing in this class invokes it.
 */
package app.snippet.view

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.snippets.SnippetActionListener
import challenges.ChallengeFormatter
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.snippet.TextViewHelper
import com.zendelix.navigation.R as NavigationR

class ChallengeHolder(contentView: ConstraintLayout) : BaseSnippetViewHolder(contentView) {
    var listener: SnippetActionListener? = null
    private var logoImage: ImageView? = null
    private var descriptionText: TextView? = null

    init {
        // Both lookups may return null if the layout lacks these ids, which is why every later use
        // goes through a safe call.
        logoImage = contentView.findViewById(R.id.logo_image)
        descriptionText = contentView.findViewById(R.id.description)
    }

    private fun bindChallenge(challengeSnippet: ChallengeSnippet) {
        val challengeFormatter = ChallengeFormatter(context)

        // Only the first badge is used; a null or empty list, a missing image or a missing id all
        // lead to the fallback branch.
        val badgeImage = challengeSnippet.profileBadges
            ?.firstOrNull()?.primaryImage?.id

        if (badgeImage != null) {
            logoImage?.let { imageView ->
                OAGlide.with(context)
                    .load(OAImage.builder(badgeImage).build())
                    .placeholder(R.drawable.ic_badge_default)
                    .error(R.drawable.ic_badge_default)
                    .circleCrop()
                    .priority(Priority.LOW)
                    .into(imageView)
            }
        } else {
            // Clearing the view first cancels any earlier load still pending for a recycled view,
            // so it cannot land after the image is removed.
            logoImage?.let { imageView ->
                OAGlide.with(context).clear(imageView)
                imageView.setImageDrawable(null)
            }
            logoImage?.setBackgroundResource(R.drawable.ic_badge_default)
        }

        // With a template title, the goal is filled into it by the formatter; otherwise the plain
        // title is shown unchanged.
        if (challengeSnippet.templateTitle != null) {
            titleView.text = challengeFormatter.fillGoalTitle(
                challengeSnippet.templateTitle,
                challengeSnippet.goal
            )
        } else {
            titleView.text = challengeSnippet.title
        }

        // An empty sponsoredBy string counts as not sponsored, so no badge is added.
        if (challengeSnippet.sponsoredBy != null && !challengeSnippet.sponsoredBy.isEmpty()) {
            TextViewHelper.showLabelBadge(
                context,
                titleView,
                context.getString(NavigationR.string.sponsored),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, R.color.oa_gray_27)
            )
        }

        // A null teaser becomes an empty string, so text from a previous binding is always
        // overwritten.
        descriptionText?.text = challengeSnippet.teaserText.orEmpty()
    }

    override fun handle(challengeSnippet: ChallengeSnippet) {
        bindChallenge(challengeSnippet)
    }

    override fun scheduleLayout(ooiSnippet: OoiSnippet) {
        super.scheduleLayout(ooiSnippet)

        // For challenges the teaser set in bindChallenge is kept; every other type gets its
        // category title, or an empty string if there is none.
        if (ooiSnippet.type !== OoiType.CHALLENGE) {
            descriptionText?.text =
                ooiSnippet.category?.title.orEmpty()
        }
    }

    override fun setActionListener(listener: SnippetActionListener) {
        this.listener = listener
    }
}

/*
 * Binds a profile's follow state to Android views: whether the follow or following button shows
 * and with which label, and followers and following counts shown as a label plus a colored number.
 * updateFollowButtons and updateFollowCounts apply the same gates first. A snippet that is neither
 * a user nor an organization, a block in either direction, or a user with following disabled hides
 * everything. Past those gates, both query the follow repositories obtained from
 * RepositoryManager. Counts for the logged-in user arrive through asynchronous count requests
 * routed to bindFollowersCount and bindFollowingCount, while other profiles' counts come from the
 * snippet's stats and are adjusted locally. Every count view is shown or hidden by bindCount.
 */
package app.social.follow

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.navigation.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.ProfilePrivacyState
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.framework.views.StandardButton

/**
 * Holds no state; every method writes straight into the views it is given, and view parameters are
 * nullable so callers pass only the views their layout has.
 */
object FollowStateBinder {

    /**
     * Used as the callback target for the logged-in user's follower count; a null count is treated
     * as 0 when bindCount decides whether to hide the view.
     */
    fun bindFollowersCount(
        context: Context,
        textView: TextView?,
        onClickListener: View.OnClickListener?,
        hideIfZero: Boolean,
        rootView: View?,
        layoutFollowTexts: ViewGroup?,
        followersCount: Int?
    ) {
        // The trailing space separates the label from the number appended after it.
        val followersText = SpannableString("${context.getString(R.string.followers)} ")
        val followersCountSpannable = SpannableString(followersCount.toString()).apply {
            // The span covers the whole count string, from 0 to its length, so only the number is
            // colored and the label keeps the text view's own color.
            setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_27)),
                0,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        val followersSpannable = SpannableStringBuilder()
            .append(followersText)
            .append(followersCountSpannable)

        // The hide decision uses the count, not the text, so a null count with hideIfZero set
        // hides the view like a 0 does.
        bindCount(textView, followersSpannable, followersCount ?: 0, onClickListener, hideIfZero)

        // if one of the counts is available, make the section visible
        if (textView != null && textView.visibility == View.VISIBLE) {
            rootView?.visibility = View.VISIBLE
            layoutFollowTexts?.visibility = View.VISIBLE
        }
    }

    /**
     * Same construction as bindFollowersCount, for the number of profiles being followed, and
     * likewise used as an asynchronous callback target.
     */
    fun bindFollowingCount(
        context: Context,
        textView: TextView?,
        onClickListener: View.OnClickListener?,
        hideIfZero: Boolean,
        rootView: View?,
        layoutFollowTexts: ViewGroup?,
        followingCount: Int?
    ) {
        val followingText = SpannableString("${context.getString(R.string.following)} ")
        val followingCountSpannable = SpannableString(followingCount.toString()).apply {
            setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_27)),
                0,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        val followingSpannable = SpannableStringBuilder()
            .append(followingText)
            .append(followingCountSpannable)

        bindCount(textView, followingSpannable, followingCount ?: 0, onClickListener, hideIfZero)

        // if one of the counts is available, make the section visible
        if (textView != null && textView.visibility == View.VISIBLE) {
            rootView?.visibility = View.VISIBLE
            layoutFollowTexts?.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the view only when the count is exactly 0 and hideIfZero is set; any other value,
     * including 0 with hideIfZero false, shows the view. For example, count 0 with hideIfZero
     * false shows the label followed by 0.
     */
    fun bindCount(
        textView: TextView?,
        spannableBuilder: SpannableStringBuilder,
        count: Int,
        onClickListener: View.OnClickListener?,
        hideIfZero: Boolean,
    ) {
        if (count == 0 && hideIfZero) {
            // When hidden, the previous text and click listener are left in place.
            textView?.visibility = View.GONE
        } else {
            textView?.visibility = View.VISIBLE
            textView?.text = spannableBuilder
            // The listener is replaced on every bind, so passing null clears a listener set
            // earlier.
            textView?.setOnClickListener(onClickListener)
        }
    }

    /**
     * At most one of the two buttons ends up visible. The checks run in this order: unsupported
     * snippet, own profile, blocking or following disabled, then follow state; each early exit
     * hides both buttons.
     */
    fun updateFollowButtons(
        context: Context,
        snippet: OoiSnippet?,
        buttonFollow: StandardButton?,
        buttonFollowOnClickListener: View.OnClickListener?,
        buttonIsFollowing: StandardButton?,
        buttonIsFollowingOnClickListener: View.OnClickListener?,
    ) {
        if (snippet == null
            || (snippet.type != OoiType.ORGANIZATION && snippet.type != OoiType.USER)
        ) {
            buttonFollow?.visibility = View.GONE
            buttonIsFollowing?.visibility = View.GONE
            return
        }

        val sdk = RepositoryManager.instance(context)
        // hide follow buttons if these ooi snippets belong to the logged in user
        if (sdk.userProfile.isLocalUser(snippet.id)) {
            buttonFollow?.visibility = View.GONE
            buttonIsFollowing?.visibility = View.GONE
            return
        }

        // Hide the buttons if the other user blocks us OR is blocked by us
        val isBlocked = sdk.socialBlockers.isBlocker(snippet)
        val isBlocking = sdk.socialBlocking.isBlocking(snippet)

        // Hide the buttons if the other user has disabled following
        val isFollowingDisabled =
            snippet is UserSnippet && (snippet).hasProfilePrivacyState(ProfilePrivacyState.FOLLOWING_DISABLED)

        if (isBlocked || isBlocking || isFollowingDisabled) {
            buttonFollow?.visibility = View.GONE
            buttonIsFollowing?.visibility = View.GONE
            return
        }

        // Follow state comes from the local following repository, not from the snippet's flags, so
        // the button reflects follows made after the snippet was loaded.
        if (sdk.socialFollowing.isFollowing(snippet)) {
            buttonFollow?.visibility = View.GONE
            // The hidden button is also made non-clickable, so it cannot fire its listener.
            buttonFollow?.isClickable = false
            buttonIsFollowing?.visibility = View.VISIBLE
            // The label is set on every bind, since a recycled view may carry another label.
            buttonIsFollowing?.text = context.getString(R.string.following)
            buttonIsFollowing?.isClickable = true
            buttonIsFollowing?.setOnClickListener(buttonIsFollowingOnClickListener)
        } else {
            buttonFollow?.visibility = View.VISIBLE
            buttonFollow?.isClickable = true
            buttonIsFollowing?.visibility = View.GONE
            buttonIsFollowing?.isClickable = false

            // Someone who follows the logged in user gets a "follow back" text
            if (sdk.socialFollowers.isFollower(snippet)) {
                buttonFollow?.text = context.getString(R.string.follow_back)
            } else {
                buttonFollow?.text = context.getString(R.string.follow)
            }
            buttonFollow?.setOnClickListener(buttonFollowOnClickListener)
        }
    }

    /**
     * All view parameters default to null, so a caller can update only the parts of the layout it
     * has.
     */
    fun updateFollowCounts(
        context: Context,
        snippet: OoiSnippet?,
        rootView: View? = null,
        layoutFollowTexts: ViewGroup? = null,
        textFollowers: TextView? = null,
        onClickListenerTextFollowers: View.OnClickListener? = null,
        textFollowing: TextView? = null,
        onClickListenerTextFollowing: View.OnClickListener? = null,
        /* Hide the view if it shows a 0 */
        hideIfZero: Boolean = false,
    ) {
        if (snippet == null
            || (snippet.type != OoiType.ORGANIZATION && snippet.type != OoiType.USER)
        ) {
            rootView?.visibility = View.GONE
            layoutFollowTexts?.visibility = View.GONE
            textFollowers?.visibility = View.GONE
            textFollowing?.visibility = View.GONE
            return
        }

        // Hide the stats if the other user blocks us OR is blocked by us
        val isBlocking = RepositoryManager.instance(context).socialBlocking.isBlocking(snippet)
        val isBlocked = RepositoryManager.instance(context).socialBlockers.isBlocker(snippet)

        // Hide the stats if the other user has disabled following
        val isFollowingDisabled =
            snippet is UserSnippet && (snippet).hasProfilePrivacyState(ProfilePrivacyState.FOLLOWING_DISABLED)

        if (isBlocking || isBlocked || isFollowingDisabled) {
            rootView?.visibility = View.GONE
            layoutFollowTexts?.visibility = View.GONE
            textFollowers?.visibility = View.GONE
            textFollowing?.visibility = View.GONE
            return
        }

        // The section starts hidden. For the logged-in user it stays hidden until an asynchronous
        // count callback binds a visible count; for other profiles it is set again at the end of
        // this method.
        rootView?.visibility = View.GONE
        layoutFollowTexts?.visibility = View.GONE

        val sdk = RepositoryManager.instance(context)
        if (sdk.userProfile.isLocalUser(snippet.id)) {
            // For the logged in user the counts are requested from the repository
            sdk.socialFollowers.countRequest.async { newCount ->
                bindFollowersCount(
                    context,
                    textFollowers,
                    onClickListenerTextFollowers,
                    hideIfZero,
                    rootView,
                    layoutFollowTexts,
                    newCount)
            }

            sdk.socialFollowing.countRequest.async { newCount ->
                bindFollowingCount(
                    context,
                    textFollowing,
                    onClickListenerTextFollowing,
                    hideIfZero,
                    rootView,
                    layoutFollowTexts,
                    newCount)
            }
        } else {
            // For other users the counts are taken from the snippet stats
            val followersCount = when (snippet) {
                is UserSnippet -> (snippet as UserSnippet).stats?.followersCount ?: 0
                is OrganizationSnippet -> (snippet as OrganizationSnippet).stats?.followersCount
                    ?: 0

                else -> 0
            }
            val followingCount = when (snippet) {
                is UserSnippet -> (snippet as UserSnippet).stats?.followingCount ?: 0
                is OrganizationSnippet -> (snippet as OrganizationSnippet).stats?.followingCount
                    ?: 0

                else -> 0
            }
            // These flags describe the relation when the snippet was fetched. The adjustment below
            // compares them with the current repository state to correct counts for follows or
            // unfollows made since then.
            var isFollowedByLoggedInUser = when (snippet) {
                is UserSnippet -> (snippet as UserSnippet).followedByLoggedInUser == true
                is OrganizationSnippet -> (snippet as OrganizationSnippet).followedByLoggedInUser == true
                else -> false
            }
            var isFollowingLoggedInUser = when (snippet) {
                is UserSnippet -> (snippet as UserSnippet).followsLoggedInUser == true
                is OrganizationSnippet -> (snippet as OrganizationSnippet).followsLoggedInUser == true
                else -> false
            }

            var updatedFollowersCount = followersCount
            var updatedFollowingCount = followingCount

            // Align the snippet counts with the current follower relation
            if (sdk.socialFollowing.isFollowing(snippet)) {
                // Logged in user follows them
                if (!isFollowedByLoggedInUser) {
                    updatedFollowersCount++
                }

                // If the snippet says they follow the logged-in user but the followers repository
                // no longer lists them, their following count drops by one, for example from 5 to
                // 4. The same check appears in both branches.
                if (isFollowingLoggedInUser) {
                    if (!sdk.socialFollowers.isFollower(snippet)) {
                        updatedFollowingCount--
                    }
                }
            } else {
                // Logged in user does not follow them

                if (isFollowedByLoggedInUser) {
                    updatedFollowersCount--
                }

                // If they no longer follow the logged in user, then reduce their following counter
                if (isFollowingLoggedInUser) {
                    if (!sdk.socialFollowers.isFollower(snippet)) {
                        updatedFollowingCount--
                    }
                }
            }

            val followersText = SpannableString("${context.getString(R.string.followers)} ")
            val followersCountSpannable = SpannableString(updatedFollowersCount.toString()).apply {
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_27)),
                    0,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            val followersSpannable = SpannableStringBuilder()
                .append(followersText)
                .append(followersCountSpannable)

            // The adjusted counts are rendered the same way as in bindFollowersCount and
            // bindFollowingCount, but bound directly, without the reveal-only section logic.
            bindCount(textFollowers, followersSpannable, updatedFollowersCount, onClickListenerTextFollowers, hideIfZero)

            val followingText = SpannableString("${context.getString(R.string.following)} ")
            val followingCountSpannable = SpannableString(updatedFollowingCount.toString()).apply {
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_27)),
                    0,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            val followingSpannable = SpannableStringBuilder()
                .append(followingText)
                .append(followingCountSpannable)

            bindCount(textFollowing, followingSpannable, updatedFollowingCount, onClickListenerTextFollowing, hideIfZero)

            // if one of the counts is available, make the section visible
            val visibility =
                if (textFollowers?.visibility == View.VISIBLE || textFollowing?.visibility == View.VISIBLE) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            rootView?.visibility = visibility
            layoutFollowTexts?.visibility = visibility
        }
    }
}

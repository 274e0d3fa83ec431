/*
 * Fills the top section of a user profile screen from a User. It inflates a layout and caches its
 * child views once in init; after that, each bindContent call sets their text, images, badges and
 * visibility. Blocking in either direction, read through RepositoryManager, clears the images, the
 * membership badge and the gallery clicks. The profile and background images are reloaded only
 * when their ids change, which profileImageId and imageUserId track across binds. Taps are not
 * handled here: they are forwarded as ProfileAction values to the listener from setActionListener,
 * and while no listener is set they do nothing.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Priority
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.ProfilePrivacyState
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.framework.views.ChipView
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import profileactions.ActionBinder
import profileactions.ActionListener
import profileactions.ProfileAction
import app.avalanche.DistanceHelper
import app.social.follow.FollowStateBinder
import app.extensions.isProPlusUser

/**
 * User profile info header with picture and other infos
 */
open class UserProfileHeaderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), View.OnClickListener, ActionBinder {
    /**
     * Read each time a tap happens rather than captured at bind time, so a listener set or
     * replaced after bindContent still receives later taps.
     */
    private var listener: ActionListener? = null

    /**
     * Every child view is nullable and used with ?., so binding skips any view the inflated layout
     * does not provide.
     */
    private val primaryImage: PrimaryImageView?

    /**
     * Get the profile image view
     */
    val imageProfile: ImageView?

    /**
     * Get the profile name view
     */
    val textName: TextView?

    private val followsYouChip: ChipView?
    private val followersText: TextView?
    private val followingText: TextView?
    private val followButton: StandardButton?
    private val followingButton: StandardButton?
    private val privateProfileInfoText: TextView?
    private var imageUserId: String? = null

    /**
     * Get the social following texts view-group
     */
    val layoutSocialFollowingTexts: ViewGroup?

    init {
        // Inflating has to come before the findViewById calls below, because those look up
        // children that this layout adds to the view.
        inflate(context, R.layout.user_profile_header_view, this)

        primaryImage = findViewById(R.id.primary_image)
        primaryImage?.setErrorImageResId(R.drawable.user_profile_background_default)
        primaryImage?.setShowImageCount(false)
        primaryImage?.setShowCopyright(false)
        imageProfile = findViewById(R.id.image_profile)
        textName = findViewById(R.id.text_name)

        followsYouChip = findViewById(R.id.chip_follows_you)
        // Starts hidden; bindContent decides on each bind whether the chip is shown and what it
        // says.
        followsYouChip?.visibility = GONE // Hide by default
        layoutSocialFollowingTexts = findViewById(R.id.layout_social_following_texts)
        followersText = findViewById(R.id.text_followers)
        followingText = findViewById(R.id.text_following)
        followButton = findViewById(R.id.button_follow)
        followingButton = findViewById(R.id.button_following)
        privateProfileInfoText = findViewById(R.id.text_private_profile_info)
    }

    /**
     * Id of the profile image last requested; null means nothing has been requested yet, or an
     * empty image was set.
     */
    private var profileImageId: String? = null

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }

    fun loadProfileImage(glideRequests: GlideRequests, profileImageId: String?) {
        // A stored null always forces a load, so a repeated null request is never skipped. For
        // example, stored "a" with new "a" skips the load, new "b" loads it and stores "b", and
        // new null loads the default image and stores null.
        if (this.profileImageId == null || this.profileImageId != profileImageId) {
            this.profileImageId = profileImageId
            imageProfile?.let {
                // The placeholder shown while loading and the error image shown on failure are the
                // same default drawable, cropped to a circle like the real picture.
                glideRequests
                    .load(OAImage.builder(profileImageId).smallSquare().build())
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.user_profile_image_default)
                    .error(R.drawable.user_profile_image_default)
                    .circleCrop()
                    .into(it)
            }
        }
    }

    /**
     * Both the background image and the profile picture register this view as their click
     * listener, so a tap on either one maps to OPEN_GALLERY.
     */
    override fun onClick(view: View) {
        listener?.onActionSelected(ProfileAction.OPEN_GALLERY)
    }

    override fun bindContent(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, user: User) {
        if (user == null) {
            visibility = GONE
            return
        }

        // Both relations are read once here because they decide the name badge, the images, the
        // chip and the click handlers below.
        val isBlocking = RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocker = RepositoryManager.instance(context).socialBlockers.isBlocker(user)

        // Show this view
        visibility = VISIBLE

        textName?.let {
            it.visibility = VISIBLE
            it.text = user.getDisplayName() ?: ""

            // Pro Plus is checked before Pro, so a membership that matches both shows only the Pro
            // Plus icon as the end drawable.
            if ((isBlocker || isBlocking)) {
                it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            } else {
                val membership = user.membership
                when {
                    membership?.isProPlusUser() == true -> it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_proplus, 0)
                    user.membership?.isProUser == true -> it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro, 0)
                    else -> it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
        }

        if (isBlocking || isBlocker) {
            primaryImage?.bindImagesWithoutLogo(glideRequests, null, null, null, null)
            loadProfileImage(glideRequests, null)
            // Resetting the cached id makes the next bind after an unblock redraw the background,
            // even when its id matches the one shown before the block.
            imageUserId = null
            primaryImage?.setOnClickListener(null)
            imageProfile?.setOnClickListener(null)
        } else {
            val backgroundImage = user.getBackgroundImage()
            val backgroundImageUserId = backgroundImage?.id

            // This follows the same rule as loadProfileImage: a stored null always rebinds, and a
            // matching non-null id skips the work.
            if (imageUserId == null || backgroundImageUserId != imageUserId) {
                primaryImage?.bindImagesWithoutLogo(glideRequests, null, null, backgroundImageUserId, user.images)
                imageUserId = backgroundImageUserId
            }

            val profileImageId = user.getProfileImage()?.id
            loadProfileImage(glideRequests, profileImageId)

            // Make the background-image / profile-image clickable to open the gallery
            if (ProfileAction.OPEN_GALLERY.isAvailable(context, user)) {
                primaryImage?.setOnClickListener(this)
                imageProfile?.setOnClickListener(this)
            } else {
                primaryImage?.setOnClickListener(null)
                imageProfile?.setOnClickListener(null)
            }
        }

        // The chip is reset on every bind so that a label from an earlier user does not stay
        // visible.
        followsYouChip?.visibility = GONE
        // Hide the following-chips if this is the local user
        val repositoryManager = RepositoryManager.instance(context)
        // The local user never gets a chip. The "blocked" label takes precedence, and "follows
        // you" appears only when neither block relation applies.
        if (!repositoryManager.userProfile.isLocalUser(user.id)) {
            if (isBlocking) {
                followsYouChip?.visibility = VISIBLE
                followsYouChip?.setText(context.getString(com.zendelix.navigation.R.string.user_blocked))
            } else if (!isBlocker && repositoryManager.socialFollowers.isFollower(user)) {
                followsYouChip?.visibility = VISIBLE
                followsYouChip?.setText(context.getString(com.zendelix.navigation.R.string.follows_you))
            }
        }

        // The follower and following counts and the follow buttons are handled by
        // FollowStateBinder, which receives lambdas that forward taps to the listener.
        FollowStateBinder.updateFollowCounts(
            context,
            user,
            null,
            layoutSocialFollowingTexts,
            followersText,
            { listener?.onActionSelected(ProfileAction.OPEN_FOLLOWERS) },
            followingText,
            { listener?.onActionSelected(ProfileAction.OPEN_FOLLOWING) }
        )

        FollowStateBinder.updateFollowButtons(
            context,
            user,
            followButton,
            { listener?.onActionSelected(ProfileAction.FOLLOW) },
            followingButton,
            { listener?.onActionSelected(ProfileAction.UNFOLLOW) }
        )

        // This check runs last, so it hides the chip even after the branches above have shown it,
        // and it shows the private-profile notice instead.
        if (user.hasProfilePrivacyState(ProfilePrivacyState.FOLLOWING_DISABLED)) {
            followsYouChip?.visibility = GONE
            privateProfileInfoText?.visibility = VISIBLE
        } else {
            privateProfileInfoText?.visibility = GONE
        }
    }

}

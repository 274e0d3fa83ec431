/*
 * Header of the my page screen: it shows the user's name, membership badge, round profile picture
 * and five tappable counters (followers, following, tracks, routes, collections). The view starts
 * hidden and becomes visible only when bindUser runs; bindForYou does nothing. bindUser sets the
 * name and badge at once and starts asynchronous count requests on RepositoryManager repositories,
 * which write their results into the counter TextViews later. A tap on any section reaches the
 * ActionListener given to setListener as a MainMenuItem, and lastImageId carries over between
 * binds so the same profile image is not reloaded.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.extensions.displayNameOrNull
import app.extensions.profileImage
import app.extensions.isProPlusUser
import app.navigation.ActionListener
import app.navigation.ItemBinder
import app.navigation.MainMenuItem

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User

import de.alpstein.alpregio.HistorischesWeserbergland.R

import formatting.TextFormatter

import kotlinx.coroutines.launch

class MyPageHeaderView : ConstraintLayout, ItemBinder {

    /**
     * Inflates the layout into this view and looks up each child. The fields are nullable because
     * findViewById returns null for an id the layout lacks, so every later use goes through a safe
     * call.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_my_page_header, this)
        layoutUsername = findViewById(R.id.layout_username)
        textUsername = findViewById(R.id.text_username)
        imageUser = findViewById(R.id.image_user)
        layoutFollower = findViewById(R.id.layout_follower)
        textFollowerCount = findViewById(R.id.text_follower_count)
        layoutFollowing = findViewById(R.id.layout_following)
        textFollowingCount = findViewById(R.id.text_following_count)
        layoutTracks = findViewById(R.id.layout_tracks)
        textTracksCount = findViewById(R.id.text_tracks_count)
        layoutRoutes = findViewById(R.id.layout_routes)
        textRoutesCount = findViewById(R.id.text_routes_count)
        layoutCollections = findViewById(R.id.layout_collections)
        textCollectionsCount = findViewById(R.id.text_collections_count)

        // Hidden by default
        visibility = View.GONE
        // Opts this view into the framework's instance-state saving.
        isSaveEnabled = true
    }

    private val layoutUsername: ViewGroup?
    private val textUsername: TextView?
    private val imageUser: ImageView?
    private val layoutFollower: ViewGroup?
    private val textFollowerCount: TextView?
    private val layoutFollowing: ViewGroup?
    private val textFollowingCount: TextView?
    private val layoutTracks: ViewGroup?
    private val textTracksCount: TextView?
    private val layoutRoutes: ViewGroup?
    private val textRoutesCount: TextView?
    private val layoutCollections: ViewGroup?
    private val textCollectionsCount: TextView?

    var lastImageId: String? = null

    /**
     * Stays null until setListener is called, and taps are silently dropped while it is null.
     */
    private var listener: ActionListener? = null

    override fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

    /**
     * Deliberately empty, because this header reacts only to user binding.
     */
    override fun bindForYou(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, answer: ForYouAnswer?) {
        // Do nothing.
    }

    /**
     * Binds this view to the given [user].
     */
    override fun bindUser(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // Show the whole component.
        visibility = View.VISIBLE
        // True while no complete sync has finished (the timestamp is null). In that case every
        // counter shows the hyphen placeholder, even if a count request returns a number.
        val repositoryManager = RepositoryManager.instance(context)
        val ignoreArguments = syncStatus.lastCompleteSyncTimestamp == null

        layoutUsername?.setOnClickListener { onProfileClick(it) }
        // Uses firstName unless it is null or blank, then displayNameOrNull, then an empty string.
        // For example, firstName " " is blank, so the display name is shown, and a null user gives
        // "".
        textUsername?.text = user?.firstName?.let { if (it.isBlank()) null else it } ?: user.displayNameOrNull ?: ""

        // Indicate membership
        if (user?.membership?.isProPlusUser == true) {
            // Pro Plus is checked first, so a membership that passes both checks gets only the Pro
            // Plus badge, drawn at the end side of the name.
            textUsername?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro_plus_24dp, 0)
        } else if (user?.membership?.isProUser == true) {
            textUsername?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro_24dp, 0)
        } else {
            // Clearing the drawable matters on a rebind, so a user without membership does not
            // keep an earlier badge.
            textUsername?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }

        // The id is null when the user or their image is null, and loadProfileImage then always
        // loads (see its guard).
        imageUser?.let { loadProfileImage(glideRequests, it, user.profileImage?.id) }

        layoutFollower?.setOnClickListener { onFollowersClick(it) }
        // Each callback writes only its own TextView, so the four counts may arrive in any order.
        // The click listeners are set again on every bind, which replaces the earlier ones.
        repositoryManager.socialFollowers.countRequest
            .async { followersCount -> bindFollowersCount(ignoreArguments, followersCount) }
        layoutFollowing?.setOnClickListener { onFollowingClick(it) }
        repositoryManager.socialFollowing.countRequest
            .async { followingCount -> bindFollowingCount(ignoreArguments, followingCount) }
        layoutTracks?.setOnClickListener { onTracksClick(it) }
        repositoryManager.tracks.countRequest
            .async { totalTracksCount -> bindTracksCount(ignoreArguments, totalTracksCount) }
        layoutRoutes?.setOnClickListener { onRoutesClick(it) }
        repositoryManager.tours.tourCountRequest
            .async { totalToursCount -> bindRoutesCount(ignoreArguments, totalToursCount) }
        layoutCollections?.setOnClickListener { onBasketsClick(it) }
        // The two basket counts are fetched one after the other in a coroutine on oa, and a null
        // result counts as 0. Their sum, minus 2 and clamped at 0, is shown: own 3 + starred 1
        // shows 2, and own 1 + starred 0 gives -1, which shows 0.
        oa.launch {
            val ownBasketCount = repositoryManager.baskets.countRequest.async() ?: 0
            val favoriteBasketCount = repositoryManager.starredBaskets.countRequest.async() ?: 0
            textCollectionsCount?.text =
                if (ignoreArguments) context.getString(R.string.no_value_hyphen) else (ownBasketCount + favoriteBasketCount).minus(2).coerceAtLeast(0).toString()
        }
    }

    private fun loadProfileImage(glideRequests: GlideRequests, imageUser: ImageView, imageId: String?) {
        // Returns early only for a repeated non-null id. Binding "a" and then "a" again skips the
        // second load, while a null id loads each time and so shows the default image.
        if (lastImageId != null && lastImageId == imageId) return

        lastImageId = imageId

        // The default user image serves both while the picture loads and if it fails, and the
        // result is cropped to a circle.
        glideRequests.load(OAImage.builder(imageId).smallSquare().build())
            .placeholder(R.drawable.user_profile_image_default)
            .error(R.drawable.user_profile_image_default)
            .circleCrop()
            .into(imageUser)
    }

    /**
     * Like the other click handlers, this only forwards a MainMenuItem to the listener and ignores
     * the clicked view.
     */
    private fun onProfileClick(view: View?) {
        listener?.onAction(MainMenuItem.OPEN_PROFILE)
    }

    private fun onFollowersClick(view: View?) {
        listener?.onAction(MainMenuItem.OPEN_FOLLOWERS)
    }

    /**
     * Shows the number only when it is non-null and a complete sync exists, and otherwise the
     * hyphen placeholder. bindFollowingCount, bindTracksCount and bindRoutesCount apply the same
     * rule to their own fields.
     */
    private fun bindFollowersCount(ignoreArguments: Boolean, followersCount: Int?) {
        textFollowerCount?.text = if (followersCount != null && !ignoreArguments) followersCount.toString()
        else context.getString(R.string.no_value_hyphen)
    }

    private fun onFollowingClick(view: View?) {
        listener?.onAction(MainMenuItem.OPEN_FOLLOWING)
    }

    private fun bindFollowingCount(ignoreArguments: Boolean, followingCount: Int?) {
        textFollowingCount?.text = if (followingCount != null && !ignoreArguments) followingCount.toString()
        else context.getString(R.string.no_value_hyphen)
    }

    private fun onTracksClick(view: View?) {
        listener?.onAction(MainMenuItem.OPEN_TRACKS)
    }

    private fun bindTracksCount(ignoreArguments: Boolean, totalTracksCount: Int?) {
        textTracksCount?.text = if (totalTracksCount != null && !ignoreArguments) totalTracksCount.toString()
        else context.getString(R.string.no_value_hyphen)
    }

    private fun onRoutesClick(view: View?) {
        listener?.onAction(MainMenuItem.OPEN_ROUTES)
    }

    private fun bindRoutesCount(ignoreArguments: Boolean, totalToursCount: Int?) {
        textRoutesCount?.text = if (totalToursCount != null && !ignoreArguments) totalToursCount.toString()
        else context.getString(R.string.no_value_hyphen)
    }

    private fun onBasketsClick(view: View?) {
        listener?.onAction(MainMenuItem.OPEN_BASKETS)
    }
}

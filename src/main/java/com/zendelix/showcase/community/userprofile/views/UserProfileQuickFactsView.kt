/*
 * Shows a user's profile counts in three columns, using a ThreeColumnQuickFactsView that is the
 * only child of this FrameLayout. bindUser fills the columns from the local repositories with
 * tracks, planned tours and other tours. Each column first gets a label button, then an async
 * count request calls an update method. That method goes through updateColumn, which picks label
 * only, number or dash from the SyncStatus. bindContent fills the same columns from the published
 * stats on a User and hides the view when either side blocks the other. Clicks from bindUser
 * columns go to navigationListener, clicks from bindContent columns go to actionListener, and the
 * view stays GONE until a bind call has a user to show.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import formatting.TextFormatter
import app.navigation.ItemBinder
import app.navigation.MainMenuItem
import app.navigation.ActionListener as MainMenuItemListener
import profileactions.ActionBinder
import profileactions.ActionListener
import profileactions.ProfileAction
import java.util.Locale

/**
 * The constructor takes a non-null AttributeSet, and init runs initViews, so quickFactsView exists
 * before any bind or update call.
 */
class UserProfileQuickFactsView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ActionBinder, ItemBinder {

    /**
     * Assigned once in initViews; every bind and update method reads it, so none may run before
     * init.
     */
    private lateinit var quickFactsView: ThreeColumnQuickFactsView
    /**
     * Set through setActionListener; while it is null, the bindContent columns ignore clicks.
     */
    private var actionListener: ActionListener? = null
    /**
     * Set through setListener; while it is null, the bindUser columns ignore clicks.
     */
    private var navigationListener: MainMenuItemListener? = null

    init {
        initViews(context)
    }

    /**
     * The clicked View is unused; the three open handlers differ only in the ProfileAction they
     * pass on.
     */
    private fun onOpenTracksClick(view: View?) {
        actionListener?.onActionSelected(ProfileAction.OPEN_TRACKS)
    }

    private fun onOpenToursClick(view: View?) {
        actionListener?.onActionSelected(ProfileAction.OPEN_TOURS)
    }

    private fun onOpenBasketsClick(view: View?) {
        actionListener?.onActionSelected(ProfileAction.OPEN_BASKETS)
    }

    /**
     * The click target of the FIRST column in bindUser; it forwards a MainMenuItem rather than a
     * ProfileAction.
     */
    private fun onTracksActionClick(view: View?) {
        navigationListener?.onAction(MainMenuItem.OPEN_TRACKS)
    }

    /**
     * A null tracksCount shows as 0, and this column keeps its click listener even at 0, unlike
     * the routes column.
     */
    private fun updateTracksColumn(
        column: ThreeColumnQuickFactsView.Column, syncStatus: SyncStatus, labelString: Int,
        clickListener: View.OnClickListener, tracksCount: Int?
    ) {
        updateColumn(
            column = column,
            repositories = listOf(Repository.Type.TRACKS),
            syncStatus = syncStatus,
            count = tracksCount ?: 0,
            labelString = labelString,
            clickListener = clickListener
        )
    }

    private fun onPlansActionClick(view: View?) {
        navigationListener?.onAction(MainMenuItem.OPEN_PLANS)
    }

    /**
     * The plans count is gated by the TOURS repository's sync state, because plans are tours
     * queried with Label.PLAN.
     */
    private fun updatePlansColumn(
        column: ThreeColumnQuickFactsView.Column, syncStatus: SyncStatus, labelString: Int,
        clickListener: View.OnClickListener, plansCount: Int?
    ) {
        updateColumn(
            column = column,
            repositories = listOf(Repository.Type.TOURS),
            syncStatus = syncStatus,
            count = plansCount ?: 0,
            labelString = labelString,
            clickListener = clickListener
        )
    }

    private fun onRoutesActionClick(view: View?) {
        navigationListener?.onAction(MainMenuItem.OPEN_ROUTES)
    }

    private fun updateRoutesColumn(
        user: User, column: ThreeColumnQuickFactsView.Column, syncStatus: SyncStatus,
        labelString: Int, clickListener: View.OnClickListener, routesCount: Int?
    ) {
        // The local count wins, then the published stats, then 0; for example, a null routesCount
        // with publishedToursCount 4 gives 4.
        val count = routesCount ?: user.stats?.publishedToursCount ?: 0

        // With a count of 0, updateColumn gets a null listener, so an empty tours column cannot be
        // clicked.
        updateColumn(
            column = column,
            repositories = listOf(Repository.Type.TOURS),
            syncStatus = syncStatus,
            count = count,
            labelString = labelString,
            clickListener = if (count > 0) clickListener else null
        )
    }

    /**
     * The caller passes a resource id in labelString, which is resolved here. Example: while a
     * sync is running with no error and TOURS is queried but not done, the column shows only the
     * label button. Once the sync finishes, the column shows the count text.
     */
    private fun updateColumn(
        column: ThreeColumnQuickFactsView.Column, repositories: List<Repository.Type>, syncStatus: SyncStatus,
        count: Int, labelString: Int, clickListener: View.OnClickListener?
    ) {
        // queried needs any listed repository to be in this sync; done needs all of them finished.
        // With the one-element lists used here, both are plain contains checks.
        val queried = repositories.any { syncStatus.queriedRepositories.contains(it) }
        val done = repositories.all { syncStatus.doneRepositories.contains(it) }

        // while these repositories are still syncing, the column shows only its label
        if (syncStatus.isRunning && syncStatus.syncError == null && queried && !done) {
            // The button is added only when the column is not in LOADING_STATE.
            if (quickFactsView.getContentType(column) != ThreeColumnQuickFactsView.ContentType.LOADING_STATE) {
                quickFactsView.addButton(column, resources.getString(labelString), clickListener)
            }
        } else {
            // When the column already holds this count, nothing is redrawn.
            if (quickFactsView.getCountForColumn(column) != count) {
                // Formatted with the device locale, so the digits match the rest of the system
                // text.
                var countString = String.format(Locale.getDefault(), "%d", count)
                // a failed sync shows a dash, unless it is a network error after an earlier complete sync
                if (syncStatus.syncError != null && queried && !done
                    || syncStatus.syncError == SyncError.NETWORK_ERROR
                ) {
                    // Worked cases: NETWORK_ERROR after an earlier complete sync keeps the number;
                    // NETWORK_ERROR with no lastCompleteSyncTimestamp gives a dash; any other
                    // error while the repository is queried and not done gives a dash.
                    if (syncStatus.syncError == SyncError.NETWORK_ERROR
                            && syncStatus.lastCompleteSyncTimestamp == null
                        || syncStatus.syncError != SyncError.NETWORK_ERROR
                    ) {
                        countString = resources.getString(com.zendelix.navigation.R.string.text_dash)
                    }
                }

                quickFactsView.addCountText(
                    column = column,
                    count = countString,
                    description = resources.getString(labelString),
                    onClickListener = clickListener
                )
            }
        }
    }

    /**
     * The child is built in code and added to this FrameLayout, and the whole view stays hidden
     * until a bind call makes it visible.
     */
    private fun initViews(context: Context) {
        quickFactsView = ThreeColumnQuickFactsView(context).also {
            it.setDividersVisible(false)
            addView(it)
        }

        visibility = View.GONE

        // in case the user has a bigger font size than "normal"
        val scale = resources.configuration.fontScale
        val contentContainer = findViewById<ConstraintLayout>(R.id.content_container)
        val lp = contentContainer.layoutParams
        // Above a fontScale of 1.0, the container's height is set to 77 dp converted to pixels; at
        // 1.0 or less, the layout's own height stays.
        if (scale > 1.0f && lp != null) {
            lp.height = DensityUtils.dpToPx(context, 77f)
        }
    }

    /**
     * A null user hides the view and starts no count requests. oa, glideRequests and formatter are
     * unused here.
     */
    override fun bindUser(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        user: User?,
        syncStatus: SyncStatus
    ) {
        if (user == null) {
            visibility = View.GONE
            return
        }

        val tracksColumn = ThreeColumnQuickFactsView.Column.FIRST
        val tracksClickListener = View.OnClickListener { view -> onTracksActionClick(view) }
        // The label button is added only to an EMPTY column, so on a repeated bind the earlier
        // content stays until the new count arrives.
        if (quickFactsView.getContentType(tracksColumn) == ThreeColumnQuickFactsView.ContentType.EMPTY) {
            quickFactsView.addButton(
                column = tracksColumn,
                label = resources.getString(com.zendelix.navigation.R.string.community_myTracks),
                onClickListener = tracksClickListener
            )
        }

        // The callback captures the syncStatus of this call, so a late count is judged against
        // that status, not a newer one.
        RepositoryManager.instance(context).tracks.countRequest.async { tracksCount ->
            updateTracksColumn(
                column = tracksColumn,
                syncStatus = syncStatus,
                labelString = com.zendelix.navigation.R.string.community_myTracks,
                clickListener = tracksClickListener,
                tracksCount = tracksCount
            )
        }

        val plansColumn = ThreeColumnQuickFactsView.Column.SECOND
        val plansClickListener = View.OnClickListener { view -> onPlansActionClick(view) }
        if (quickFactsView.getContentType(plansColumn) == ThreeColumnQuickFactsView.ContentType.EMPTY) {
            quickFactsView.addButton(
                column = plansColumn,
                label = resources.getString(com.zendelix.navigation.R.string.myPlans),
                onClickListener = plansClickListener
            )
        }

        // Plans are tours that carry Label.PLAN; the count arrives asynchronously and goes to the
        // SECOND column.
        RepositoryManager.instance(context).tours.loadTourCount(
            ToursRepositoryQuery.builder().havingLabel(Label.PLAN).build(), null).async { plansCount ->
            updatePlansColumn(
                column = plansColumn,
                syncStatus = syncStatus,
                labelString = com.zendelix.navigation.R.string.myPlans,
                clickListener = plansClickListener,
                plansCount = plansCount
            )
        }

        val routesColumn = ThreeColumnQuickFactsView.Column.THIRD
        val routesClickListener = View.OnClickListener { view -> onRoutesActionClick(view) }
        if (quickFactsView.getContentType(routesColumn) == ThreeColumnQuickFactsView.ContentType.EMPTY) {
            quickFactsView.addButton(
                column = routesColumn,
                label = resources.getString(com.zendelix.navigation.R.string.tours),
                onClickListener = routesClickListener
            )
        }

        // Routes are tours without Label.PLAN, so this column and the plans column split the same
        // tours repository with no overlap.
        RepositoryManager.instance(context).tours.loadTourCount(
            ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build(), null
        ).async { routesCount ->
            updateRoutesColumn(
                user = user,
                column = routesColumn,
                syncStatus = syncStatus,
                labelString = com.zendelix.navigation.R.string.tours,
                clickListener = routesClickListener,
                routesCount = routesCount
            )
        }

        // The view becomes visible right away, showing labels until the async counts come back.
        visibility = View.VISIBLE
    }

    override fun setActionListener(listener: ActionListener?) {
        this.actionListener = listener
    }

    /**
     * Empty: this view shows nothing for a ForYouAnswer.
     */
    override fun bindForYou(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, forYouAnswer: ForYouAnswer?) {
    }

    /**
     * Stores the target for the MainMenuItem clicks from bindUser; pass null to stop them.
     */
    override fun setListener(listener: MainMenuItemListener?) {
        this.navigationListener = listener
    }

    /**
     * Unlike bindUser, this fills the columns synchronously from user.stats and overwrites them
     * without checking their content type.
     */
    override fun bindContent(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, user: User) {

        val isUserBlocking = user != null
            && RepositoryManager.instance(context).socialBlocking.isBlocking(user)

        val isUserBlocker = user != null
            && RepositoryManager.instance(context).socialBlockers.isBlocker(user)

        // If either blocking direction holds, the view is hidden and the columns keep what they
        // had.
        if (isUserBlocking || isUserBlocker) {
            visibility = View.GONE
            return
        }

        if (user != null) {

            // Any missing stats object or count reads as 0.
            val toursCount = user.stats?.publishedToursCount ?: 0
            val tracksCount = user.stats?.publishedTracksCount ?: 0
            val listsCount = user.stats?.publishedListsCount ?: 0

            // Column order here is tracks, tours, lists, and each column is clickable only when
            // its count is above 0; for example, 0 lists leaves THIRD without a listener.
            quickFactsView.addCountText(
                column = ThreeColumnQuickFactsView.Column.FIRST,
                count = String.format(Locale.getDefault(), "%d", tracksCount),
                description = resources.getString(com.zendelix.navigation.R.string.tracks),
                onClickListener = if (tracksCount > 0) View.OnClickListener { view -> onOpenTracksClick(view) } else null
            )

            quickFactsView.addCountText(
                column = ThreeColumnQuickFactsView.Column.SECOND,
                count = String.format(Locale.getDefault(), "%d", toursCount),
                description = resources.getString(com.zendelix.navigation.R.string.tours),
                onClickListener = if (toursCount > 0) View.OnClickListener { view -> onOpenToursClick(view) } else null
            )

            quickFactsView.addCountText(
                column = ThreeColumnQuickFactsView.Column.THIRD,
                count = String.format(Locale.getDefault(), "%d", listsCount),
                description = resources.getString(com.zendelix.navigation.R.string.lists),
                onClickListener = if (listsCount > 0) View.OnClickListener { view -> onOpenBasketsClick(view) } else null
            )

            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }
}

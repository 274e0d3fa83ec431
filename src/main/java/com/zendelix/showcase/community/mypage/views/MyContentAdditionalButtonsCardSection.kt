/*
 * Builds the "my contents" card: a header over a column of buttons, one per kind of user content.
 * Each button logs an analytics event and forwards a menu action to the attached listener.
 * bindUser hides the card when there is no user. Otherwise it clears the column and rebuilds every
 * button, so repeated binds don't stack duplicates. Count badges are filled asynchronously from
 * the repository manager, but only after a complete sync has been recorded. The facility and task
 * entries depend on a resource flag plus create permission, the downloads entry on purchase,
 * membership or offline flags, and bindForYou leaves the card untouched.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.extensions.getPermissionsFor
import app.extensions.setEntryCountText
import formatting.TextFormatter
import app.navigation.ActionListener
import app.navigation.ItemBinder
import app.navigation.MainMenuItem
import app.ui.MembershipGates
import app.ui.header.HeaderButtonsLayout
import display.DensityUtils
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics
import purchase.PurchaseSettings

class MyContentAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) : HeaderButtonsLayout(context, attrs), ItemBinder {

    @JvmField
    var listener: ActionListener? = null

    init {
        // Starts hidden so an empty card with only its header never shows before bindUser supplies
        // a user.
        visibility = View.GONE
        header.text = context.getString(R.string.community_myContents)
    }

    override fun bindUser(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // A null user hides the card but keeps whatever buttons an earlier bind added; they
        // reappear on the next bind with a user.
        if (user == null) {
            visibility = View.GONE
            return
        }

        // True while no complete sync timestamp exists; every count request below is then skipped,
        // so the buttons show labels without counts.
        val welcome = syncStatus.lastCompleteSyncTimestamp == null

        visibility = View.VISIBLE
        // Each bind rebuilds the list from scratch; without clearing, every call would append
        // another full set of buttons.
        if (additionalButtonsView.childCount > 0) {
            additionalButtonsView.removeAllViews()
        }
        val repositoryManager = RepositoryManager.instance(context)

        // Buttons are added in display order: tours, plans, tracks, POIs, then facilities and
        // tasks when permitted, conditions, images, and downloads when allowed.
        additionalButtonsView.addButton(R.string.myTours, R.drawable.ic_tour_uni_24dp).apply {
            setOnClickListener {
                Analytics.trackEvent("routes")
                listener?.onAction(MainMenuItem.OPEN_ROUTES)
            }

            if (!welcome) {
                // The callback writes the returned count onto this same button via
                // setEntryCountText once the request completes.
                repositoryManager.tours.tourCountRequest.async {
                    setEntryCountText(it)
                }
            }
        }

        additionalButtonsView.addButton(R.string.myPlans, R.drawable.ic_midalor_24dp).apply {
            setOnClickListener {
                Analytics.trackEvent("plans")
                listener?.onAction(MainMenuItem.OPEN_PLANS)
            }

            if (!welcome) {
                repositoryManager.tours.planCountRequest.async {
                    setEntryCountText(it)
                }
            }
        }

        additionalButtonsView.addButton(R.string.community_myTracks, R.drawable.ic_menu_record_selected_24dp)
            .apply {
                setOnClickListener {
                    Analytics.trackEvent("tracks")
                    listener?.onAction(MainMenuItem.OPEN_TRACKS)
                }

                if (!welcome) {
                    repositoryManager.tracks.countRequest.async {
                        setEntryCountText(it)
                    }
                }
            }

        additionalButtonsView.addButton(R.string.community_myPois, R.drawable.ic_marker_alt_24dp).apply {
            setOnClickListener {
                Analytics.trackEvent("pois")
                listener?.onAction(MainMenuItem.OPEN_POIS)
            }

            if (!welcome) {
                repositoryManager.pois.countRequest.async {
                    setEntryCountText(it)
                }
            }
        }

        // Facility and task entries both require the dms flag and the user's CREATE_OF permission
        // for that type. With the flag off, no permission lookup happens and neither entry is
        // added.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            // Only users allowed to create facilities get this entry.
            user.getPermissionsFor(OoiType.FACILITY).run {
                if (contains(Permission.CREATE_OF)) {
                    additionalButtonsView.addButton(R.string.facilityLocations, R.drawable.ic_guidepost_24dp)
                        .apply {
                            setOnClickListener {
                                Analytics.trackEvent("facilities")
                                listener?.onAction(MainMenuItem.OPEN_FACILITY_LOCATIONS)
                            }

                            if (!welcome) {
                                RepositoryManager.instance(context).facilities.countRequest.async {
                                    setEntryCountText(it)
                                }
                            }
                        }
                }
            }
        }

        if (resources.getBoolean(R.bool.dms__enabled)) {
            // Only users allowed to create tasks get this entry.
            user.getPermissionsFor(OoiType.TASK).run {
                if (contains(Permission.CREATE_OF)) {
                    // Sits after the facility entry and before conditions, so a user with both
                    // permissions sees facilities, then tasks.
                    additionalButtonsView.addButton(R.string.filter_facilityTasks, R.drawable.ic_checkbox_checked)
                        .apply {
                            setOnClickListener {
                                Analytics.trackEvent("facilityTasks")
                                listener?.onAction(MainMenuItem.OPEN_FACILITY_TASKS)
                            }

                            if (!welcome) {
                                RepositoryManager.instance(context).tasks.countRequest.async {
                                    setEntryCountText(it)
                                }
                            }
                        }
                }
            }
        }

        additionalButtonsView.addButton(R.string.community_myCurrentConditions, R.drawable.ic_current_condition_24dp)
            .apply {
                setOnClickListener {
                    Analytics.trackEvent("conditions")
                    listener?.onAction(MainMenuItem.OPEN_CONDITIONS)
                }

                if (!welcome) {
                    repositoryManager.conditions.countRequest.async {
                        setEntryCountText(it)
                    }
                }
            }

        additionalButtonsView.addButton(R.string.community_myImages, R.drawable.ic_image_24dp)
            .apply {
                setOnClickListener {
                    Analytics.trackEvent("images")
                    listener?.onAction(MainMenuItem.OPEN_IMAGES)
                }

                if (!welcome) {
                    repositoryManager.images.countRequest.async {
                        setEntryCountText(it)
                    }
                }
            }

        // Show download button if pro upgrades are enabled, the user has offline access,
        // or offline is enabled in a destination app.
        if (PurchaseSettings.isProUpgradesEnabled(context) ||
            MembershipGates.hasOfflineAccess(user) ||
            resources.getBoolean(R.bool.destination_app__enabled) &&
            resources.getBoolean(R.bool.offline__enabled)
        ) {
            // && binds tighter than ||, so the destination and offline flags only count when both
            // are set; the destination flag alone adds nothing. This entry never requests a count.
            additionalButtonsView.addButton(R.string.my_downloads, R.drawable.ic_download_24dp)
                .setOnClickListener {
                    Analytics.trackEvent("offline_content")
                    listener?.onAction(MainMenuItem.OPEN_DOWNLOADS)
                }
        }

        // Runs after all additions so dividers cover the final set of buttons; 16 dp is converted
        // to pixels for the current screen density before being passed.
        additionalButtonsView.applyDividers(R.color.oa_gray_divider, R.color.oa_white, DensityUtils.dpToPx(context, 16f))
    }

    /**
     * The for-you answer has no part in this card, so the binding is intentionally empty and
     * leaves the card as it is.
     */
    override fun bindForYou(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        forYou: ForYouAnswer?
    ) {
    }

    /**
     * Fulfils the binder interface by storing the listener in the same field that button clicks
     * read, so a later call redirects actions from already-built buttons too.
     */
    override fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

}

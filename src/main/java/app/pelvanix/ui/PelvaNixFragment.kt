/*
 * Screen for sharing the user's location as a beacon: it picks how long sending lasts, starts or
 * stops the sending service, manages followers and a share link, and shows a watch list of shared
 * items. onCreate sets up the view model and stored settings, and onCreateView then builds the
 * views from them. onActivityCreated observes the view model and the current user and writes the
 * results into those views. Between onStart and onStop the fragment listens to settings changes
 * and stays bound to the service, which toggleSharing and the dialog answers in onClick use.
 * Dialog answers come back to onClick and are told apart by the tag each dialog was shown under.
 */
package app.pelvanix.ui

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.Analytics.FeatureImpression
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import com.zendelix.showcase.pelvanix.PelvaNixPreferences.SendingMode
import com.zendelix.showcase.pelvanix.PelvaNixPreferences.SendingMode.AUTO
import com.zendelix.showcase.pelvanix.PelvaNixPreferences.SendingMode.INTERVAL
import com.zendelix.showcase.pelvanix.PelvaNixPreferences.SendingMode.MANUAL
import com.zendelix.showcase.pelvanix.PelvaNixService
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.map.MapStatusBannerView
import com.zendelix.showcase.settings.DialogSettingsStore
import com.zendelix.showcase.trackrecorder.RecordingPreferences
import display.DensityUtils
import app.settings.CrashlyticsAccess
import app.viewmodel.BuddyShareViewModel
import app.viewmodel.SharedUserViewModel
import app.dialog.AlertDialogFragment
import app.snippets.SnippetListFragment
import app.snippets.SnippetGalleryFragment
import app.quadelia.EmptyStateModel
import app.avalanche.KnowledgePageFragment
import app.avalanche.KnowledgePageFragment.ButtonAction.BECOME_PRO
import app.menu.OoiNavigator
import app.menu.OoiNavigator.HelpPage
import app.overlay.PagerData
import app.ui.MembershipGates
import app.ui.binding.LayoutHolder
import app.livedata.MapContentLiveData
import app.extensions.displayNameOrNull
import purchase.PurchaseSettings
import permission.PermissionHelper
import tracking.LocationTracker.TrackingState
import mymap.tiles.SnippetTypes
import metrics.RegionCheck
import positioning.LocationProvider
import formatting.TextFormatter
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * The fragment is the listener for the follower adapter, the alert dialogs, the watch list child
 * fragment and all three switches, so the shared callbacks below tell their sources apart by view
 * id or dialog tag.
 */
class PelvaNixFragment : ToolbarFragment(), BuddyAdapter.BuddyListener, AlertDialogFragment.ButtonClickListener,
    SnippetListFragment.ItemsLoadedListener, SnippetListFragment.ItemClickListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Created in onCreate with this fragment as owner; every observer and click handler below uses
     * it only after that.
     */
    private lateinit var viewModel: BuddyShareViewModel

    /**
     * Holds the stored beacon settings: it is read for the current mode, active flag and interval,
     * and written when a mode is picked or the history switch changes.
     */
    private lateinit var pelvaNixSettings: PelvaNixPreferences

    /**
     * Non-null only while bound, between onServiceConnected and onServiceDisconnected or
     * unbindBeaconService; every call on it uses ?., so the call does nothing while unbound.
     */
    private var pelvaNixService: PelvaNixService? = null

    private var ooiIds: ArrayList<String>? = null

    /**
     * View references are filled in onCreateView, and the observers and the settings listener
     * reach them through ?., so any view the layout lacks is skipped instead of failing.
     */
    private var statusBannerView: MapStatusBannerView? = null

    private var contentContainer: ViewGroup? = null

    private var durationContent: ViewGroup? = null

    private var durationTypeList: ViewGroup? = null

    private var followersContent: ViewGroup? = null

    private var followerList: RecyclerView? = null

    private var adapter: BuddyAdapter? = null

    private var linkContent: ViewGroup? = null

    private var linkView: TextView? = null

    private var followLinkContent: ViewGroup? = null

    private var followLinkView: TextView? = null

    private var shareLinkButton: ImageButton? = null

    private var revokeLinkView: TextView? = null

    private var shareLocationLayout: ViewGroup? = null

    private var shareLocationView: TextView? = null

    private var shareLocationSwitch: SwitchCompat? = null

    private var showBuddiesSwitch: SwitchCompat? = null

    private var showHistorySwitch: SwitchCompat? = null

    private var watchlistTitle: TextView? = null

    /**
     * Holds the mode chosen while a beacon was active, until the restart dialog is answered; a
     * dialog restored into a new instance finds this unset, and onClick then ignores the answer.
     */
    private lateinit var beaconDurationType: SendingMode

    /**
     * Observers are registered here, after onCreateView, so their callbacks can write into the
     * views it looked up.
     */
    override fun onActivityCreated(activityState: Bundle?) {
        super.onActivityCreated(activityState)

        // Receives the ids chosen in the picker opened by onAddClicked; a missing or empty array
        // adds no followers.
        parentFragmentManager.setFragmentResultListener(
                "user_picker_fragment_selected_user_ids",
                observerLifecycleOwner()
        ) { _, result ->
            val selectedIds = result.getStringArray("selected_user_ids") ?: emptyArray()
            if (selectedIds.isNotEmpty()) {
                viewModel.addFollowers(selectedIds.toList())
            }
        }

        // Each follower update refreshes the grid. The ids given to newInstance are added as
        // followers on the first emission, and removing them from the arguments keeps later
        // emissions from adding them again.
        viewModel.getFollowers().observe(observerLifecycleOwner()) { buddies ->
            adapter?.setBuddies(buddies)
            val ids = arguments?.getStringArrayList("ooi_id_list")
            if (!ids.isNullOrEmpty()) {
                arguments?.remove("ooi_id_list")
                viewModel.addFollowers(ids)
            }
        }

        // A non-null link shows the follow link with its share and revoke controls, and null shows
        // only the get-link button, so requestShareLink and revokeShareLink change the screen only
        // through this observer.
        viewModel.getShareLink().observe(observerLifecycleOwner()) { link ->
            if (link != null) {
                followLinkView?.text = link
                linkView?.visibility = View.GONE
                followLinkContent?.visibility = View.VISIBLE
                revokeLinkView?.visibility = View.VISIBLE
            } else {
                linkView?.visibility = View.VISIBLE
                followLinkContent?.visibility = View.GONE
                revokeLinkView?.visibility = View.GONE
            }
        }

        // Pro members get the full beacon section and the observer returns early; for anyone else
        // the code below turns the switch off, resets the mode to MANUAL and hides the link,
        // duration and follower parts.
        SharedUserViewModel.userFor(this).observe(observerLifecycleOwner()) { user ->
            user?.membership?.takeIf { it.isProUser }?.let {
                shareLocationView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))

                contentContainer?.setPadding(0, DensityUtils.dpToPx(requireContext(), 24f), 0, 0)
                statusBannerView?.visibility = View.VISIBLE
                linkContent?.visibility = View.VISIBLE
                durationContent?.visibility = View.VISIBLE
                followersContent?.visibility = View.VISIBLE
                shareLocationLayout?.visibility = View.VISIBLE
                return@observe
            }

            shareLocationView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_7b))

            // Detaching the listener before setting isChecked keeps this change made in code from
            // running onCheckedChanged; the same three-step pattern recurs wherever the switch is
            // set in code.
            shareLocationSwitch?.setOnCheckedChangeListener(null)
            shareLocationSwitch?.isChecked = false
            shareLocationSwitch?.setOnCheckedChangeListener(this)
            pelvaNixSettings.setSendingMode(MANUAL)

            contentContainer?.setPadding(0, 0, 0, 0)
            statusBannerView?.visibility = View.GONE
            linkContent?.visibility = View.GONE
            durationContent?.visibility = View.GONE
            followersContent?.visibility = View.GONE

            // For non-pro users the share row stays visible only when the destination_app__enabled
            // flag is true or pro upgrades are enabled; otherwise the whole row is hidden.
            shareLocationLayout?.visibility =
                if (resources.getBoolean(R.bool.destination_app__enabled) || PurchaseSettings.isProUpgradesEnabled(requireContext())) View.VISIBLE else View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(BuddyShareViewModel::class.java)

        pelvaNixSettings = PelvaNixPreferences(requireContext())

        ooiIds = arguments?.getStringArrayList("ooi_id_list")
        // The feature impression is tracked unless getStateChangedConfiguration returns true.
        if (!getStateChangedConfiguration()) {
            Analytics.trackFeatureImpression(FeatureImpression.BUDDY_BEACON)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Analytics.trackFragmentScreen(null, this)

        val holder = LayoutHolder.inflate(R.layout.fragment_pelvanix_module, inflater, container)

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = getString(R.string.pelvanix_heading)

        statusBannerView = holder.findView(R.id.status_banner_view)
        contentContainer = holder.findView(R.id.content_container)
        durationContent = holder.findView(R.id.duration_content)
        durationTypeList = holder.findView(R.id.duration_type_list)
        // Builds the mode rows at once, which reads pelvaNixSettings, so onCreate must already
        // have run.
        refreshDurationTypeList()
        followersContent = holder.findView(R.id.followers_content)
        followerList = holder.findView(R.id.follower_list)
        // The column count comes from gridSpanCount, the screen width divided by the card width.
        val layoutManager = GridLayoutManager(context, gridSpanCount)
        followerList?.layoutManager = layoutManager
        adapter = BuddyAdapter(this).apply {
            setListener(this@PelvaNixFragment)
        }
        followerList?.adapter = adapter

        linkContent = holder.findView(R.id.link_content)
        // The tap only asks the view model for a link; the visible change arrives through the
        // getShareLink observer.
        linkView = holder.findView<TextView>(R.id.get_link)?.apply {
            setOnClickListener {
                viewModel.requestShareLink()
            }
        }

        followLinkContent = holder.findView(R.id.follow_link_content)
        followLinkView = holder.findView(R.id.follow_link)
        shareLinkButton = holder.findView<ImageButton>(R.id.share_link_btn)?.apply {
            setOnClickListener {
                // The warning is shown until the user confirms it once; onClick then suppresses it
                // under the same key, and later taps go straight to shareLinkViaEmail.
                val suppressor = DialogSettingsStore(requireContext())
                if (suppressor.shouldShowDialog("pelvanix_share_link_warning_dialog")) {
                    val dialog = AlertDialogFragment.builder()
                        .setTitle(getString(R.string.pelvanix_get_link_heading))
                        .setMessage(getString(R.string.pelvanix_get_link_body))
                        .setPositiveButton(getString(R.string.ok))
                        .setCancelable(false)
                        .build()
                    showDialogIfAbsent(dialog, "share_link_warning_dialog")
                } else {
                    shareLinkViaEmail()
                }
            }
        }
        revokeLinkView = holder.findView<TextView>(R.id.revoke_link)?.apply {
            setOnClickListener {
                viewModel.revokeShareLink()
            }
        }

        shareLocationLayout = holder.findView(R.id.share_location_layout)
        // Tapping the label opens the send help page with a become-pro action, whatever state the
        // switch is in.
        shareLocationView = holder.findView<TextView>(R.id.share_location)?.apply {
            setOnClickListener {
                val config = KnowledgePageFragment.Config(HelpPage.PELVANIX_SEND, BECOME_PRO)
                OoiNavigator.openKnowledgePage(this@PelvaNixFragment, config)
            }
        }
        shareLocationSwitch = holder.findView<SwitchCompat>(R.id.switch_share_location)?.apply {
            // The switch starts on when the beacon is active, or when AUTO mode is chosen even if
            // nothing is being sent yet; updateShareSwitch applies the same rule later.
            isChecked = pelvaNixSettings.isActive || pelvaNixSettings.sendingMode == AUTO
            setOnCheckedChangeListener(this@PelvaNixFragment)
        }

        // Whether buddies show on the map is kept in MapContentLiveData; without an activity the
        // switch starts off.
        val userLocationTrackingEnabled = activity?.application?.let {
            MapContentLiveData.getInstance(it).isPelvaNixEnabled
        } ?: false

        showBuddiesSwitch = holder.findView<SwitchCompat>(R.id.switch_show_buddies_on_map)?.apply {
            isChecked = userLocationTrackingEnabled
            setOnCheckedChangeListener(this@PelvaNixFragment)
        }
        showHistorySwitch = holder.findView<SwitchCompat>(R.id.switch_show_history_on_map)?.apply {
            isChecked = pelvaNixSettings.isShowLocationHistory
            setOnCheckedChangeListener(this@PelvaNixFragment)
            // The history switch is shown only while buddies are shown on the map, and
            // onCheckedChanged keeps the two in step.
            visibility = if (userLocationTrackingEnabled) View.VISIBLE else View.GONE
        }

        watchlistTitle = holder.findView<TextView>(R.id.watchlist_title)?.apply {
            setOnClickListener {
                val config = KnowledgePageFragment.Config(HelpPage.PELVANIX_VIEW)
                OoiNavigator.openKnowledgePage(this@PelvaNixFragment, config)
            }
        }
        // The tag lookup keeps a second watch list from being added when the view is created again
        // while the child fragment still exists.
        if (childFragmentManager.findFragmentByTag("buddy_watchlist_fragment") == null) {
            val fragment = SnippetGalleryFragment.createBuilder()
                .setOptions(
                    SnippetListFragment.newBuilder().setRepositoryQuery(
                        PelvaNixRepositoryQuery.builder().build()
                    ).setEmptyViewConfiguration(
                        EmptyStateModel.newBuilder().setText(getString(R.string.pelvanix_empty_watch_list_state)).build()
                    ).setActionMenus(R.menu.delete_menu, R.menu.buddy_beacon_menu)
                        .setSwipeToRefresh(false) // in the page's scroll view, a refresh layout has no height
                ).build()

            childFragmentManager.beginTransaction()
                .add(R.id.watchlist_container, fragment, "buddy_watchlist_fragment")
                .commit()
        }

        markInsetsHandled(holder.view)
        return holder.view
    }

    override fun onStart() {
        super.onStart()

        // The settings listener is added in onStart and removed in onStop, so settings changes
        // redraw the screen only in that window; the service binding uses the same window.
        PelvaNixPreferences.addListener(requireContext(), preferenceListener)
        bindBeaconService()
    }

    override fun onStop() {
        super.onStop()

        // Unbinding clears pelvaNixService at once, because onServiceDisconnected is called only
        // when a connection is lost, not on a normal unbind.
        unbindBeaconService()
        PelvaNixPreferences.removeListener(requireContext(), preferenceListener)
    }

    override fun onAddClicked() {
        // The current follower ids go to the picker together with a description string, or an
        // empty list if no value has loaded yet; the picker's answer returns through the result
        // listener set in onActivityCreated.
        val buddies = viewModel.getFollowers().value?.map { it.id } ?: listOf()
        val picker = UserPickerFragment
            .newInstance(buddies, R.string.pelvanix_remove_follower_description)
        delegate.showFragment(picker, null)
    }

    override fun removeFollower(id: String?) {
        // Null or empty ids are ignored, so the view model only ever receives a one-element list.
        if (!id.isNullOrEmpty()) {
            viewModel.removeFollowers(listOf(id))
        }
    }

    /**
     * Loaded pages of the watch list need no handling on this screen.
     */
    override fun onItemsLoaded(fragment: SnippetListFragment?, result: PagerData<OoiSnippet>?) {
    }

    override fun onItemClick(fragment: SnippetListFragment?, snippet: OoiSnippet?) {
        if (fragment != null && snippet != null) {
            // opening a buddy also turns on showing buddies on the map
            showBuddiesSwitch?.takeIf { !it.isChecked }?.let {
                activity?.application?.let { MapContentLiveData.getInstance(it).isPelvaNixEnabled = true }
            }

            val boundingBox = SnippetTypes.boundingBoxOf(snippet)
            // A buddy whose bounding box lies outside the app's region gets a long toast and is
            // not opened.
            if (RegionCheck.isBoxOutsideRegion(context, boundingBox)) {
                Toast.makeText(context, R.string.pelvanix_alert_buddy_outside_project_region, Toast.LENGTH_LONG)
                    .show()
                return
            }

            OoiNavigator.openOoi(fragment, snippet)
        }
    }

    /**
     * For the restart dialog only the positive button acts, so cancelling keeps the old mode; once
     * a mode is stored, the service is adjusted only if the beacon is running.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        if ("restart_sending_confirmation_dialog" == fragment.tag && which == DialogInterface.BUTTON_POSITIVE) {
            if (::beaconDurationType.isInitialized) {
                pelvaNixSettings.setSendingMode(beaconDurationType)

                if (pelvaNixSettings.isActive) {
                    when (pelvaNixSettings.sendingMode) {
                        INTERVAL -> {
                            val durationHours = pelvaNixSettings.intervalHours
                            // An interval of zero hours or less leaves the service's end time and
                            // notification unchanged.
                            if (durationHours > 0) {
                                pelvaNixService?.scheduleEnd(durationHours)
                                pelvaNixService?.updateNotification(pelvaNixSettings.lastSentTime)
                            }
                        }

                        AUTO -> {
                            // AUTO keeps sending only while a track is recorded, so with no
                            // recording the service is sent the stop action instead of having its
                            // end time cleared.
                            if (RecordingPreferences(requireContext()).isRecording()) {
                                pelvaNixService?.clearEndTime()
                                pelvaNixService?.updateNotification(pelvaNixSettings.lastSentTime)
                            } else {
                                CrashlyticsAccess.logException("service stopped during DURATION type change")
                                val intent = Intent(requireContext(), PelvaNixService::class.java)
                                intent.action = "action_beacon_stop"
                                ContextCompat.startForegroundService(requireContext(), intent)
                            }
                        }

                        MANUAL -> {
                            pelvaNixService?.clearEndTime()
                            pelvaNixService?.updateNotification(pelvaNixSettings.lastSentTime)
                        }
                    }
                }
            }
        } else if ("stop_sending_confirmation_dialog" == fragment.tag) {
            // Confirming stops the service and falls back to MANUAL. Cancelling turns the switch
            // back on without running onCheckedChanged again, since the user's tap had turned it
            // off.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                CrashlyticsAccess.logException("service stopped during track recording")
                stopBeaconService()
                pelvaNixSettings.setSendingMode(MANUAL)
            } else {
                shareLocationSwitch?.setOnCheckedChangeListener(null)
                shareLocationSwitch?.isChecked = true
                shareLocationSwitch?.setOnCheckedChangeListener(this)
            }
        } else if ("share_link_warning_dialog" == fragment.tag) {
            // Only the positive answer suppresses the warning for later taps and goes on to the
            // email share; any other answer does nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                val suppressor = DialogSettingsStore(requireContext())
                suppressor.suppressDialog("pelvanix_share_link_warning_dialog")
                shareLinkViaEmail()
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.switch_share_location -> {
                // Switching off in AUTO with no track recorded only resets the stored mode; the
                // membership check and toggleSharing are skipped.
                if (!isChecked && pelvaNixSettings.sendingMode == AUTO && !RecordingPreferences(requireContext()).isRecording()) {
                    // switching AUTO off while no track is recorded sets the type to MANUAL
                    pelvaNixSettings.setSendingMode(MANUAL)
                    return // early
                }

                // Membership arrives through a callback. Pro users toggle sharing; for others the
                // switch is set back off and the become-pro page opens.
                MembershipGates.observeProPresence(this) {
                    if (it) {
                        toggleSharing()
                    } else {
                        shareLocationSwitch?.isChecked = false
                        val config = KnowledgePageFragment.Config(HelpPage.PELVANIX_SEND, BECOME_PRO)
                        OoiNavigator.openKnowledgePage(this, config)
                    }
                }
            }
            R.id.switch_show_buddies_on_map -> {
                activity?.application?.let {
                    // Writing the flag changes what the map shows, and the history switch appears
                    // only while buddies are shown.
                    MapContentLiveData.getInstance(it).isPelvaNixEnabled = isChecked
                    showHistorySwitch?.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
            }
            R.id.switch_show_history_on_map -> {
                pelvaNixSettings.isShowLocationHistory = isChecked
            }
            else -> {
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The service starts only after the permission result is handled positively and location
        // is enabled; this finishes the start that toggleSharing began by asking for permission.
        if (PermissionHelper.handlePermissionResult(requireContext(), requestCode, arrayOf(*permissions), grantResults)) {
            if (LocationProvider.isLocationEnabled(requireContext())) {
                startBeaconService()
            }
        }
    }

    /**
     * The switch state is worked out again from the stored settings, using the same rule as in
     * onCreateView, with the listener detached so a settings-driven update does not toggle
     * sharing.
     */
    private fun updateShareSwitch(active: Boolean) {
        shareLocationSwitch?.setOnCheckedChangeListener(null)
        shareLocationSwitch?.isChecked = pelvaNixSettings.isActive || pelvaNixSettings.sendingMode == AUTO
        shareLocationSwitch?.setOnCheckedChangeListener(this)
    }

    private fun bindBeaconService() {
        // BIND_AUTO_CREATE creates the service if needed, but the reference arrives later in
        // serviceConnection, so pelvaNixService can still be null right after onStart.
        activity?.bindService(
                Intent(activity, PelvaNixService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE
        )
    }

    private fun unbindBeaconService() {
        activity?.unbindService(serviceConnection)
        pelvaNixService = null
    }

    /**
     * The list is rebuilt from scratch on each call, both in onCreateView and when the settings
     * listener sees a mode or interval change; the old rows are removed first so none repeat.
     */
    private fun refreshDurationTypeList() {
        durationTypeList?.removeAllViews()
        val durationTypes = SendingMode.values()
        durationTypes.forEach { type ->
            val item = LayoutInflater.from(requireContext()).inflate(R.layout.list_item_pelvanix_duration, null)
            val radio = item.findViewById<ImageView>(R.id.checkbox)
            val title = item.findViewById<TextView>(R.id.duration_type_name)
            val desc = item.findViewById<TextView>(R.id.duration_type_desc)
            val stepper = item.findViewById<ViewGroup>(R.id.stepperView)
            val inc = item.findViewById<ImageView>(R.id.stepper_increment)
            val dec = item.findViewById<ImageView>(R.id.stepper_decrement)

            // hide divider on last item
            item.findViewById<View>(R.id.divider).visibility = if (type.ordinal == durationTypes.size - 1) View.GONE else View.VISIBLE

            // The mark shows only on the stored mode; INVISIBLE keeps the mark's space in the
            // layout for the other rows.
            radio.visibility = if (pelvaNixSettings.sendingMode == type) View.VISIBLE else View.INVISIBLE

            when (type) {
                AUTO -> {
                    title.text = getString(R.string.pelvanix_share_during_tracking_heading)
                    desc.text = getString(R.string.pelvanix_share_during_tracking_body)
                    stepper.visibility = View.GONE
                }
                MANUAL -> {
                    title.text = getString(R.string.pelvanix_share_manually_heading)
                    desc.text = getString(R.string.pelvanix_share_manually_body)
                    stepper.visibility = View.GONE
                }
                INTERVAL -> {
                    // The interval row takes its title and description from the stored interval,
                    // and the stepper moves it one step with previous or next.
                    val duration = pelvaNixSettings.untilInterval
                    title.text = duration.label(requireContext())
                    desc.text = pelvaNixSettings.untilInterval.getShareText(requireContext())
                    stepper.visibility = View.VISIBLE
                    dec.setOnClickListener {
                        // Each tap stores the new interval and updates the description in place;
                        // the title is set only when the list is built.
                        pelvaNixSettings.untilInterval = pelvaNixSettings.untilInterval.previous()
                        desc.text = pelvaNixSettings.untilInterval.getShareText(requireContext())
                    }
                    inc.setOnClickListener {
                        pelvaNixSettings.untilInterval = pelvaNixSettings.untilInterval.next()
                        desc.text = pelvaNixSettings.untilInterval.getShareText(requireContext())
                    }
                }
            }

            item.setOnClickListener {
                // Changing the mode of an active beacon needs confirmation first. The new mode is
                // applied in onClick only after the positive button is pressed.
                if (pelvaNixSettings.isActive && pelvaNixSettings.sendingMode != type) {
                    showRestartSendingConfirmation(type) // early exit for active beacons with change
                } else {
                    // Reached when no beacon is active or the mode is unchanged, so the mode is
                    // stored without a confirmation.
                    pelvaNixSettings.setSendingMode(type)

                    // Setting isChecked with the listener attached runs onCheckedChanged, which
                    // goes through the membership check into toggleSharing.
                    if (type == AUTO && !pelvaNixSettings.isActive) {
                        // when enabling AUTO mode, we want to start the beacon directly
                        shareLocationSwitch?.isChecked = true
                    }

                    if (type != AUTO && !pelvaNixSettings.isActive) {
                        // when enabling any other mode we want to toggle off the switch without reacting to the event
                        shareLocationSwitch?.setOnCheckedChangeListener(null)
                        shareLocationSwitch?.isChecked = false
                        shareLocationSwitch?.setOnCheckedChangeListener(this)
                    }
                }
            }
            durationTypeList?.addView(item)
        }
    }

    private fun showRestartSendingConfirmation(newType: SendingMode) {
        // Stored before the dialog is shown because the positive answer in onClick
        // reads this field to apply the new mode.
        beaconDurationType = newType
        // Because the dialog cannot be cancelled, the user must pick one of its two buttons, and
        // either answer reaches onClick under the restart tag.
        val dialog = AlertDialogFragment.builder()
            .setMessage(getString(R.string.pelvanix_message_change_duration_type))
            .setPositiveButton(getString(R.string.ok))
            .setNegativeButton(getString(R.string.cancel))
            .setCancelable(false)
            .build()
        dialog.show(childFragmentManager, "restart_sending_confirmation_dialog")
    }

    private fun showStopSendingConfirmation() {
        // toggleSharing shows this dialog when an AUTO beacon is running; onClick handles it under
        // the stop tag, and cancelling turns the switch back on.
        val dialog = AlertDialogFragment.builder()
            .setTitle(getString(R.string.pelvanix_stop_sending_while_tracking_alert_title))
            .setMessage(getString(R.string.pelvanix_stop_sending_while_tracking_alert_message))
            .setPositiveButton(getString(R.string.pelvanix_stop_sending_while_tracking_alert_button))
            .setNegativeButton(getString(R.string.cancel))
            .setCancelable(false)
            .build()
        dialog.show(childFragmentManager, "stop_sending_confirmation_dialog")
    }

    private fun startBeaconService() {
        // Both starting and stopping send an intent through startForegroundService, and only the
        // action string differs.
        CrashlyticsAccess.logException("service started by user")

        Intent(activity, PelvaNixService::class.java).apply {
            action = "action_beacon_start"
            ContextCompat.startForegroundService(requireContext(), this)
        }
    }

    private fun stopBeaconService() {
        CrashlyticsAccess.logException("service stopped by user")

        Intent(activity, PelvaNixService::class.java).apply {
            action = "action_beacon_stop"
            ContextCompat.startForegroundService(requireContext(), this)
        }
    }

    private fun toggleSharing() {
        // The state is read from the bound service, and an unbound service counts as inactive.
        val isActive = pelvaNixService?.isActive ?: false

        // The cases are: running outside AUTO stops at once; running in AUTO asks first; not
        // running in AUTO needs a started recording, or else a toast is shown and nothing starts.
        if (isActive && !pelvaNixSettings.isAutoMode) {
            stopBeaconService() // fast exit
        } else if (isActive && pelvaNixSettings.isAutoMode) {
            showStopSendingConfirmation() // early exit with confirmation dialog
        } else if (!isActive) {
            if (pelvaNixSettings.isAutoMode) {
                // in auto mode sharing only starts while a track is being recorded
                if (!pelvaNixSettings.isAutoMode || TrackingState.STARTED != RecordingPreferences(requireContext()).recordingState()) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.pelvanix_message_start_sending),
                        Toast.LENGTH_LONG
                    ).show()
                    onToolbarUpdate()
                    return
                }
            }

            // start the service only once the location permission is granted
            if (PermissionHelper.requestLocationPermission(this)) {
                // A true result from requestLocationPermission continues here. Otherwise the start
                // continues in onRequestPermissionsResult, and if location is off nothing starts.
                if (LocationProvider.isLocationEnabled(requireContext())) {
                    startBeaconService()
                }
            }
        }
    }

    private fun shareLinkViaEmail() {
        // The email body uses the user's display name, or an empty string if there is none, and
        // the follow link text; the share intent starts only when the user has a non-null title
        // for the subject.
        MembershipGates.observeUser(this) {
            val email = TextFormatter
                .from(requireContext(), R.string.pelvanix_share_email_body)
                .withName(it.displayNameOrNull ?: "")
                .withLink(followLinkView?.text.toString())
                .format()
            val title = it?.title
            if (title != null) {
                val subject = TextFormatter
                    .from(requireContext(), R.string.pelvanix_share_email_subject)
                    .withTitle(title)
                    .format()

                startActivity(IntentFactory.createShareTextIntent(requireContext(), email, subject))
            }
        }
    }

    /**
     * The count is worked out again on each read by integer division: a 1440 px wide screen with
     * 480 px cards gives 3 columns, and with 500 px cards also 3.
     */
    private val gridSpanCount: Int
        get() {
            val cardWidth = resources.getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width)
            return resources.displayMetrics.widthPixels / cardWidth
        }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast works only because this binds to PelvaNixService, which returns its
            // LocalBinder.
            pelvaNixService = (service as PelvaNixService.LocalBinder).getService()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            pelvaNixService = null
        }
    }

    /**
     * Holding the listener in a field passes the same instance to addListener and removeListener.
     * A null key is ignored. The active flag updates the switch, and the two mode keys rebuild the
     * mode rows.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        key ?: return@OnSharedPreferenceChangeListener // early

        when (key) {
            "pelvanix_status_active" -> {
                updateShareSwitch(pelvaNixSettings.isActive)
            }
            "pelvanix_pref_sending_duration" -> {
                refreshDurationTypeList()
            }
            "pelvanix_pref_sending_duration_until_interval" -> {
                refreshDurationTypeList()
            }
        }
    }

    companion object {

        /**
         * Null ids leave the key out of the arguments, so onCreate and the follower observer find
         * nothing to add; given ids are copied into an ArrayList for the bundle.
         */
        @JvmStatic
        fun newInstance(ids: List<String>?): PelvaNixFragment {
            val args = Bundle()
            if (ids != null) {
                args.putStringArrayList("ooi_id_list", ArrayList(ids))
            }
            return PelvaNixFragment().apply { arguments = args }
        }

    }

}

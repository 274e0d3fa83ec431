/*
 * A screen for ordering a flight video of one ooi, driven by an activity-scoped
 * FlightVideoViewModel that loads the ooi, publishes it and requests the video. onCreateView wires
 * the controls according to the user's membership: Pro+ users get working switches and music
 * choice, while everyone else gets controls whose taps open the paywall. The create button first
 * checks connectivity, then publishes a NEW ooi through a confirmation dialog, and otherwise shows
 * a spinner and sends the request. The LiveData observers set up in onActivityCreated close these
 * loops: a publish status re-runs the create click, and a video result dismisses the spinner and
 * posts a fragment result. Dialogs are found again and routed by their tag constants.
 */
package com.zendelix.showcase.modules

import app.ui.MembershipGates
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import colors.ColorResolver
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.dialog.AlertDialogFragment
import app.extensions.isProPlusUser
import app.ui.binding.LayoutHolder
import app.menu.MainMenuType
import app.music.MusicSelectionFragment
import app.paywall.PaywallCarouselDialogFragment
import com.zendelix.sdk.utils.ConnectivityHelper
import app.viewmodel.FlightVideoViewModel
import java.util.Locale

/**
 * Acts as the button listener for its AlertDialogFragments, so every dialog button press arrives
 * in onClick and is told apart by the dialog's tag.
 */
class VideoCreationFragment : ToolbarFragment(), AlertDialogFragment.ButtonClickListener {

    /**
     * Obtained from the activity, so its LiveData and loaded ooi outlive this fragment's view and
     * are shared with any other fragment of the same activity asking for this class.
     */
    private lateinit var viewModel: FlightVideoViewModel
    /**
     * Set by the loadOoi observer in onActivityCreated. While it is still null, the create click
     * skips the publish check and goes straight to the video request.
     */
    private var ooiDetailed: OoiDetailed? = null

    private var createButton: StandardButton? = null
    private var cancelButton: StandardButton? = null
    /**
     * Non-null only when createWithOrigin was given one; onCancelClick uses it to choose where
     * cancel navigates.
     */
    private var origin: EditTourFragment.Origin? = null

    private var videoSettingsProIcon: ImageView? = null
    private var communityProIcon: ImageView? = null
    private var oneMinuteVideoSwitch: SwitchCompat? = null
    private var youtubeSwitch: SwitchCompat? = null
    private var musicSelection: SelectionButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(FlightVideoViewModel::class.java)

        // The key matches the one written by createWithOrigin. The safe cast leaves origin null
        // when the key is absent.
        origin = arguments?.getSerializable("arg_origin") as? EditTourFragment.Origin
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Analytics.trackFragmentScreen(null, this)

        return LayoutHolder.inflate(R.layout.fragment_flight_video_creation, inflater, container).run {

            setupToolbar(findView<Toolbar>(R.id.toolbar))
            videoSettingsProIcon = findView(R.id.image_video_settings_pro_icon)
            communityProIcon = findView(R.id.image_community_pro_icon)
            oneMinuteVideoSwitch = findView(R.id.switch_one_minute_video)
            youtubeSwitch = findView(R.id.switch_publish_to_youtube)
            musicSelection = findView(R.id.music_selection)
            // Read once here. The Pro+ music click below passes this captured value to
            // MusicSelectionFragment, not later LiveData updates.
            val musicSubText = viewModel.musicSelection.value?.first
            musicSelection?.setSubText(musicSubText)

            createButton = findView(R.id.button_create)

            // All gating, including the create button's listener, is set inside this callback, so
            // the button does nothing until a user value is delivered. A null user takes the
            // non-Pro+ branch.
            MembershipGates.observeUser(this@VideoCreationFragment) { user ->
                if (user != null && user.membership?.isProPlusUser() == true) {
                    videoSettingsProIcon?.setImageResource(R.drawable.ic_pro_checked_black)
                    communityProIcon?.setImageResource(R.drawable.ic_pro_checked_black)

                    musicSelection?.isEnabled = true

                    oneMinuteVideoSwitch?.isEnabled = true
                    // The stored setting is applied before the listener is attached, so this
                    // initial assignment does not call setOneMinuteVideo.
                    oneMinuteVideoSwitch?.isChecked = FlightVideoSettings.readOneMinuteVideoEnabled(requireContext())
                    oneMinuteVideoSwitch?.setOnCheckedChangeListener { _, isChecked ->
                        viewModel.setOneMinuteVideo(isChecked)
                    }

                    youtubeSwitch?.isEnabled = true
                    // YouTube publishing always starts unchecked for Pro+ users, and its listener
                    // is attached only afterwards, so this reset does not reach the view model.
                    youtubeSwitch?.isSelected = false
                    youtubeSwitch?.isChecked = false
                    youtubeSwitch?.setOnCheckedChangeListener { _, isChecked ->
                        viewModel.setPublishToYouTube(isChecked)
                    }

                    findView<TextView>(R.id.text_video_settings)
                        .setTextColor(ColorResolver.getColor(requireContext(), R.color.customer_colors__group_b))
                    findView<TextView>(R.id.text_community)
                        .setTextColor(ColorResolver.getColor(requireContext(), R.color.customer_colors__group_b))

                    musicSelection?.setOnClickListener {
                        delegate.openFragment(MusicSelectionFragment.newInstance(musicSubText), null)
                    }
                } else {
                    // Without Pro+, the icons, music button and switches stay tappable, but each
                    // tap routes to setSwitchChecked, which opens the paywall.
                    val proColor = ColorResolver.getColor(requireContext(), R.color.oa_gray_97)
                    videoSettingsProIcon?.setImageResource(R.drawable.ic_pro_plus_black_24dp)
                    videoSettingsProIcon?.setColorFilter(proColor)
                    videoSettingsProIcon?.setOnClickListener {
                        setSwitchChecked(null, false)
                    }
                    communityProIcon?.setImageResource(R.drawable.ic_pro_plus_black_24dp)
                    communityProIcon?.setColorFilter(proColor)
                    communityProIcon?.setOnClickListener {
                        setSwitchChecked(null, false)
                    }
                    musicSelection?.setSubText("Random")
                    musicSelection?.setDisabledClickableState(proColor)
                    musicSelection?.setOnClickListener {
                        setSwitchChecked(null, false)
                    }
                    oneMinuteVideoSwitch?.setTextColor(proColor)
                    // Any change forces the one-minute switch back to unchecked before the paywall
                    // opens; the YouTube listener below forces its switch to checked instead.
                    oneMinuteVideoSwitch?.setOnCheckedChangeListener { _, _ ->
                        setSwitchChecked(oneMinuteVideoSwitch, false)
                    }
                    youtubeSwitch?.setTextColor(proColor)
                    youtubeSwitch?.setOnCheckedChangeListener { _, _ ->
                        setSwitchChecked(youtubeSwitch, true)
                    }
                    findView<TextView>(R.id.text_video_settings).setTextColor(proColor)
                    findView<TextView>(R.id.text_community).setTextColor(proColor)
                }

                // Click flow: offline aborts with a toast; a NEW ooi is published first; otherwise
                // the arguments are read and the request is sent.
                createButton
                    ?.setOnClickListener { _ ->
                        hideKeyboard()

                        if (!ConnectivityHelper.isNetworkAvailable(requireContext())) {
                            Toast.makeText(requireContext(), R.string.alert_offline_text, Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }

                        // A NEW ooi must be published before a video can be made. The positive
                        // button is handled in onClick, which calls publishOoi; the status
                        // observer then calls callOnClick on this button again on success.
                        ooiDetailed?.let {
                            if (it.meta.workflow == Meta.WorkflowState.NEW) {
                                // publish
                                showDialogIfAbsent(
                                    AlertDialogFragment.builder()
                                        .setTitle(
                                            requireContext().getString(
                                                R.string.publish_this_content_alert_title
                                            )
                                        )
                                        .setMessage(requireContext().getString(R.string.videocreation_publiccontent))
                                        .setPositiveButton(requireContext().getString(R.string.publish))
                                        .setNegativeButton(requireContext().getString(R.string.cancel))
                                        .build(),
                                    TAG_DIALOG_PUBLISH_OOI
                                )
                                return@setOnClickListener
                            }
                        }

                        // Reads only this fragment's own arguments, whereas onActivityCreated
                        // prefers the parent's. A missing id or type silently ends the click after
                        // the offline check.
                        arguments?.let { args ->
                            val id = args.getString(ARG_OOI_ID) ?: return@setOnClickListener
                            val type = (args.getSerializable(ARG_OOI_TYPE) as? OoiType)?.mRawValue ?: return@setOnClickListener

                            // Tracking is resumed in updateFlightVideos when a result arrives.
                            if (oneMinuteVideoSwitch?.isChecked == true) {
                                Analytics.pauseTracking()
                            }

                            // This spinner is dismissed by the flightVideos observer, but only
                            // when a non-empty list arrives.
                            showDialogIfAbsent(
                                AlertDialogFragment.builder()
                                    .setMessage(requireContext().getString(R.string.pleaseWait))
                                    .setProgress(true)
                                    .build(),
                                TAG_DIALOG_VIDEO_CREATION
                            )

                            // This local shadows the musicSelection field; the name comes from
                            // getMusicSelectionName with the user delivered to this callback.
                            val musicSelection = getMusicSelectionName(user)

                            val oneMinuteVideoChecked = oneMinuteVideoSwitch?.isChecked ?: false
                            val youtubeChecked = youtubeSwitch?.isChecked ?: false
                            // Pro+ status is worked out again from the captured user, so it
                            // matches the branch chosen when the listeners were set.
                            val proPlusUser = user?.membership?.isProPlusUser() ?: false
                            viewModel.requestFlightVideo(
                                id,
                                type,
                                musicSelection,
                                oneMinuteVideoChecked,
                                youtubeChecked,
                                proPlusUser
                            )
                        }

                    }
            }

            cancelButton = findView(R.id.button_cancel)
            // The cancel listener is attached outside the membership callback, so it works before
            // any user is delivered.
            cancelButton?.setOnClickListener { view -> onCancelClick(view) }

            markInsetsHandled(view)
            view
        }
    }

    /**
     * With an origin, cancel tries the community main menu and falls back to opening
     * MyPageFragment when openMainMenu returns false. Without one, it only refreshes the toolbar.
     */
    private fun onCancelClick(v: View) {
        if (origin != null) {
            hideKeyboard()
            if (!delegate.openMainMenu(MainMenuType.COMMUNITY)) {
                delegate.openFragment(MyPageFragment.newInstance(), null)
            }
        } else {
            hideKeyboard()
            onToolbarUpdate()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The music sub-text follows the view model only when premium is present; otherwise it
        // keeps the value set in onCreateView ("Random" for non-Pro+ users).
        MembershipGates.observePremiumPresence(this) { hasPremium ->
            if (!hasPremium) {
                return@observePremiumPresence
            }

            viewModel.musicSelection.observe(lifecycleOwner) { value ->
                musicSelection?.setSubText(value.first)
            }
        }

        // Null values are ignored. An empty list skips the spinner dismissal but still reaches
        // updateFlightVideos, which reports the error result.
        viewModel.flightVideos.observe(lifecycleOwner) { flightVideos: List<FlightVideoCreationResponse>? ->
            if (flightVideos != null) {
                if (flightVideos.isNotEmpty()) {
                    // dispose spinner dialog
                    val spinnerDialog = childFragmentManager.findFragmentByTag(TAG_DIALOG_VIDEO_CREATION) as? AlertDialogFragment
                    spinnerDialog?.dismiss()
                }

                updateFlightVideos(flightVideos)

                // Remove the responses once they are passed on
                viewModel.clearFlightVideos()
                onToolbarUpdate()
            }
        }

        (parentFragment?.arguments ?: arguments)?.run {
            getString(ARG_OOI_ID)?.let { ooiId ->
                val ooiType = (getSerializable(ARG_OOI_TYPE) as OoiType?)
                // The loaded ooi is stored for the create click, which checks its workflow state.
                viewModel.loadOoi(ooiId, ooiType).observe(lifecycleOwner) { ooiDetailed = it }
            }
        }

        // This observer handles the outcome of publishOoi. The status is cleared first so one
        // outcome is handled only once, and the publish spinner is closed in either case.
        viewModel.status.observe(lifecycleOwner) { status: FlightVideoViewModel.Status? ->
            status?.let {
                viewModel.clearStatus()

                val spinnerDialog = childFragmentManager.findFragmentByTag(TAG_DIALOG_PUBLISH_OOI_SPINNER) as? AlertDialogFragment
                spinnerDialog?.dismiss()
                if (it == FlightVideoViewModel.Status.SUCCESS) {
                    // On success, the create click is simply re-run: connectivity and the workflow
                    // check are evaluated again before the video is requested.
                    createButton?.callOnClick()
                } else {
                    // show publish error dialog
                    showDialogIfAbsent(
                        AlertDialogFragment.builder()
                            .setMessage(resources.getString(R.string.videocreation_error_message))
                            .setPositiveButton(resources.getString(R.string.ok))
                            .build(),
                        TAG_DIALOG_PUBLISH_OOI_FAILED
                    )
                }
            }
        }
    }

    /**
     * Calling it with no switch, as the icons and music button do, just hides the keyboard and
     * opens the paywall.
     */
    private fun setSwitchChecked(
        switch: SwitchCompat? = null,
        isChecked: Boolean = false
    ) {
        hideKeyboard()
        switch?.isChecked = isChecked
        showDialogIfAbsent(PaywallCarouselDialogFragment.newInstance(), null)
    }

    /**
     * Reports the outcome to the parent through the fragment result
     * "show_dialog_3d_flight_generated". Both branches resume tracking, matching the pause done
     * for one-minute videos on the create click.
     */
    private fun updateFlightVideos(flightVideoResponses: List<FlightVideoCreationResponse>?) {
        MembershipGates.observeUser(this) { user ->
            if (flightVideoResponses.isNullOrEmpty()) {
                Analytics.resumeTracking()
                val arguments = Bundle().apply {
                    putInt("dialog_message", R.string.midalor_flightVideo_error)
                }
                setFragmentResult("show_dialog_3d_flight_generated", arguments)
            } else {
                // For example, a Pro+ user with YouTube checked gets youtube_download. With
                // YouTube unchecked they get downloadonly. A non-Pro+ or null user always gets
                // youtubeonly, whatever the switch shows.
                val titleRes: Int = when {
                    // no Pro+, youtube upload only
                    user?.membership?.isProPlusUser() != true -> R.string.videocreation_confirmation_youtubeonly

                    // Pro+ and youtube publish selected
                    youtubeSwitch?.isChecked == true -> R.string.videocreation_confirmation_youtube_download

                    // Pro+ download only
                    else -> R.string.videocreation_confirmation_downloadonly
                }

                Analytics.resumeTracking()

                val arguments = Bundle().apply {
                    putInt("dialog_title", titleRes)
                    putInt("dialog_message", R.string.videocreation_confirmation_email)
                }
                setFragmentResult("show_dialog_3d_flight_generated", arguments)
            }
        }
    }

    /**
     * Evaluated in order. A user at membership level 1 gets "random" no matter what is selected.
     * Otherwise, if the button's value text is anything but "None", the second element of the view
     * model's pair is sent, which may itself be null. Only "None" gives null directly.
     */
    fun getMusicSelectionName(user: User?): String? {
        return when {
            // membership level 1 always uses random music
            user != null && user.membership?.level == 1 -> "Random".lowercase(Locale.US)
            // a music selection other than "None" is set
            musicSelection?.valueText != "None" -> viewModel.musicSelection.value?.second
            // no music selected
            else -> null
        }
    }

    /**
     * Dismissing the publish dialog comes first. Its negative button only closes it, and a press
     * on the video-creation dialog just refreshes the toolbar.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            TAG_DIALOG_VIDEO_CREATION -> {
                onToolbarUpdate()
            }

            TAG_DIALOG_PUBLISH_OOI -> {
                fragment.dismiss()
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // Show spinner and publish
                        showDialogIfAbsent(
                            AlertDialogFragment.builder()
                                .setMessage(requireContext().getString(R.string.pleaseWait))
                                .setProgress(true)
                                .build(),
                            TAG_DIALOG_PUBLISH_OOI_SPINNER
                        )
                        // The result arrives through the status observer, which dismisses the
                        // spinner shown just above.
                        viewModel.publishOoi()
                    }
                    else -> {}
                }
            }

            else -> {}
        }
    }

    /**
     * The ooi is released only when the fragment is being removed, not on an ordinary stop such as
     * going to the background, since the activity-scoped view model would otherwise keep holding
     * it.
     */
    override fun onStop() {
        if (isRemoving) {
            viewModel.disposeOoi()
        }

        super.onStop()
    }

    //----------------------------------------
    // Factory
    //----------------------------------------

    companion object Factory {

        /**
         * Each tag identifies one dialog, both for showDialogIfAbsent and for finding it again in
         * onClick or the observers.
         */
        private const val TAG_DIALOG_VIDEO_CREATION = "video_creation_dialog"
        private const val TAG_DIALOG_CREATE_VIDEO_SPINNER = "create_video_spinner_dialog"
        private const val TAG_DIALOG_PUBLISH_OOI = "publish_ooi_dialog"
        private const val TAG_DIALOG_PUBLISH_OOI_SPINNER = "publish_ooi_spinner_dialog"
        private const val TAG_DIALOG_PUBLISH_OOI_FAILED = "publish_ooi_failed_dialog"

        /**
         * These keys are written by createWithOrigin and read both by the create click and by the
         * ooi loading in onActivityCreated.
         */
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_OOI_TYPE = "ooi_type"

        /**
         * Same as createWithOrigin with no origin, so cancel will only refresh the toolbar.
         */
        @JvmStatic
        fun create(ooiId: String, ooiType: OoiType): VideoCreationFragment {
            return createWithOrigin(ooiId, ooiType)
        }

        @JvmStatic
        fun createWithOrigin(
            ooiId: String,
            ooiType: OoiType,
            origin: EditTourFragment.Origin? = null
        ): VideoCreationFragment {
            val args = Bundle()
            args.putString(ARG_OOI_ID, ooiId)
            args.putSerializable(ARG_OOI_TYPE, ooiType)
            // The origin is written only when one is given, so the safe cast in onCreate yields
            // null otherwise.
            origin?.let { args.putSerializable("arg_origin", it) }
            // The title and toolbar menu resources are stored in the same bundle under keys of
            // their own.
            args.putInt("module_title_id", R.string.videocreation_make_video_text)
            args.putInt("module_toolbar_menu_id", R.menu.flight_video_creation_menu)
            val fragment = VideoCreationFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Shows a full-screen login dialog with email entry and, when a resource flag enables it, Google,
 * Facebook and Apple single sign-on, and then sends the user to web login, activation or a menu
 * target depending on the outcome. onCreateView wires the views and picks the background: a video
 * in portrait, or a static image in landscape and split screen. onActivityCreated observes the
 * user and the sync state, so the dialog closes itself once a user appears. It also starts a child
 * LoginFragment when a provider and token were passed in the arguments. LoginFragment reports back
 * through onLoginResult, which removes it, shows errors or navigates, and forwards the result to
 * loginListener, while the argument bundle built by newInstance drives the rest.
 */
package app.login

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withStateAtLeast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.AccountNotActivatedException
import com.zendelix.sdk.api.AuthenticateApiException
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.MemoryHelper
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ScalableVideoView
import com.zendelix.showcase.framework.views.SignupButton
import com.zendelix.showcase.modules.WebLoginFragment
import com.zendelix.showcase.settings.DialogSettingsStore
import com.zendelix.navigation.R
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import app.weather.ActivationFragment
import display.DensityUtils
import com.zendelix.sdk.utils.ConnectivityHelper
import app.snippet.LayoutHelper.isLandscape
import app.snippet.LayoutHelper.isNightMode
import app.snippet.LayoutHelper.isSplitScreen
import app.snippet.resourceId
import app.extensions.canExecuteTransaction
import app.extensions.captureBitmap
import app.snippet.ColorUtils.contrastRatio
import app.extensions.averageColor
import app.menu.MainMenuType
import app.ui.binding.LayoutHolder
import app.viewmodel.UserViewModel
import app.dialog.AlertDialogFragment
import app.dialog.BaseDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements LoginFragment.LoginListener so that the child LoginFragment added by
 * startLoginFragment can hand its result back to this dialog.
 */
class ForceLoginDialogFragment : BaseDialogFragment(), LoginFragment.LoginListener {

    /**
     * Set to busy while a child LoginFragment is working; setLoadingState switches it together
     * with contentContainer and the dialog's cancelability.
     */
    private var loadingStateView: LoadingStateView? = null
    private var contentContainer: ViewGroup? = null

    private var loginText: TextView? = null

    private var logoImage: ImageView? = null

    private var backgroundImage: ImageView? = null

    private var videoView: ScalableVideoView? = null
    /**
     * Made visible only when a cached registration video path exists, together with the video
     * itself.
     */
    private var videoOverlay: View? = null

    private var signupButton: SignupButton? = null
    private var emailEditText: TextInputEditText? = null
    private var emailInputLayout: TextInputLayout? = null

    private var googleButton: SignupButton? = null

    private var facebookButton: SignupButton? = null

    private var appleButton: SignupButton? = null

    private var skipButton: Button? = null

    private var backButton: ImageButton? = null

    private var socialLoginLayout: ConstraintLayout? = null

    private var orSeparator: TextView? = null

    /**
     * Receives each login result after this dialog has handled it, as the last step of the block
     * posted in onLoginResult.
     */
    @BaseFragment.Delegate
    var loginListener: LoginFragment.LoginListener? = null

    /**
     * Scoped to the host activity, so the user it loads is shared with that activity's other
     * fragments; a non-null user closes this dialog.
     */
    private val viewModel: UserViewModel by activityViewModels()

    /**
     * Every path returns true, so the host never handles the back event itself; when not
     * swallowed, it dismisses towards the failure target, the same as the skip and back buttons.
     */
    override fun onBackPressed(): Boolean {
        // For DMS the back event is swallowed unless developer mode is active.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            // getAppServices may return null; the safe call with != true treats that the same as
            // inactive developer mode.
            if (OAApplication.getAppServices(requireContext())?.isDeveloperModeActive() != true) {
                return true
            }
        }

        dismissToFailureTarget()
        return true
    }

    /** The activity that hosts the app's screens; only valid while attached to it. */
    private fun fragmentHost(): BaseFragment.BaseFragmentHost = requireActivity() as BaseFragment.BaseFragmentHost

    /**
     * Dismisses the dialog, then sends the host to the failure target from the arguments, if there
     * is one. Analytics is tracked before the transaction check, so it is recorded even when the
     * check stops the dismissal.
     */
    private fun dismissToFailureTarget() {
        Analytics.trackMenuOpened()

        if (!canExecuteTransaction()) {
            return
        }

        // The target is read while the arguments are still at hand; a null result means only the
        // dismissal happens.
        val failureTarget = MainMenuType.fromRawValue(arguments?.getString(ARG_TARGET_FAILURE))
        dismissAllowingStateLoss()
        // The host first gets the chance to handle the target in place; openTarget runs only when
        // handleTarget returns false.
        if (failureTarget != null && !fragmentHost().handleTarget(failureTarget)) {
            fragmentHost().openTarget(failureTarget)
        }
    }

    /**
     * While busy, the dialog cannot be cancelled and the content is made INVISIBLE rather than
     * GONE, so it keeps its layout size behind the loading view. Passing false restores all three.
     */
    private fun setLoadingState(progress: Boolean) {
        if (progress) {
            isCancelable = false
            loadingStateView?.setState(LoadingStateView.State.BUSY)
            contentContainer?.visibility = View.INVISIBLE
        } else {
            isCancelable = true
            loadingStateView?.setState(LoadingStateView.State.IDLE)
            contentContainer?.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog window is built.
        setStyle(STYLE_NORMAL, AppR.style.AppTheme_Dialog_FullscreenTransparent)
        // Starts the tinting coroutine early; its body only runs once the fragment reaches
        // RESUMED.
        updateColorsToBackground()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(AppR.layout.fragment_force_registration_dialog, inflater, container)

        Analytics.trackFragmentScreen(null, this)

        loadingStateView = holder.findView(AppR.id.loading_state)
        contentContainer = holder.findView(AppR.id.content_container)
        orSeparator = holder.findView(AppR.id.or_separator)
        socialLoginLayout = holder.findView(AppR.id.social_login_layout)
        emailInputLayout = holder.findView(AppR.id.email_input_layout)
        backButton = holder.findView(AppR.id.button_back)
        backButton?.setOnClickListener {
            dismissToFailureTarget()
        }

        loginText = holder.findView(AppR.id.login_text)

        logoImage = holder.findView(AppR.id.logo_image)

        // A project-specific logo is looked up by name; 0 means no such drawable, and the shared
        // header drawable is used instead.
        val logoId = resourceId(requireContext(), "community__registration_logo", "drawable")
        if (logoId != 0) {
            logoImage?.setImageResource(logoId)
            // The margins are applied only when the logo has ConstraintLayout parameters;
            // otherwise the safe cast gives null and they are skipped.
            val layoutParams = logoImage?.layoutParams as? ConstraintLayout.LayoutParams
            if (layoutParams != null) {
                // A custom logo gets 80 dp on both sides, converted to pixels for the current
                // density.
                layoutParams.marginStart = DensityUtils.dpToPx(requireContext(), 80f)
                layoutParams.marginEnd = DensityUtils.dpToPx(requireContext(), 80f)
            }
        } else {
            logoImage?.setImageResource(R.drawable.community__header)
            logoImage?.adjustViewBounds = true
        }

        // The logo is hidden only in landscape outside split screen; in split screen it stays
        // visible whatever the orientation.
        if (!requireActivity().isSplitScreen) {
            if (requireContext().isLandscape) {
                logoImage?.visibility = View.GONE
            }
        }

        backgroundImage = holder.findView(AppR.id.background_image)

        updateTextColors()

        // Video View
        videoView = holder.findView(AppR.id.videoView)
        // setAudioFocusRequest is only called from API 26 on, and then the background video plays
        // without requesting audio focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView?.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        }
        videoOverlay = holder.findView(AppR.id.viedo_overlay)
        // Must run after videoView and videoOverlay are looked up, because it decides which of
        // them, or the static image, is shown.
        setupBackgroundImage()
        signupButton = holder.findView(AppR.id.force_login_signup_button)
        googleButton = holder.findView(AppR.id.button_signup_with_google)
        facebookButton = holder.findView(AppR.id.button_signup_with_facebook)
        appleButton = holder.findView(AppR.id.button_signup_with_apple)
        emailEditText = holder.findView(AppR.id.edit_text_email)
        signupButton?.isEnabled = true
        signupButton?.setOnClickListener {
            submitEmail()
        }

        // Any edit clears the error set by submitEmail, so the message goes away as soon as the
        // user changes the address.
        emailEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                emailInputLayout?.error = null
            }
        })

        // Shift plus Enter on a hardware keyboard is not consumed. Other editor actions, including
        // IME actions where the event is null, submit the address once, on key down.
        emailEditText?.setOnEditorActionListener { _, _, event ->
            if (event != null) {
                if (event.isShiftPressed) {
                    return@setOnEditorActionListener false
                }
                if (event.action != KeyEvent.ACTION_DOWN) {
                    return@setOnEditorActionListener true
                }
            }
            submitEmail()
            true
        }

        // Single Sign On
        if (resources.getBoolean(R.bool.community__single_sign_on__enabled)) {
            // Only the visibility depends on the flag; the click listeners below are attached in
            // every case.
            googleButton?.visibility = View.VISIBLE
            facebookButton?.visibility = View.VISIBLE
            appleButton?.visibility = View.VISIBLE
            orSeparator?.visibility = View.VISIBLE
        }

        googleButton?.setOnClickListener {
            startSingleSignOnProvider(SingleSignOnProvider.GOOGLE)
        }
        facebookButton?.setOnClickListener {
            startSingleSignOnProvider(SingleSignOnProvider.FACEBOOK)
        }
        appleButton?.setOnClickListener {
            startSingleSignOnProvider(SingleSignOnProvider.APPLE)
        }

        skipButton = holder.findView(AppR.id.button_skip)
        skipButton?.setOnClickListener {
            dismissToFailureTarget()
        }

        // A missing ARG_SHOW_ONBOARDING key counts as true, but newInstance always writes it, with
        // false as the default. When it is true, the registration is recorded as shown in
        // ForceRegistrationPrefs.
        arguments?.let {
            if (it.getBoolean(ARG_SHOW_ONBOARDING, true)) {
                ForceRegistrationPrefs(requireContext()).setForceRegistrationShown(true)
            }
        }
        // Exactly one of back and skip is visible here, and both dismiss towards the failure
        // target.
        if (arguments?.getBoolean(ARG_SHOW_BACK_BUTTON) == true) {
            backButton?.visibility = View.VISIBLE
            skipButton?.visibility = View.GONE
        } else {
            backButton?.visibility = View.GONE
            skipButton?.visibility = View.VISIBLE
        }

        // For DMS both buttons are hidden unless developer mode is active.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            // Runs after the choice above, so it overrides it and can leave neither button
            // visible.
            if (OAApplication.getAppServices(requireContext())?.isDeveloperModeActive() != true) {
                backButton?.visibility = View.GONE
                skipButton?.visibility = View.GONE
            }
        }

        // check storage space and inform user
        viewLifecycleOwner.lifecycleScope.launch {
            // withStateAtLeast runs the check once, when the view lifecycle first reaches RESUMED,
            // so any alert appears over a visible dialog; if the view is destroyed first, the
            // coroutine is cancelled.
            lifecycle.withStateAtLeast(Lifecycle.State.RESUMED) {
                checkLowStorage()
            }
        }

        return holder.view
    }

    /**
     * The low-storage alert appears once per low-storage episode: showing it suppresses the key,
     * and only a later check that finds enough space unsuppresses it. For example, checks of low,
     * low give one alert, while low, fine, low give two.
     */
    private fun checkLowStorage() {
        // check storage space and inform user
        val dialogStore = DialogSettingsStore(requireContext())
        val lowStorage = MemoryHelper.isLowStorage(requireContext())
        if (lowStorage && dialogStore.shouldShowDialog("memory_low_dialog")) {
            dialogStore.suppressDialog("memory_low_dialog")

            Analytics.clearSession()
            showDialog(
                AlertDialogFragment.builder()
                    .setMessage(getString(R.string.android_insufficient_space))
                    .setPositiveButton(getString(R.string.insufficient_space_confirm)).build(), null
            )
        } else if (!lowStorage) {
            dialogStore.unsuppressDialog("memory_low_dialog")
        }
    }

    /**
     * Pushes the web login with the typed address and the success target; this dialog is not
     * dismissed here.
     */
    private fun showEmailRegistration(emailAddress: String) {
        fragmentHost().pushFragment(
            WebLoginFragment.forLogin(
                OAX(requireContext()),
                getString(R.string.welcome),
                emailAddress,
                MainMenuType.fromRawValue(arguments?.getString(ARG_TARGET_SUCCESS))
            ), null
        )
    }

    /**
     * Playback stops before the view hierarchy is released.
     */
    override fun onDestroyView() {
        videoView?.stopPlayback()
        super.onDestroyView()
    }

    private fun setupVideoBackground() {
        // The video surface is placed on top of the window and flagged as a media overlay.
        videoView?.setZOrderOnTop(true)
        videoView?.setZOrderMediaOverlay(true)
        videoView?.setOnClickListener {
            // Consumes clicks on the video
        }
        // A null path means no video is cached; the view is then hidden and the text colours
        // follow the plain-background rules.
        val path = RegistrationVideoCache.getVideoPath(requireContext())
        if (path != null) {
            videoView?.visibility = View.VISIBLE
            videoView?.setVideoPath(path)
            // Playback starts only after preparation and then loops. The text colours are
            // refreshed, but with the video visible updateTextColors changes only the skip button.
            videoView?.setOnPreparedListener { player ->
                videoView?.start()
                player.isLooping = true
                updateTextColors()
            }
            videoOverlay?.visibility = View.VISIBLE
        } else {
            videoView?.visibility = View.GONE
            updateTextColors()
        }
    }

    /**
     * Checks connectivity first, then validates the address against two patterns, and either opens
     * email registration or shows an inline error on the input layout.
     */
    private fun submitEmail() {
        if (!ConnectivityHelper.isNetworkAvailable(requireContext())) {
            showDialog(
                AlertDialogFragment.builder()
                    .setMessage(getString(R.string.no_internet_connect))
                    .setPositiveButton(getString(R.string.ok)).build(), null
            )
            return
        }

        // With no text field there is nothing to submit; an empty string goes on, fails both
        // patterns and shows the format error.
        val emailString = emailEditText?.text?.toString() ?: return

        val patternOAX = Regex("^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,8}$")
        val patternOta = Regex("^(?=.{1,64}@)[\\p{L}0-9_+&*-]+(\\.[\\p{L}0-9_+&*-]+)*@"
                + "[^-][\\p{L}0-9-]+(\\.[\\p{L}0-9-]+)*(\\.[\\p{L}]{2,})$")
        // A match on either pattern is enough.
        if (patternOAX.matches(emailString) || patternOta.matches(emailString)) {
            showEmailRegistration(emailString)
            emailInputLayout?.error = null
        } else {
            emailInputLayout?.error = getString(R.string.community_login_email_invalidFormat)
        }
    }

    /**
     * With no network, an alert is shown and nothing starts. Otherwise Google goes through
     * GoogleSignInHelper, while Facebook and Apple push a direct web sign-on that carries the
     * onboarding flag and the success target.
     */
    private fun startSingleSignOnProvider(singleSignOnProvider: SingleSignOnProvider) {
        if (ConnectivityHelper.isNetworkAvailable(requireContext())) {
            when (singleSignOnProvider) {
                SingleSignOnProvider.GOOGLE -> {
                    // A null return starts nothing here; onActivityResult also passes
                    // GoogleSignInHelper results to startSingleSignOn.
                    GoogleSignInHelper.signIn(this)?.let { singleSignOnData ->
                        startSingleSignOn(singleSignOnData)
                    }
                }
                SingleSignOnProvider.FACEBOOK -> {
                    // Dismisses unless the caller asked to keep the dialog open; null arguments or
                    // a missing key both count as closing. The dismissal comes before the push.
                    if (arguments == null || arguments?.getBoolean(ARG_CLOSE_WHEN_NAVIGATING_AWAY, true) == true) {
                        dismiss()
                    }
                    fragmentHost().pushFragment(
                        WebLoginFragment.forDirectSingleSignOn(OAX(requireContext()),
                            getString(R.string.community_login_facebookConnect),
                            SingleSignOnProvider.FACEBOOK,
                            arguments?.getBoolean(ARG_SHOW_ONBOARDING, true) ?: true,
                            MainMenuType.fromRawValue(arguments?.getString(ARG_TARGET_SUCCESS))
                        ), null
                    )
                }
                SingleSignOnProvider.APPLE -> {
                    if (arguments == null || arguments?.getBoolean(ARG_CLOSE_WHEN_NAVIGATING_AWAY, true) == true) {
                        dismiss()
                    }
                    fragmentHost().pushFragment(
                        WebLoginFragment.forDirectSingleSignOn(OAX(requireContext()),
                            getString(R.string.community_login_signInWithApple),
                            SingleSignOnProvider.APPLE,
                            arguments?.getBoolean(ARG_SHOW_ONBOARDING, true) ?: true,
                            MainMenuType.fromRawValue(arguments?.getString(ARG_TARGET_SUCCESS))
                        ), null
                    )
                }
                else -> {
                }
            }
        } else {
            showDialog(
                AlertDialogFragment.builder()
                    .setMessage(getString(R.string.no_internet_connect))
                    .setPositiveButton(getString(R.string.ok)).build(), null
            )
        }
    }

    /**
     * Landscape or split screen shows a static image and hides the video; portrait hides the image
     * and tries the video.
     */
    private fun setupBackgroundImage() {
        if (requireContext().isLandscape || requireActivity().isSplitScreen) {
            backgroundImage?.let { imageView ->
                val height = resources.displayMetrics.heightPixels
                val width = resources.displayMetrics.widthPixels
                // The image is loaded at the full display size in pixels and center-cropped; a
                // missing drawable (id 0) hides the image and recolours the text instead.
                val backgroundId = resourceId(requireContext(), "community__registration_fallback_background", "drawable")
                if (backgroundId != 0) {
                    backgroundImage?.visibility = View.VISIBLE
                    OAGlide.with(this)
                        .load(backgroundId)
                        .centerCrop()
                        .override(width, height)
                        .into(imageView)
                } else {
                    backgroundImage?.visibility = View.GONE
                    updateTextColors()
                }
            }
            videoView?.visibility = View.GONE
        } else {
            backgroundImage?.visibility = View.GONE
            setupVideoBackground()
        }
    }

    /**
     * The skip button gets the same resource colour every time, and updateColorsToBackground may
     * tint it afterwards. The login text is only recoloured when neither the video nor the image
     * is visible, and then night mode picks the colour.
     */
    private fun updateTextColors() {
        skipButton?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
        if (videoView?.visibility == View.GONE && backgroundImage?.visibility == View.GONE) {
            if (context.isNightMode) {
                loginText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
            } else {
                loginText?.setTextColor(ContextCompat.getColor(requireContext(), AppR.color.oa_gray_27))
            }
        }
    }

    /**
     * Null data or a blank token does nothing. Otherwise the dialog is dismissed before the web
     * sign-on is pushed with the provider, its token and the success target.
     */
    private fun startSingleSignOn(singleSignOnData: Pair<SingleSignOnProvider, String>?) {
        singleSignOnData?.let {
            if (!it.second.isBlank()) {
                val provider = singleSignOnData.first
                val token = singleSignOnData.second
                dismiss()
                fragmentHost().pushFragment(WebLoginFragment.forSingleSignOn(OAX(requireContext()),
                    nativeSignOnProvider = provider,
                    idToken = token,
                    targetMenuItem = MainMenuType.fromRawValue(arguments?.getString(ARG_TARGET_SUCCESS))), null )
            }
        }
    }

    /**
     * Unlike startSingleSignOn, this keeps the dialog open: it shows the loading state and adds
     * LoginFragment as a child under LOGIN_FRAGMENT_TAG, and that fragment later calls
     * onLoginResult. Null data or a blank token leaves the dialog unchanged.
     */
    private fun startLoginFragment(singleSignOnData: Pair<SingleSignOnProvider, String>?) {
        if (!canExecuteTransaction()) {
            return
        }

        singleSignOnData?.let {
            if (!it.second.isBlank()) {
                val provider = singleSignOnData.first
                val token = singleSignOnData.second

                setLoadingState(true)
                // Missing arguments or a missing key mean the login does not wait for the profile
                // sync.
                val waitForProfileSync = arguments?.getBoolean(ARG_WAIT_FOR_USER_PROFILE_SYNC, false) ?: false
                childFragmentManager.commit {
                    add(
                        LoginFragment.newInstance(
                            provider,
                            token,
                            waitForProfileSync
                        ), LOGIN_FRAGMENT_TAG
                    )
                }
            }
        }
    }

    /**
     * Tints the back button and the skip text with whichever of DarkWhite and LightWhite contrasts
     * more with the screen area behind the back button. repeatOnLifecycle runs the block again
     * each time the fragment becomes RESUMED and cancels it when the fragment drops below that
     * state.
     */
    private fun updateColorsToBackground() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Nothing to tint while both buttons are hidden or the video is shown.
                if ((backButton?.visibility == View.GONE && skipButton?.visibility == View.GONE)
                    || videoView?.visibility != View.GONE) {
                    // Before the view exists, videoView is null, which also differs from GONE, so
                    // the block returns without sampling.
                    return@repeatOnLifecycle
                }

                // The screenshot and colour sampling run on the main thread. A null result
                // from here means there was no view or no bitmap, and the tint is left unchanged.
                val backButtonColor = withContext(Dispatchers.Main) {
                    val rootView = view ?: return@withContext null
                    val screenshot = rootView.captureBitmap() ?: return@withContext null

                    val screenPos = IntArray(2)
                    backButton?.getLocationOnScreen(screenPos)
                    val startX = screenPos[0].coerceIn(0, screenshot.width - 1)
                    val startY = screenPos[1].coerceIn(0, screenshot.height - 1)

                    val backButtonWidth = backButton?.width ?: 20
                    val backButtonHeight = backButton?.height ?: 20

                    // Example: a button at (1050, 40) on a 1080 x 2340 screenshot keeps its
                    // origin, and a 96 px wide button is capped to 1080 - 1050 = 30 px.
                    val width = (if (backButtonWidth > 0) backButtonWidth else 20).coerceAtMost(screenshot.width - startX)
                    val height = (if (backButtonHeight > 0) backButtonHeight else 20).coerceAtMost(screenshot.height - startY)

                    // The sample rectangle is the back button's on-screen bounds. The origin is
                    // clamped into the screenshot, and the size falls back to 20 px when the button is
                    // missing or not yet laid out. Each side is then capped so the rectangle stays
                    // inside the screenshot.
                    val snapshot = Bitmap.createBitmap(screenshot, startX, startY, width, height)
                    val topColor = snapshot?.averageColor()

                    // A null average gives 0.0 for both ratios, so the comparison below picks
                    // DarkWhite.
                    val colorContrastToDark = topColor?.let { contrastRatio(it, DarkWhite) } ?: 0.0
                    val colorContrastToWhite = topColor?.let { contrastRatio(it, LightWhite) } ?: 0.0

                    // A tie also goes to DarkWhite.
                    return@withContext if (colorContrastToDark >= colorContrastToWhite) DarkWhite else LightWhite
                }

                if (backButtonColor != null) {
                    val drawable = backButton?.drawable
                    // SRC_IN keeps the drawable's shape but paints it in the chosen colour; the
                    // filtered drawable is then set on the button again.
                    drawable?.colorFilter = PorterDuffColorFilter(backButtonColor, PorterDuff.Mode.SRC_IN)
                    backButton?.setImageDrawable(drawable)
                    skipButton?.setTextColor(backButtonColor)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Launches another tinting coroutine each time the fragment resumes.
        updateColorsToBackground()
    }

    /**
     * Runs after the view exists, so the observers can hide the keyboard using the view's window
     * token.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Any non-null user means a login has completed, so the keyboard is hidden and the dialog
        // is closed, even after state has been saved.
        viewModel.loadUser().observe(delegate) { user: User? ->
            if (user != null) {
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
                    ?.hideSoftInputFromWindow(view?.windowToken, 0)
                dismissAllowingStateLoss()
            }
        }

        // A running sync that includes USER_PROFILE also closes the dialog, but only when no
        // sign-on provider was passed in; in that case the child LoginFragment's result decides
        // instead.
        RepositoryManager.instance(requireContext()).syncManager.syncStatusLiveData.observe(delegate) { status ->
            if (status?.isRunning == true && canExecuteTransaction() && status.queriedRepositories.contains(Repository.Type.USER_PROFILE)) {
                if (arguments?.getSerializable(ARG_LOGIN_SSO_PROVIDER) == null) {
                    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
                        ?.hideSoftInputFromWindow(view?.windowToken, 0)
                    dismissAllowingStateLoss()
                }
            }
        }

        // A provider together with a non-blank token from newInstance starts the login right away,
        // without any user input.
        val provider = arguments?.getSerializable(ARG_LOGIN_SSO_PROVIDER) as? SingleSignOnProvider
        val token = arguments?.getString(ARG_LOGIN_SSO_TOKEN)

        if (provider != null && token != null && !token.isBlank()) {
            startLoginFragment(Pair(provider, token))
        }
    }

    /**
     * Removes the finished LoginFragment, then handles the result in a block posted to the main
     * looper, so the block runs after the current callback returns. Each path forwards the result
     * to loginListener at the end, except a missing activity or a missing user name.
     */
    override fun onLoginResult(loginFragment: LoginFragment, loginResult: JavaResult<Session>?) {
        if (!canExecuteTransaction()) {
            return
        }

        val successTarget = MainMenuType.fromRawValue(arguments?.getString(ARG_TARGET_SUCCESS))
        childFragmentManager.commit {
            remove(loginFragment)
        }

        val handler = Handler(Looper.getMainLooper())
        handler.post {
            // The dialog may be detached by the time the block runs; in that case nothing happens,
            // not even the forwarding.
            val hst = activity as? BaseFragment.BaseFragmentHost ?: return@post
            setLoadingState(false)
            // A null loginResult gives a null result, which falls through to the last branch.
            val result = loginResult?.unwrap()

            when {
                result?.isSuccess == true -> {
                    Analytics.trackLoginSuccess()
                    val logger = RepositoryManager.instance(requireContext().applicationContext).syncLogger
                    logger.d(javaClass.simpleName, "Login succeeded")
                    dismiss()
                    // As with the failure target, the host may handle the target itself, and
                    // openTarget is the fallback.
                    if (successTarget != null && !hst.handleTarget(successTarget)) {
                        hst.openTarget(successTarget)
                    }
                }
                result?.exceptionOrNull() is AuthenticateApiException -> {
                    val logger = RepositoryManager.instance(requireContext().applicationContext).syncLogger
                    logger.d(javaClass.simpleName, "Login failed ${result.exceptionOrNull()}")
                    val exception = result.exceptionOrNull()
                    // An account that is not activated leads to the activation screen, using the
                    // user name stored in the LoginFragment's arguments.
                    if (exception is AccountNotActivatedException) {
                        dismiss()
                        val userName: String = loginFragment.arguments?.getString(ARG_USER_NAME)
                            ?: return@post
                        hst.pushFragment(
                            ActivationFragment.newInstance(userName), null
                        )
                    } else {
                        // Other authentication failures show the exception's own message, or a
                        // generic one when it has none.
                        val message = exception?.message ?: getString(R.string.unknown_error)
                        showDialog(
                            AlertDialogFragment.builder()
                                .setMessage(message)
                                .setPositiveButton(getString(R.string.ok)).build(), null
                        )
                    }
                }
                else -> {
                    val logger = RepositoryManager.instance(requireContext().applicationContext).syncLogger
                    logger.d(javaClass.simpleName, "Login failed ${result?.exceptionOrNull()}")
                    // Failures other than authentication are reported as a server problem unless
                    // the device has no network.
                    var message = getString(R.string.no_server_connect)
                    if (!ConnectivityHelper.isNetworkAvailable(requireContext())) {
                        message = getString(R.string.no_internet_connect)
                    }
                    showDialog(
                        AlertDialogFragment.builder()
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.ok)).build(), null
                    )
                }
            }
            loginListener?.onLoginResult(loginFragment, loginResult)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When GoogleSignInHelper returns data for this result, sign-on waits until the fragment
        // is resumed, because it dismisses the dialog and pushes a fragment. It runs again on each
        // later resume while the scope lives.
        GoogleSignInHelper.handleSignInResult(requireContext(), requestCode, resultCode, data)?.let {
            lifecycleScope.launch {
                lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    startSingleSignOn(it)
                }
            }
        }
    }

    /**
     * Holds the argument keys read throughout the class, and builds the bundle in newInstance.
     */
    companion object Factory {

        private const val ARG_TARGET_SUCCESS = "success_target_menu_item_type"
        private const val ARG_TARGET_FAILURE = "failure_target_menu_item_type"
        private const val ARG_SHOW_ONBOARDING = "show_onboarding"
        private const val ARG_SHOW_BACK_BUTTON = "show_back_button"
        private const val ARG_CLOSE_WHEN_NAVIGATING_AWAY = "close_when_navigating_away"
        private const val ARG_WAIT_FOR_USER_PROFILE_SYNC = "wait_for_profile_sync"
        private const val ARG_LOGIN_SSO_PROVIDER = "login_single_sign_on_provider"
        private const val ARG_LOGIN_SSO_TOKEN = "login_single_sign_on_token"
        private const val ARG_USER_NAME = "login_user_name"

        /**
         * Tag of the child LoginFragment added in startLoginFragment.
         */
        private const val LOGIN_FRAGMENT_TAG = "login_fragment"

        /**
         * Creates a new `ForceLoginDialogFragment` instance.
         *
         * @param showOnboarding If true, the registration is marked as shown and the flag is passed on to single sign-on
         * @param closeWhenNavigatingAway If true, this dialog will be dismissed when navigating to other fragments
         * @param waitForProfileSync passed on to the login fragment
         * @param successTarget Defines a MainMenuType target on success
         * @param failureTarget Defines a MainMenuType target on cancel
         * @param singleSignOnData pair of single sign-on provider & token
         * @param showBackButton Used to show Back Button instead of skip button
         * @return the new `ForceLoginDialogFragment` instance
         */
        @JvmStatic
        fun newInstance(
            showOnboarding: Boolean = false,
            closeWhenNavigatingAway: Boolean = true,
            waitForProfileSync: Boolean = false,
            successTarget: MainMenuType? = null,
            failureTarget: MainMenuType? = null,
            singleSignOnData: Pair<SingleSignOnProvider, String>? = null,
            showBackButton: Boolean = true
        ): ForceLoginDialogFragment {
            val arguments = Bundle()
            val fragment = ForceLoginDialogFragment()

            arguments.putBoolean(ARG_WAIT_FOR_USER_PROFILE_SYNC, waitForProfileSync)
            // Targets are stored by raw value and turned back with MainMenuType.fromRawValue when
            // read; a null target stores a null string.
            arguments.putString(ARG_TARGET_SUCCESS, successTarget?.rawValue)
            arguments.putString(ARG_TARGET_FAILURE, failureTarget?.rawValue)
            arguments.putBoolean(ARG_SHOW_ONBOARDING, showOnboarding)
            arguments.putBoolean(ARG_CLOSE_WHEN_NAVIGATING_AWAY, closeWhenNavigatingAway)

            // The provider is stored as Serializable and the token as a string; onActivityCreated
            // reads both back and starts the login only when both are present and the token is not
            // blank.
            singleSignOnData?.let { data ->
                arguments.putSerializable(ARG_LOGIN_SSO_PROVIDER, data.first)
                arguments.putString(ARG_LOGIN_SSO_TOKEN, data.second)
            }

            arguments.putBoolean(ARG_WAIT_FOR_USER_PROFILE_SYNC, waitForProfileSync)

            arguments.putBoolean(ARG_SHOW_BACK_BUTTON, showBackButton)

            fragment.arguments = arguments
            return fragment
        }

        /**
         * ARGB colour ints; the tint chosen in updateColorsToBackground is always one of these
         * two.
         */
        private const val DarkWhite = 0xFF000000.toInt()
        private val LightWhite = 0xFFFFFFFF.toInt()
    }

}

/*
 * Builds a settings screen of connected accounts from a view model that supplies the current user
 * and the account list, and rebuilds the whole preference screen each time the account list
 * arrives. For each account it adds an image header with an optional help icon, consent switches
 * taken from the user's matching consent attribute, and a connect or disconnect button whose URL
 * carries the session token. After the accounts, a coroutine checks Health Connect install and
 * permission state and appends a header, a connect or disconnect button and, when connected, a
 * manage button. Consent changes go back through the view model as an updated user, and Health
 * Connect results call refresh so the screen is rebuilt. Consent switches appear only if the user
 * has already been received when the account list is rendered.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ConnectedAccount
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.WebViewFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import app.dialog.AlertDialogFragment
import healthconnect.HealthConnectManager
import healthconnect.HealthConnectManager.InstallStatus
import healthconnect.HealthConnectPermissions
import app.avalanche.KnowledgePageFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.menu.OoiNavigator
import app.viewmodel.ConnectedAccountsViewModel

/**
 * Display a list of connected accounts in a preference list
 */
class ConnectedAccountsPreferenceFragment : LoadingPreferenceFragment(), Observer<User?>,
    AlertDialogFragment.ButtonClickListener {

    /**
     * Assigned in onCreate; supplies the user and account LiveData and takes refresh and
     * updateUser calls from the click handlers.
     */
    private lateinit var viewModel: ConnectedAccountsViewModel

    /**
     * Last non-null user from onChanged. It is read when consent switches are built and is the
     * base for consent updates, so while it is null no switches appear.
     */
    private var user: User? = null

    /**
     * Created in onCreate and registered with this fragment there; the Health Connect toggle goes
     * through it and does nothing while it is null.
     */
    private var connectionManager: HealthConnectPermissions? = null

    /**
     * The running Health Connect coroutine, kept so a rebuild can cancel it before it appends a
     * second Health Connect block.
     */
    private var healthConnectJob: Job? = null

    /**
     * Clears and refills the screen from the list; a null or empty list leaves only the Health
     * Connect section.
     */
    private fun addConnectedAccounts(connectedAccounts: List<ConnectedAccount>?) {
        // Needed because this runs on every account list emission; without it each refresh would
        // append a duplicate set of preferences.
        preferenceScreen.removeAll()
        setDivider(null)
        connectedAccounts?.forEach {
            // Image section
            run {
                val context = requireContext()

                // The header is neither persistent nor selectable, so only its help icon reacts,
                // and that icon is wired only when the account has a helpKey.
                val imagePreference = ImagePreference(context).apply {
                    isPersistent = false
                    layoutResource = AppR.layout.preference_category_with_image
                    isSelectable = false
                    title = it.title
                    setImageUrl(it.primaryImage.id)
                    summary = it.description
                    if (it.helpKey != null) {
                        setIconResId(AppR.drawable.ic_info_blue_gray_24dp)
                        setClickListener { v ->
                            onHelpClick(this@ConnectedAccountsPreferenceFragment, it, v)
                        }
                    }
                }
                preferenceScreen.addPreference(imagePreference)
            }

            // Consent settings (nicht für alle Module)
            if (it.consentAttributesName != null) {
                // Matched by name against the user's consent attributes and the first match is
                // used; no user or no match means this account gets no switches.
                val attributeName = it.consentAttributesName

                val consentAttributes = user?.consentAttributes
                val attribute = consentAttributes?.firstOrNull { attribute ->
                    attribute.name == attributeName
                }

                if (attribute != null) {
                    // Each titled section adds a category, and each option adds an
                    // untitled-summary category holding one switch per setting. Example: one
                    // titled section with two options of one setting each adds three categories
                    // and two switches.
                    attribute.sections.forEach { section ->
                        if (section.title != null) {
                            requireContext().let { context ->
                                val sectionCategory = createCategory(context, section.title, section.description)
                                preferenceScreen.addPreference(sectionCategory)
                            }
                        }

                        section.options.forEach { option ->
                            requireContext().let { context ->
                                val optionCategory = createCategory(context, option.title, null)
                                preferenceScreen.addPreference(optionCategory)

                                option.settings.forEach { setting ->
                                    requireContext().let { context ->
                                        addConsentSetting(context, setting, option.description, optionCategory)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Connect button section
            run {
                val buttonPreference = ButtonPreference(context).apply {
                    isPersistent = false
                    isSelectable = false

                    // The session token is appended only when the button URL has no non-blank
                    // token parameter; a URL that already carries one keeps it, and without an
                    // active session the URL is used as given.
                    val token = OAX(context).communityX().user().getActiveSession()?.token
                    var uri = Uri.parse(it.buttonUrl)
                    val uriToken = uri.getQueryParameter("token")
                    if (uriToken.isNullOrBlank() && token != null) {
                        uri = uri.buildUpon().appendQueryParameter("token", token).build()
                    }

                    // A connected account shows a disconnect button that opens a confirmation
                    // dialog; otherwise the button opens the URL in a web view.
                    if (it.isConnected) {
                        // Disconnect button
                        layoutResource = AppR.layout.preference_disconnected_button_link
                        title = getString(R.string.connectedAccounts_disconnect)
                        setClickListener { v -> onDisconnectClick(this@ConnectedAccountsPreferenceFragment, uri, v) }
                    } else {
                        // Connect button
                        layoutResource = AppR.layout.preference_button_link
                        title = getString(R.string.connectedAccounts_connect)
                        setClickListener { v -> onConnectClick(this@ConnectedAccountsPreferenceFragment, uri, v) }
                    }
                }
                preferenceScreen.addPreference(buttonPreference)
            }
        }

        // Appended last because it finishes asynchronously after the account preferences are
        // already on screen.
        addGoogleHealthConnect()
    }

    // The current Google Health Connect state needs to be checked on a background thread, so do this last
    private fun addGoogleHealthConnect() {
        // Without an activity or on a device where Health Connect is unsupported, no Health
        // Connect section is added.
        val context = activity ?: return

        if (!HealthConnectManager.isSupported(context)) return

        // Cancelling the previous job keeps a late result from an earlier rebuild from adding its
        // section to the new screen.
        healthConnectJob?.cancel()
        healthConnectJob = lifecycleScope.launch {
            val installStatus = HealthConnectManager.getInstance(context).getInstallStatus()

            // isConnected is true only when Health Connect is installed and at least some
            // permission is granted; any other install status gives false without a permission
            // check.
            val isConnected = withContext(Dispatchers.IO) {
                if (installStatus != InstallStatus.INSTALLED) return@withContext false
                HealthConnectPermissions.hasSomePermission(context)
            }

            // Image section
            ImagePreference(requireContext()).apply {
                isPersistent = false
                layoutResource = AppR.layout.preference_category_with_image
                isSelectable = false
                title = "Google Health Connect"
                // The fixed key identifies this header among the dynamically built, non-persistent
                // preferences.
                key = "health_connect"
                logoResId = AppR.drawable.google_health_connect
                summary = getString(R.string.healthConnect_connect_message)
                setIconResId(AppR.drawable.ic_info_blue_gray_24dp)
                setClickListener { v -> onHealthConnectClick(this@ConnectedAccountsPreferenceFragment, v) }
            }.also { imagePreference ->
                preferenceScreen.addPreference(imagePreference)
            }

            // Start/stop button section
            ButtonPreference(this@ConnectedAccountsPreferenceFragment.context).apply {
                isPersistent = false
                isSelectable = false

                layoutResource = AppR.layout.preference_button_link

                title = when (isConnected) {
                    true -> getString(R.string.connectedAccounts_disconnect)
                    else -> getString(R.string.connectedAccounts_connect)
                }

                // isConnected is captured when the screen is built. The toggle therefore acts
                // on that state, and the screen is rebuilt through viewModel.refresh.
                setClickListener { v -> onConnectToggleClick(isConnected, this@ConnectedAccountsPreferenceFragment, context, v) }
            }.also { buttonPreference ->
                preferenceScreen.addPreference(buttonPreference)
            }

            // Manage button section
            if (isConnected) {
                // Shown only when connected; it opens the Health Connect app if a launch intent
                // can be created.
                ButtonPreference(this@ConnectedAccountsPreferenceFragment.context).apply {
                    isPersistent = false
                    isSelectable = false

                    layoutResource = AppR.layout.preference_button_link

                    title = getString(R.string.connectedAccounts_manage)

                    setClickListener { v -> onManageClick(this, v) }
                }.also { buttonPreference ->
                    preferenceScreen.addPreference(buttonPreference)
                }
            }
        }
    }

    //region Event Listeners

    private fun onHelpClick(fragment: LoadingPreferenceFragment, connectedAccount: ConnectedAccount, view: View) {
        // Only reached through a header whose helpKey was non-null, since the icon is wired only
        // then.
        val helpKey = connectedAccount.helpKey
        OoiNavigator.showKnowledgePage(fragment, KnowledgePageFragment.Config(helpKey))
    }

    /**
     * The dialog carries the URI string as its only tag and cannot be cancelled, so the user must
     * pick a button; onClick reads the tag back to open the link.
     */
    private fun onDisconnectClick(fragment: Fragment, uri: Uri, view: View) {
        // Show dialog with link for disconnecting
        AlertDialogFragment.builder()
            .setTitle(fragment.getString(R.string.button_generic_confirm))
            .setPositiveButton(fragment.getString(R.string.ok))
            .setNeutralButton(fragment.getString(R.string.cancel))
            .setCancelable(false)
            .setTags(listOf(uri.toString()))
            .build()
            .show(fragment.childFragmentManager, CONNECTION_DISCONNECTED_DIALOG)
    }

    /**
     * Opens the web view only when the parent is a BaseFragment with a delegate; otherwise the
     * click does nothing.
     */
    private fun onConnectClick(fragment: Fragment, uri: Uri, view: View) {
        (fragment.parentFragment as? BaseFragment)?.delegate?.openFragment(WebViewFragment.newInstance(uri.toString()), null)
    }

    private fun onReloadClick(fragment: ConnectedAccountsPreferenceFragment, view: View) {
        // Reloading through the view model re-emits the user and account list, which clears the
        // error state and rebuilds the screen.
        fragment.viewModel.refresh()
    }

    private fun onHealthConnectClick(fragment: LoadingPreferenceFragment, view: View) {
        OoiNavigator.showKnowledgePage(
            fragment,
            KnowledgePageFragment.Config(
                OoiNavigator.HelpPage.HEALTH_CONNECT
            )
        )
    }

    /**
     * Connected state revokes permissions and then refreshes; a missing Health Connect install
     * opens the install intent; any other status asks for permissions.
     */
    private fun onConnectToggleClick(isConnected: Boolean, fragment: ConnectedAccountsPreferenceFragment, context: FragmentActivity, view: View) {
        if (isConnected) {
            fragment.connectionManager?.revokeHealthConnectPermissions(fragment) {
                fragment.viewModel.refresh()
            }
        } else if (HealthConnectManager.getInstance(context).getInstallStatus() == InstallStatus.NOT_INSTALLED) {
            // Ask to install Health Connect
            fragment.startActivity(IntentFactory.createHealthConnectIntent())
        } else {
            fragment.connectionManager?.checkHealthConnectPermissionsAndRun(
                fragment
            ) {
                // Refreshes only when the permission outcome differs from the state the button was
                // built with. Example: built as not connected and the callback reports true, so
                // the screen is rebuilt showing disconnect.
                if (it != isConnected) {
                    fragment.viewModel.refresh()
                }
            }
        }
    }

    private fun onManageClick(preference: ButtonPreference, view: View) {
        // When no launch intent can be created, the click does nothing.
        IntentFactory.createHealthConnectLaunchIntent(preference.context)?.let {
            preference.context.startActivity(it)
        }
    }

    private fun onConsentToggled(
        fragment: ConnectedAccountsPreferenceFragment,
        setting: ConsentSetting,
        preference: Preference,
        newValue: Any?
    ): Boolean {
        // Replaces this setting's value in a copy of the current user and hands it to the view
        // model; newValue is cast to Boolean, which is what a SwitchPreference passes.
        val updatedUser = fragment.user
            ?.newBuilder()
            ?.updateConsentSetting(
                setting.newBuilder()
                    .value(newValue as Boolean)
                    .build()
            )
            ?.build()
        if (updatedUser != null) {
            fragment.viewModel.updateUser(updatedUser)
        }
        // Returning true lets the switch show the new value even when no user was present and
        // nothing was sent.
        return true
    }

    //endregion

    //region Preference Helper

    private fun createCategory(
        context: Context,
        title: String?,
        description: String?,
    ): PreferenceCategory {
        // Icon space is not reserved so category text lines up with the switches beneath it.
        return PreferenceCategory(context).apply {
            this.title = title
            summary = description
            isIconSpaceReserved = false
        }
    }

    private fun addConsentSetting(
        context: Context,
        setting: ConsentSetting,
        optionDescription: String?,
        optionCategory: PreferenceCategory,
    ) {
        // Not persistent, so the switch state is stored only through the user update, never in
        // shared preferences.
        SwitchPreference(context).apply {
            isPersistent = false
            optionCategory.addPreference(this)

            key = setting.key
            // Falls back to the option description if the setting has no title
            title = setting.title ?: optionDescription
            isIconSpaceReserved = false

            // The initial state comes from the setting value on the user at build time.
            isChecked = setting.value

            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { p, newValue ->
                onConsentToggled(this@ConnectedAccountsPreferenceFragment, setting, p, newValue)
            }
        }
    }

    //endregion

    // region Framework

    override fun onChanged(user: User?) {
        // A non-null user is stored and hides the progress view; the screen content itself is
        // built from the account list observer.
        if (user != null) {
            this.user = user
            showProgress(false)
        } else {
            // A null user switches the loading view to an error state whose reload button calls
            // refresh.
            loadingView?.setState(LoadingStateView.LoadingState.ERRONEOUS)
            loadingView?.setMessage(getString(R.string.action_try_reload))
            loadingView?.setOnReloadClickListener { view -> onReloadClick(this, view) }
        }
    }

    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        // Ignores buttons from any dialog other than the disconnect confirmation.
        if (fragment.tag != CONNECTION_DISCONNECTED_DIALOG) return

        // Any button dismisses the dialog, and only the positive button opens the stored URL.
        fragment.dismiss()

        val url = fragment.getTags()?.firstOrNull()
        if (url != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                (parentFragment as? BaseFragment)?.delegate?.openFragment(WebViewFragment.newInstance(url), null)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Progress stays visible until the first non-null user arrives in onChanged.
        showProgress(true)

        (parentFragment as? BaseFragment)?.setFragmentResultListener(
            "connect_account_module_fragment_refresh_connected_accounts"
        ) { _, bundle ->
            if (bundle.getBoolean("refresh_connected_accounts")) {
                // Listens on the parent so another screen can ask for a reload; only a bundle with
                // the flag set triggers a refresh.
                viewModel.refresh()
            }
        }

        // The user observer is registered before the account observer so consent data is normally
        // present when the list is drawn.
        viewModel.getUser().observe(getLifecycleOwner(), this)
        viewModel.getConnectedAccounts().observe(getLifecycleOwner()) { connectedAccounts ->
            addConnectedAccounts(connectedAccounts)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the view model lives as long as this fragment does.
        viewModel = ViewModelProvider(this)[ConnectedAccountsViewModel::class.java]

        // Created here in onCreate so its launcher is registered before the fragment starts, as
        // activity result launchers require.
        connectionManager = HealthConnectPermissions().apply {
            registerLauncher(this@ConnectedAccountsPreferenceFragment)
        }
    }

    // endregion

    companion object {
        /**
         * Tag used both to show the disconnect dialog and to recognise its clicks in onClick.
         */
        private const val CONNECTION_DISCONNECTED_DIALOG = "connection_disconnected_dialog"

        @JvmStatic
        fun newInstance(): ConnectedAccountsPreferenceFragment {
            val args = Bundle()

            // Supplies the screen title as a string resource id under the module_title_id argument
            // key.
            args.putInt("module_title_id", com.zendelix.navigation.R.string.community_connectedAccounts)

            val fragment = ConnectedAccountsPreferenceFragment()
            fragment.arguments = args
            return fragment
        }
    }

}

/*
 * Shows a full-screen transparent dialog that pages through a list of knowledge page configs, one
 * child page per config, and turns the buttons on those pages into navigation, settings changes or
 * dismissal. The configs travel in the arguments bundle from newInstance, are read in onCreate and
 * feed the pager adapter built in onCreateView, while the selected page index is tracked in a
 * field and restored from saved state. Child pages call back through the FragmentListener methods,
 * and most actions end by dismissing the dialog. The two login actions instead leave it open and
 * record a request state in the view model, which the user observer set up in onActivityCreated
 * uses to finish the flow once a user appears.
 */
package app.avalanche

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager.widget.ViewPager
import app.dialog.BaseDialogFragment2
import app.menu.MainMenuType
import app.menu.OoiNavigator
import app.navigation.MainMenuItem
import app.snippet.PowerSettingsIntents
import app.ui.MembershipGates
import app.viewmodel.UserLoginViewModel
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.settings.DialogSettingsStore
import de.alpstein.alpregio.HistorischesWeserbergland.R
import kotlinx.coroutines.launch

/**
 * This is a dialog style [Fragment] which shows [KnowledgePageFragment] within a view pager.
 */
class KnowledgePageSliderDialogFragment : BaseDialogFragment2(), KnowledgePageFragment.FragmentListener {

    companion object {
        private const val KNOWLEDGE_PAGE_CONFIGS = "knowledge_page_configs"
        /**
         * Saved-state key for the index of the selected page.
         */
        private const val CURRENT_PAGE = "current_page"

        @JvmStatic
        fun newInstance(knowledgePageConfigs: List<KnowledgePageFragment.Config>): KnowledgePageSliderDialogFragment {
            return KnowledgePageSliderDialogFragment().apply {
                arguments = Bundle().apply {
                    // The list is copied into an ArrayList because the bundle stores parcelable
                    // configs only in that form.
                    putParcelableArrayList(KNOWLEDGE_PAGE_CONFIGS, ArrayList(knowledgePageConfigs))
                }
            }
        }
    }

    interface Listener {
        fun onDismissed(fragment: KnowledgePageSliderDialogFragment)

        fun onOpenFeature(fragment: KnowledgePageSliderDialogFragment)
    }

    /**
     * Builds one KnowledgePageFragment per config; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only
     * the visible page is resumed, the others stay started.
     */
    class KnowledgePagesAdapter(
        fragmentManager: FragmentManager,
        private val knowledgePages: List<KnowledgePageFragment.Config>,
    ) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            // Every page but the last gets a visible button; with 3 configs, positions 0 and 1 get
            // VISIBLE and position 2 gets GONE.
            val buttonVisibility = if (position < knowledgePages.size - 1) {
                View.VISIBLE
            } else {
                View.GONE
            }

            return KnowledgePageFragment.newInstance(knowledgePages[position], buttonVisibility)
        }

        override fun getCount(): Int {
            return knowledgePages.size
        }
    }

    private var pager: ViewPager? = null
    /**
     * Stays null when there is only one page, since the dots are then never looked up.
     */
    private var dotsTabLayout: TabLayout? = null

    /**
     * Updated by the page change listener and written to saved state, so a recreated dialog
     * reopens on the same page.
     */
    private var currentPage = 0

    /**
     * Empty when the arguments lack the list, which leaves the pager with no pages.
     */
    private lateinit var knowledgePageConfigs: List<KnowledgePageFragment.Config>
    private lateinit var pagerAdapter: KnowledgePagesAdapter
    private lateinit var viewModel: UserLoginViewModel

    @BaseFragment.Delegate
    var listener: Listener? = null

    /** The activity that hosts the app's screens; only valid while attached to it. */
    private val navigationDelegate: BaseFragment.BaseFragmentHost
        get() = requireActivity() as BaseFragment.BaseFragmentHost

    override fun onNextClick(fragment: KnowledgePageFragment) {
        // ViewPager clamps the index to the last page, so a click on the last page has no effect;
        // nothing happens before the view exists.
        pager?.let { pager ->
            pager.currentItem = pager.currentItem + 1
        }
    }

    override fun onDismiss(fragment: KnowledgePageFragment) {
        // Skips the listener and dismiss once state is saved, since committing a dismiss then
        // would throw.
        if (isDetached || isStateSaved) return
        listener?.onDismissed(this)
        dismiss()
    }

    override fun onReadMoreClick(fragment: KnowledgePageFragment, ooiId: String) {
        // Opens the detail screen through the host activity; the dialog stays open.
        navigationDelegate.showFragment(
            OoiDetailsFragment.newInstanceForType(ooiId, OoiType.KNOWLEDGE_PAGE),
            null,
        )
    }

    override fun onActionClick(fragment: KnowledgePageFragment, action: KnowledgePageFragment.ButtonAction) {
        when (action) {
            KnowledgePageFragment.ButtonAction.OPEN_LINK, KnowledgePageFragment.ButtonAction.OPEN_SURVEY -> {
                if (action == KnowledgePageFragment.ButtonAction.OPEN_SURVEY) {
                    // A survey action also marks the survey dialog as suppressed before its link
                    // is opened.
                    DialogSettingsStore(requireContext()).suppressDialog("survey_dialog")
                }

                // These early returns leave onActionClick entirely, so the final dismiss is
                // skipped and the dialog stays open when extras or the url are missing.
                val configArguments = fragment.config.actionExtras ?: return
                val url = configArguments.getString("url") ?: return
                startActivity(IntentFactory.createResolvableViewIntentFromString(requireContext(), url))
            }
            KnowledgePageFragment.ButtonAction.OPEN_OOI -> {
                val configArguments = fragment.config.actionExtras ?: return
                val ooiId = configArguments.getString("ooi_id") ?: return
                // A missing or wrongly typed extra yields a null type, which is passed on as is.
                val ooiType = fragment.config.actionExtras?.getSerializable("ooi_type") as? OoiType
                navigationDelegate.showFragment(
                    OoiDetailsFragment.newInstanceForType(ooiId, ooiType),
                    null,
                )
            }
            KnowledgePageFragment.ButtonAction.OPEN_TOUR_PLANNER -> {
                OoiNavigator.navigateToRoutePlanner(fragment)
            }
            KnowledgePageFragment.ButtonAction.LOGIN -> {
                // If a user is already present the dialog closes without redirect; otherwise the
                // request state is stored so the user observer can close it after login.
                MembershipGates.observeUserPresence(this) { loggedIn ->
                    if (loggedIn) {
                        dismissAndRedirect(redirectToMyPage = false)
                    } else {
                        viewModel.loginState = UserLoginViewModel.RequestState.REQUESTED
                        OoiNavigator.showLogin(this, true, null)
                    }
                }
            }
            KnowledgePageFragment.ButtonAction.LOGIN_WITH_REDIRECT -> {
                MembershipGates.observeUserPresence(this) { loggedIn ->
                    if (loggedIn) {
                        dismissAndRedirect(redirectToMyPage = true)
                    } else {
                        // This state makes the later dismissAndRedirect open the community menu.
                        viewModel.loginState = UserLoginViewModel.RequestState.REQUESTED_WITH_REDIRECT
                        OoiNavigator.showLogin(this, false, null)
                    }
                }
            }
            KnowledgePageFragment.ButtonAction.OPEN_PLANS -> {
                MainMenuItem.navigateToPlans(navigationDelegate, requireContext())
            }
            KnowledgePageFragment.ButtonAction.OPEN_HUAWEI_SETTINGS -> {
                val manufacturerIntent = PowerSettingsIntents.getAutoStartIntent(requireContext())
                // With no intent nothing is started; a SecurityException from the launch is shown
                // as a short error toast instead of crashing.
                if (manufacturerIntent != null) {
                    try {
                        startActivity(manufacturerIntent)
                    } catch (e: SecurityException) {
                        Toast.makeText(
                            requireContext(),
                            com.zendelix.navigation.R.string.unknown_error,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
            KnowledgePageFragment.ButtonAction.OPEN_FEATURE -> {
                listener?.onOpenFeature(this)
            }
            KnowledgePageFragment.ButtonAction.BECOME_PRO -> {
                OoiNavigator.showBecomePro(this)
            }
            KnowledgePageFragment.ButtonAction.OPEN_LIST -> {
                // Reports the same listener callback as OPEN_FEATURE.
                listener?.onOpenFeature(this)
            }
            KnowledgePageFragment.ButtonAction.MAP_LOCK -> {
                // Stores true under the general map lock preference key.
                PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(
                        requireContext().getString(com.zendelix.navigation.R.string.preference_key_app_general_map_lock),
                        true,
                    )
                    .apply()
            }
            KnowledgePageFragment.ButtonAction.DISMISS -> {
                // Informs the listener and dismisses; the dismiss at the end of the method then
                // runs as well.
                onDismiss(fragment)
            }
            KnowledgePageFragment.ButtonAction.CLOSE -> {
                dismiss()
            }
            else -> Unit
        }

        // Every action except the two login ones dismisses here, the else branch included; the
        // login actions keep the dialog open so the observer can close it.
        if (action != KnowledgePageFragment.ButtonAction.LOGIN &&
            action != KnowledgePageFragment.ButtonAction.LOGIN_WITH_REDIRECT
        ) {
            dismiss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel
            .getUser()
            .observe(this) { user ->
                val requestState = viewModel.loginState
                // Reacts only while a login request is pending and a user exists, so a user
                // already present with no request does nothing here.
                if (requestState != UserLoginViewModel.RequestState.NONE && user != null) {
                    lifecycleScope.launch {
                        // Waits until the dialog is resumed, so the redirect does not run while
                        // another screen, such as login, is in front.
                        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                            dismissAndRedirect(
                                requestState == UserLoginViewModel.RequestState.REQUESTED_WITH_REDIRECT,
                            )
                        }
                    }
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Frameless style with a fullscreen transparent theme, so the layout alone defines what is
        // drawn.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_Dialog_FullscreenTransparent)

        // Scoped to this fragment, so loginState outlives configuration changes and a pending
        // request is not lost.
        viewModel = ViewModelProvider(this).get(UserLoginViewModel::class.java)

        knowledgePageConfigs =
            (arguments?.getParcelableArrayList<KnowledgePageFragment.Config>(KNOWLEDGE_PAGE_CONFIGS))?.toList() ?: emptyList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Analytics.trackFragmentScreen(null, this)

        val view = inflater.inflate(R.layout.fragment_knowledge_page_slider, container, false)

        pager = view.findViewById(R.id.knowledge_page_view_pager)
        // Uses the child fragment manager so the pages belong to this dialog and are removed with
        // it.
        pagerAdapter = KnowledgePagesAdapter(childFragmentManager, knowledgePageConfigs)
        // the dots indicator is only set up when there's more than one page to show
        if (knowledgePageConfigs.size > 1) {
            dotsTabLayout = view.findViewById(R.id.knowledge_page_view_pager_dots)
            dotsTabLayout?.setupWithViewPager(pager, true)
        }

        pager?.adapter = pagerAdapter
        // Keeps up to 10 pages on each side of the current one alive instead of rebuilding them on
        // swipe.
        pager?.offscreenPageLimit = 10

        if (savedInstanceState != null) {
            // Only runs on recreation; a fresh dialog starts at page 0.
            currentPage = savedInstanceState.getInt(CURRENT_PAGE, 0)
            pager?.currentItem = currentPage
        }

        pager?.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // no-op
                }

                override fun onPageSelected(position: Int) {
                    currentPage = position
                }

                override fun onPageScrollStateChanged(state: Int) {
                    // no-op
                }
            },
        )

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CURRENT_PAGE, currentPage)
    }

    private fun dismissAndRedirect(redirectToMyPage: Boolean) {
        // Same guard as onDismiss, so a late user update after state saving does nothing.
        if (isDetached || isStateSaved) return

        if (redirectToMyPage) {
            navigationDelegate.showMainMenu(MainMenuType.COMMUNITY)
        }

        // Allows state loss because this can be reached from a user observer callback.
        dismissAllowingStateLoss()
    }
}

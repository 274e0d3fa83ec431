/*
 * Hosts a discover page and a community page as two child fragments in one container and switches
 * between them with a two-tab bar inside the app bar. onCreateView either finds each child by its
 * tag or adds a new one, then builds tabs that carry the same tags and picks the starting tab. The
 * tab listener passes the tab's tag to showTabFragment, which shows one child and hides the other.
 * The community tab first goes through a user-presence check and falls back to the first tab if
 * the check fails. The chosen index lives in selectedTabIndex and is written to saved state, so a
 * recreated view reopens the same tab.
 */
package app.weather

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import app.discover.CommunityFragment
import app.discover.DiscoverFragment
import app.extensions.canExecuteTransaction
import androidx.core.view.children
import app.menu.OoiNavigator
import app.menu.MainMenuType
import app.ui.MembershipGates
import app.ui.binding.LayoutHolder
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.snippet.LayoutHelper
import app.snippet.ColorUtils
import app.snippet.resourceId
import com.zendelix.navigation.R as NavigationR

class DiscoverTabsFragment : ToolbarFragment() {
    private var discoverFragment: DiscoverFragment? = null
    private var communityFragment: CommunityFragment? = null

    private var appBar: AppBarLayout? = null
    private var tabLayout: TabLayout? = null
    /**
     * Index of the current tab; null until onCreateView resolves it, and -1 means no choice yet,
     * so the presence callback picks the default.
     */
    private var selectedTabIndex: Int? = null

    override fun hasToolbar() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!getStateChangedConfiguration()) {
            Analytics.trackFeatureImpression(Analytics.FeatureImpression.DISCOVER)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val views = LayoutHolder.inflate(
            R.layout.fragment_discover_page_module,
            inflater,
            container
        )

        appBar = views.findView(R.id.app_bar)

        val toolbar: Toolbar = views.findView(R.id.toolbar)
        setupToolbar(toolbar)

        val context = requireContext()
        // A result of 0 is treated as "no logo", which leaves the toolbar title untouched.
        val logo = resourceId(context, "discover__header_logo", "drawable")
        if (logo != 0) {
            // The title is cleared so the centered logo image replaces the text instead of sitting
            // beside it.
            toolbar.title = ""
            val imageView = ImageView(context)
            imageView.setImageResource(logo)
            imageView.adjustViewBounds = true
            toolbar.addView(
                imageView, Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }

        // After recreation the child manager already holds the fragment under this tag, so it is
        // looked up first; adding another would put a second copy in the same container.
        discoverFragment = childFragmentManager.findFragmentByTag(TAG_DISCOVER_PAGE) as? DiscoverFragment
        // When transactions can't run, the field stays null, and showTabFragment then returns
        // early because it needs discoverFragment.
        if (discoverFragment == null && canExecuteTransaction()) {
            val fragment = DiscoverFragment()
            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, fragment, TAG_DISCOVER_PAGE)
                .commit()

            discoverFragment = fragment
        }

        communityFragment = childFragmentManager.findFragmentByTag(TAG_COMMUNITY) as? CommunityFragment
        // Both children go into the same container; which one is visible is decided only by
        // showTabFragment's show/hide.
        if (communityFragment == null && canExecuteTransaction()) {
            val fragment = CommunityFragment()
            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, fragment, TAG_COMMUNITY)
                .commit()

            communityFragment = fragment
        }

        tabLayout = views.findView(R.id.tab_layout)
        // The same color is used for the normal and selected states, so tab text does not change
        // color on selection.
        val textColor = resources.getColor(NavigationR.color.customer_colors__app_bar_text)
        tabLayout?.setTabTextColors(textColor, textColor)

        // Each tab's tag equals its child fragment's tag, and showTabFragment branches on it.
        // Order matters: index 0 is discover and index 1 is community, which the default choice
        // and the fallback rely on.
        tabLayout?.newTab()
            ?.setText(NavigationR.string.home)
            ?.setTag(TAG_DISCOVER_PAGE)
            ?.let { tab -> tabLayout?.addTab(tab) }
        tabLayout?.newTab()
            ?.setText(NavigationR.string.community)
            ?.setTag(TAG_COMMUNITY)
            ?.let { tab -> tabLayout?.addTab(tab) }

        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTabFragment(tab.tag)
                selectedTabIndex = tabLayout?.selectedTabPosition ?: selectedTabIndex
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Not needed
            }

            // Reselecting re-runs showTabFragment, so tapping the current tab re-applies show/hide
            // and repeats the presence check for community.
            override fun onTabReselected(tab: TabLayout.Tab) {
                showTabFragment(tab.tag)
                selectedTabIndex = tabLayout?.selectedTabPosition ?: selectedTabIndex
            }
        })

        // Resolution order is the value kept in this instance, then a non-negative saved value,
        // then the argument, else -1. With nothing saved and no argument the result is -1, and the
        // presence callback chooses.
        selectedTabIndex = selectedTabIndex
            ?: savedInstanceState?.getInt(STATE_KEY_TAB_INDEX, -1)?.takeIf { it >= 0 }
            ?: arguments?.getInt(STATE_KEY_TAB_INDEX, -1)
                ?: -1
        // Default for -1 is index 1 only if the resource flag is set and the callback reports
        // presence; with the flag set but no user present, the result is 0.
        MembershipGates.observeUserPresence(this) {
            if (selectedTabIndex == -1) {
                selectedTabIndex =
                    if (resources.getBoolean(NavigationR.bool.discover__default_to_community_tab) && it)
                        1
                    else
                        0
            }
            tabLayout?.getTabAt(selectedTabIndex ?: 0)?.select() // Select is done after the presence
            // check as switching the tab might already trigger a presence check.
        }

        return views.view.apply(::markInsetsHandled)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // -1 is stored when nothing is selected, and the restore chain drops it through takeIf.
        outState.putInt(STATE_KEY_TAB_INDEX, selectedTabIndex ?: -1)
        super.onSaveInstanceState(outState)
    }

    /**
     * Gives every app bar child the same scroll flags; it runs after each tab switch.
     */
    fun styleAppBarChildren() {
        appBar?.let { appBarLayout ->
            appBarLayout.children
                .forEach {
                    LayoutHelper.setScrollFlags(
                        it,
                        21
                    )
                }
        }
    }

    private fun showTabFragment(tag: Any?) {
        // Without a permitted transaction the switch is dropped and the tab bar keeps its new
        // selection.
        if (!canExecuteTransaction()) {
            return
        }

        // Without the discover page there is nothing to show or fall back to.
        val discoverFragment = this.discoverFragment ?: return
        val communityFragment = this.communityFragment

        // Only Community requires a membership
        if (tag == TAG_DISCOVER_PAGE || communityFragment == null) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.show(discoverFragment)
            communityFragment?.let { transaction.hide(it) }
            transaction.commit()
            styleAppBarChildren()
            return
        }

        // Community is shown only when the callback reports presence. Otherwise tab 0 is selected,
        // which runs this method again with the discover tag, and navigation to the discover menu
        // item follows.
        MembershipGates.observeUserPresence(this) {
            if (it) {
                val transaction = childFragmentManager.beginTransaction()
                transaction.show(communityFragment)
                transaction.hide(discoverFragment)
                transaction.commit()
                styleAppBarChildren()
            } else {
                tabLayout?.getTabAt(0)?.select()
                OoiNavigator.showMainMenuItem(this, type = MainMenuType.DISCOVER_PAGE)
            }
        }
    }

    companion object {
        private const val STATE_KEY_TAB_INDEX = "current_tab_index"
        private const val TAG_DISCOVER_PAGE = "discover_page_fragment"
        private const val TAG_COMMUNITY = "community_fragment"
    }
}

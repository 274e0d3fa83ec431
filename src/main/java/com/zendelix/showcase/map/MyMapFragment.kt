/*
 * Builds the My Map screen: a list module of user snippets whose app bar gains two switches, bound
 * to isMyMapEnabled and isRecentTracksEnabled on MapContentLiveData. newInstance prepares the
 * arguments the base module fragment reads. onCreateView adds the switches and seeds them from
 * MapContentLiveData. onCheckedChanged writes a toggled value back only after an access check
 * succeeds; otherwise it may reset both switches.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.annotation.Keep
import app.ui.binding.LayoutHolder
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.SearchModuleFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.avalanche.KnowledgePageFragment
import app.livedata.MapContentLiveData
import app.ui.MembershipGates
import app.menu.OoiNavigator
import app.quadelia.EmptyStateModel
import purchase.PurchaseSettings
import app.snippets.SnippetListFragment
import app.snippet.Logger2

class MyMapFragment : SearchModuleFragment(), CompoundButton.OnCheckedChangeListener {

    companion object {

        @JvmStatic
        @Keep
        fun newInstance(context: Context) = MyMapFragment().apply {
            // The embedded snippet list queries My Map content, shows the empty-list text when
            // nothing matches and offers select-all and delete action menus.
            val snippetFragmentBuilder = SnippetListFragment.newBuilder()
                    .setRepositoryQuery(MyMapRepositoryQuery.builder().build())
                    .setEmptyViewConfiguration(
                        EmptyStateModel.newBuilder()
                            .setText(context.getString(com.zendelix.navigation.R.string.empty_list))
                            .build()
                    )
                    .setActionMenus(R.menu.select_all_menu, R.menu.delete_menu)
            // Base module arguments: the title, a true flag, 0, and LIST as the only navigation
            // view item.
            val args = MapListModuleFragment.buildArguments(
                context.getString(com.zendelix.navigation.R.string.myMap), true, 0,
                arrayOf(
                    MapListModuleFragment.NavigationViewItem.LIST
                ), snippetFragmentBuilder
            )
            arguments = args
        }
    }

    private var offlineModeSwitch: SwitchCompat? = null
    private var recentTracksSwitch: SwitchCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The impression is tracked only when stateChangedConfiguration is false, so a recreation
        // flagged by it is not counted again.
        if (!stateChangedConfiguration) {
            Analytics.trackFeatureImpression(Analytics.FeatureImpression.MY_MAP)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The switch row is inflated on its own and appended to the base layout's app bar; if the
        // base view or bar is missing, it is not shown.
        val myMapSwitches = LayoutHolder.inflate(R.layout.my_map_additional_switches, inflater, container)
        view?.findViewById<AppBarLayout>(R.id.app_bar_start)?.addView(myMapSwitches.view)
        offlineModeSwitch = myMapSwitches.findView(R.id.offline_mode_active)
        // The initial state comes from MapContentLiveData and defaults to off when no activity is
        // attached. It is set before the listener is attached, so seeding does not trigger
        // onCheckedChanged.
        offlineModeSwitch?.isChecked = activity?.application?.let { application ->
            MapContentLiveData.getInstance(application).isMyMapEnabled
        } ?: false
        offlineModeSwitch?.setOnCheckedChangeListener(this)

        recentTracksSwitch = myMapSwitches.findView(R.id.switch_recent_tracks)
        recentTracksSwitch?.isChecked = activity?.application?.let { application ->
            MapContentLiveData.getInstance(application).isRecentTracksEnabled
        } ?: false
        recentTracksSwitch?.setOnCheckedChangeListener(this)
        return view
    }

    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        // The toggle is applied only inside the access callback. Comparing the button with each
        // stored switch decides which MapContentLiveData flag receives checked.
        MembershipGates.observeMyMapAccess(this) { hasAccess ->
            if (hasAccess) {
                activity?.application?.also { application ->
                    if (button == offlineModeSwitch) {
                        MapContentLiveData.getInstance(application).isMyMapEnabled = checked
                    } else if (button == recentTracksSwitch) {
                        MapContentLiveData.getInstance(application).isRecentTracksEnabled = checked
                    }
                }
            } else {
                // Without access, show the help page and switch both options off again
                if (PurchaseSettings.isProUpgradesEnabled(requireContext())) {
                    OoiNavigator.showKnowledgePage(this@MyMapFragment,
                        KnowledgePageFragment.Config(name = OoiNavigator.HelpPage.MY_MAP))

                    // The listener is detached while unchecking, because setting isChecked would
                    // otherwise re-enter onCheckedChanged and run the access check again. It is
                    // reattached right after.
                    offlineModeSwitch?.setOnCheckedChangeListener(null)
                    offlineModeSwitch?.isChecked = false
                    offlineModeSwitch?.setOnCheckedChangeListener(this@MyMapFragment)

                    recentTracksSwitch?.setOnCheckedChangeListener(null)
                    recentTracksSwitch?.isChecked = false
                    recentTracksSwitch?.setOnCheckedChangeListener(this@MyMapFragment)
                } else {
                    // With pro upgrades disabled, only a warning is logged and both switches keep
                    // their new state.
                    Logger2.warn(javaClass.name, "Users should not have the UI option to download items, please check this!")
                }
            }
        }
    }

}

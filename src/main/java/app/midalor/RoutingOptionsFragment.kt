/*
 * Shows a settings screen with three switches for the route planner options (ignore closures,
 * include ferries, include lifts) and a help icon. onCreate builds the settings object that
 * onCreateView later reads, so it must run first. onCreateView inflates the layout and titles the
 * toolbar. It seeds each switch from the current setting and only then registers this fragment as
 * its listener. onCheckedChanged writes each later toggle back to the matching setting, and the
 * info icon opens the routing-options help page.
 */
package app.midalor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import androidx.annotation.Keep
import app.avalanche.KnowledgePageFragment
import app.menu.OoiNavigator
import app.ui.binding.LayoutHolder

import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.settings.RoutePlannerSettings

import de.alpstein.alpregio.HistorischesWeserbergland.R

class RoutingOptionsFragment : ToolbarFragment(), CompoundButton.OnCheckedChangeListener {

    companion object {
        @Keep
        fun newInstance(): RoutingOptionsFragment {
            return RoutingOptionsFragment()
        }
    }

    private lateinit var routePlannerSettings: RoutePlannerSettings

    private var ignoreClosuresSwitch: SwitchCompat? = null

    private var includeFerriesSwitch: SwitchCompat? = null

    private var includeLiftsSwitch: SwitchCompat? = null

    private var infoIcon: ImageView? = null

    /**
     * Opens the routing-options knowledge page with this fragment as the host; the clicked view is
     * not used.
     */
    private fun onInfoIconClicked(containerView: View) {
        OoiNavigator.showKnowledgePage(this, KnowledgePageFragment.Config(OoiNavigator.HelpPage.ROUTING_OPTIONS))
    }

    /**
     * Matches the sender by reference against the three stored switches; a button matching none of
     * them changes nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView) {
            ignoreClosuresSwitch -> routePlannerSettings.ignoreClosures = isChecked
            includeFerriesSwitch -> routePlannerSettings.includeFerries = isChecked
            includeLiftsSwitch -> routePlannerSettings.includeLifts = isChecked
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here rather than at declaration because requireContext() needs an attached
        // fragment; onCreateView reads this lateinit field and would throw if it were still unset.
        routePlannerSettings = RoutePlannerSettings(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_tour_planner_options, inflater, container)
        val toolbar = layout.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)
        toolbar.setTitle(getString(com.zendelix.navigation.R.string.routeplanner_routingoptions_title))

        // Each switch gets its checked state before the listener is registered, so seeding the
        // initial value does not fire onCheckedChanged and write it back.
        ignoreClosuresSwitch = layout.findView(R.id.switch_ignore_closures) as SwitchCompat?
        ignoreClosuresSwitch?.isChecked = routePlannerSettings.ignoreClosures
        ignoreClosuresSwitch?.setOnCheckedChangeListener(this)

        includeFerriesSwitch = layout.findView(R.id.switch_include_ferries) as SwitchCompat?
        includeFerriesSwitch?.isChecked = routePlannerSettings.includeFerries
        includeFerriesSwitch?.setOnCheckedChangeListener(this)

        includeLiftsSwitch = layout.findView(R.id.switch_include_lifts) as SwitchCompat?
        includeLiftsSwitch?.isChecked = routePlannerSettings.includeLifts
        includeLiftsSwitch?.setOnCheckedChangeListener(this)

        // The info icon is optional in the layout; if it is missing, the safe call skips the click
        // handler.
        infoIcon = layout.findView(R.id.info_icon) as ImageView?
        infoIcon?.setOnClickListener { onInfoIconClicked(it) }

        return layout.view.also { v -> markInsetsHandled(v) }
    }

}

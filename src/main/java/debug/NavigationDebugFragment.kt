package debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.zendelix.navigation.R
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.ToolbarFragment

/**
 * Developer screen of the track recorder's navigation: one switch per navigation developer setting.
 * Each switch writes the preference DeveloperSettings reads, so a change applies wherever that
 * setting is checked (only while the developer mode is active).
 */
class NavigationDebugFragment : ToolbarFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        val toolbar = Toolbar(context)
        layout.addView(toolbar)
        setupToolbar(toolbar)
        toolbar.setTitle(R.string.navigation_debug_title)

        // Without the app's developer settings the switches show off and cannot be changed.
        val preferences = OAApplication.getAppServices(context)?.preferences
        for ((titleRes, keyRes) in SETTINGS) {
            val key = getString(keyRes)
            layout.addView(SwitchCompat(context).apply {
                setText(titleRes)
                isChecked = preferences?.getBoolean(key, false) ?: false
                isEnabled = preferences != null
                setOnCheckedChangeListener { _, checked -> preferences?.edit()?.putBoolean(key, checked)?.apply() }
            })
        }

        return ScrollView(context).apply { addView(layout) }
    }

    companion object {
        /** Title and preference key of each switch, in the order shown. */
        private val SETTINGS = listOf(
            R.string.navigation_debug_force_navigation to R.string.preference_key_app_developer_force_enable_navigation,
            R.string.navigation_debug_force_matching_beeline to R.string.preference_key_app_developer_force_matching_beeline,
            R.string.navigation_debug_disable_route_matching to R.string.preference_key_app_developer_disable_navigation_route_matching,
            R.string.navigation_debug_disable_manual_segments to R.string.preference_key_app_developer_disable_navigation_on_manual_segments,
            R.string.navigation_debug_skip_snap_to_network to R.string.preference_key_app_developer_skip_navigation_snap_to_network
        )
    }
}

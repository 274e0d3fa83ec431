/*
 * Shows a toolbar screen that embeds a PreferenceSettingsFragment, created with "notif" and true,
 * in R.id.fragment_container. On view creation it first looks for a child already in that
 * container. It adds a new one only if none exists and canExecuteTransaction allows it. The title
 * resource travels in the arguments under "module_title_id".
 */
package app.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.extensions.canExecuteTransaction
import app.ui.binding.LayoutHolder
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.settings.PreferenceSettingsFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

class NotificationSettingsFragment : ToolbarFragment() {

    private var preferencesFragment: PreferenceSettingsFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)

        val toolbar: Toolbar = holder.findView(R.id.toolbar)

        setupToolbar(toolbar)

        // Checking first avoids adding a second instance when the child fragment manager has
        // restored one after recreation.
        preferencesFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceSettingsFragment?

        if (canExecuteTransaction(this) && preferencesFragment == null) {

            // The "notif" and true values are passed to the child factory as given.
            val fragment = PreferenceSettingsFragment.newInstance("notif", true)
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()

            // The field is set directly because commit is asynchronous, so findFragmentById would
            // not return the new child yet.
            preferencesFragment = fragment
        }

        markInsetsHandled(holder.view)
        return holder.view
    }

    public companion object {

        @JvmStatic
        public fun newInstance(): NotificationSettingsFragment {
            return NotificationSettingsFragment().apply {
                arguments = Bundle().apply {
                    // Stored for the base class to read; this class never reads it itself.
                    putInt("module_title_id", com.zendelix.navigation.R.string.notifications)
                }
            }
        }
    }
}

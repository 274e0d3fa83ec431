/*
 * Builds a toolbar screen whose body is the PelvaNixSettingsFragment preference screen, added as a
 * child fragment into R.id.fragment_container. onCreateView inflates the layout, sets up the
 * toolbar, adds the child if it is missing, and returns the inflated view. newInstance passes the
 * screen title to the fragment in its arguments.
 */
package accountsettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.extensions.canExecuteTransaction
import app.ui.binding.LayoutHolder
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.settings.PelvaNixSettingsFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Screen with a toolbar hosting the buddy beacon preference screen ([PelvaNixSettingsFragment]).
 */
class BuddyBeaconSettingsFragment : ToolbarFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)

        val toolbar: Toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)

        // A restored child fragment is kept, so only a missing one is added.
        if (canExecuteTransaction(this) && childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // The child goes into the container of the layout just inflated; commit is not
            // immediate, so the child is attached after this view is returned.
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, PelvaNixSettingsFragment())
                .commit()
        }

        markInsetsHandled(holder.view)
        return holder.view
    }

    public companion object {

        @JvmStatic
        public fun newInstance(): BuddyBeaconSettingsFragment {
            return BuddyBeaconSettingsFragment().apply {
                arguments = Bundle().apply {
                    // The title is stored as a string resource id under module_title_id, not as
                    // resolved text.
                    putInt("module_title_id", com.zendelix.navigation.R.string.buddy_beacon_settings)
                }
            }
        }
    }
}

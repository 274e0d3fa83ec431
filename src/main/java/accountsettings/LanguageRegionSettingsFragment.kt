/*
 * Shows the device's current language and region, each named in that language, and opens the
 * system settings to change them. onCreateView fills two text views from the first locale of the
 * resource configuration and wires the button. newInstance passes the title resource id in the
 * arguments.
 */
package accountsettings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.ui.binding.LayoutHolder
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import java.util.Locale

/**
 * Shows the language and region the app follows (those of the device) and opens the system
 * settings to change them.
 */
class LanguageRegionSettingsFragment : ToolbarFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_language_region_settings, inflater, container)

        val toolbar: Toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)

        // Takes the first, highest-priority locale of the configuration, and the JVM default
        // locale if the list yields none.
        val locale = resources.configuration.locales[0] ?: Locale.getDefault()
        // Names come in the locale's own language, so a de_DE locale shows "Deutsch" and
        // "Deutschland". A locale without a country leaves the region text empty.
        holder.findView<TextView>(R.id.language_value).text = locale.getDisplayLanguage(locale)
        holder.findView<TextView>(R.id.region_value).text = locale.getDisplayCountry(locale)
        holder.findView<Button>(R.id.open_system_settings).setOnClickListener {
            try {
                // If no activity handles ACTION_LOCALE_SETTINGS, the general settings screen opens
                // instead.
                startActivity(Intent(Settings.ACTION_LOCALE_SETTINGS))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }

        markInsetsHandled(holder.view)
        return holder.view
    }

    public companion object {

        @JvmStatic
        public fun newInstance(): LanguageRegionSettingsFragment {
            return LanguageRegionSettingsFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", com.zendelix.navigation.R.string.language_region)
                }
            }
        }
    }
}

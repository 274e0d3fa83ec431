package units

import android.content.Context
import androidx.preference.PreferenceManager
import java.util.Locale

/** The measurement system values are shown in. DEFAULT follows the locale (see [resolve]). */
enum class UnitSystem {
    DEFAULT, METRIC, IMPERIAL;

    /** DEFAULT becomes IMPERIAL in the countries that measure distances in miles (US, Liberia, Myanmar), else METRIC. */
    fun resolve(locale: Locale): UnitSystem = when (this) {
        DEFAULT -> if (locale.country.uppercase(Locale.ROOT) in IMPERIAL_COUNTRIES) IMPERIAL else METRIC
        else -> this
    }

    companion object {
        /** Preference under which the user's choice is stored, as the name of a constant. */
        const val PREFERENCE_KEY = "distance_units"

        private val IMPERIAL_COUNTRIES = setOf("US", "LR", "MM")

        /** The user's setting from the app preferences, resolved against the locale. */
        @JvmStatic
        fun fromSettings(context: Context, locale: Locale): UnitSystem {
            val stored = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEY, null)
            val system = values().firstOrNull { it.name == stored } ?: DEFAULT
            return system.resolve(locale)
        }
    }
}

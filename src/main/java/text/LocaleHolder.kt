package text

import java.text.NumberFormat
import java.util.Locale

/** Holds the locale values are shown in (the device's), and formats plain numbers for a locale. */
class LocaleHolder private constructor() {

    /** [value] in the number notation of [locale], e.g. "1,234" or "1.234". */
    fun formatNumber(locale: Locale, value: Number): String = NumberFormat.getNumberInstance(locale).format(value)

    fun format(locale: Locale, value: Number): String = formatNumber(locale, value)

    companion object {
        private val INSTANCE = LocaleHolder()

        @JvmStatic fun getInstance() = INSTANCE
        @JvmStatic fun get() = INSTANCE
        @JvmStatic fun instance() = INSTANCE

        /** The device's current locale. */
        @JvmStatic fun current(): Locale = Locale.getDefault()
    }
}

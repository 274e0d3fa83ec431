/*
 * Creates formatters and string templates for one locale and unit system. The companion's
 * create(context, locale) reads the unit system from the app settings once, so a TextFormatter
 * keeps the system it was created with. Each formatter accessor, including the property getters,
 * builds a new formatter from the stored locale and unit system on every call. The many same-named
 * companion methods are aliases of create, of (string resources) or plural, told apart only by
 * their parameter types.
 */
package formatting

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import java.util.Locale
import strings.StringTemplate
import units.UnitSystem

/**
 * Formats values for display in the device locale and the user's unit system (metric or imperial), and fills
 * string resources with values (see [StringTemplate]).
 */
class TextFormatter private constructor(val context: Context, val locale: Locale, val unitSystem: UnitSystem) {

    /**
     * Same value as the unitSystem property, fixed when the formatter was created.
     */
    fun unitSystem(): UnitSystem = unitSystem

    /**
     * Returns this same instance; nothing is copied or rebuilt.
     */
    fun build(): TextFormatter = this

    fun dateFormatter() = DateFormatter(context, locale)
    /**
     * A computed property: each read calls dateFormatter() and gives a new instance, as do the
     * other formatter properties below.
     */
    val dateFormatter: DateFormatter get() = dateFormatter()

    fun timeFormatter() = TimeFormatter(locale)
    fun durationFormatter() = timeFormatter()
    fun buildTimeFormatter() = timeFormatter()

    fun distanceFormatter() = DistanceFormatter(locale, unitSystem)
    val distanceFormatter: DistanceFormatter get() = distanceFormatter()
    fun distance() = distanceFormatter()
    fun length() = distanceFormatter()
    fun buildDistanceFormatter() = distanceFormatter()

    fun altitudeFormatter() = AltitudeFormatter(locale, unitSystem)
    val altitudeFormatter: AltitudeFormatter get() = altitudeFormatter()
    fun altitude() = altitudeFormatter()
    fun elevationFormatter() = altitudeFormatter()
    fun buildAltitudeFormatter() = altitudeFormatter()

    fun speedFormatter() = SpeedFormatter(locale, unitSystem)
    fun speed() = speedFormatter()

    fun percentFormatter() = PercentFormatter(locale)
    fun percent() = percentFormatter()
    fun percentage() = percentFormatter()

    fun temperatureFormatter() = TemperatureFormatter(locale, unitSystem)

    fun area() = AreaFormatter(locale, unitSystem)

    /**
     * Takes the context rather than the locale, unlike most formatters here.
     */
    fun byteSize() = ByteSizeFormatter(context)

    fun coordinates() = CoordinateFormatter(locale)
    fun coordinateFormatter() = coordinates()
    fun directionFormatter() = formatter.DirectionFormatter(context, locale)

    /** Makes string templates; the same as the template factories of [TextFormatter]'s companion. */
    object TextBuilderFactory {
        // These overloads differ by parameter count: two arguments give a string template, while
        // three with a count give a plural template, the same as createPlural and plural below.
        @JvmStatic
        fun create(context: Context, @StringRes resId: Int) = StringTemplate.from(context, resId)

        @JvmStatic
        fun create(context: Context, @PluralsRes resId: Int, count: Int) = StringTemplate.plural(context, resId, count)

        @JvmStatic
        fun createPlural(context: Context, @PluralsRes resId: Int, count: Int) = StringTemplate.plural(context, resId, count)

        @JvmStatic
        fun plural(context: Context, @PluralsRes resId: Int, count: Int) = StringTemplate.plural(context, resId, count)

        /** A template that is just its one value. */
        @JvmStatic
        fun from(context: Context) = StringTemplate.fromText(context, "%s")
    }

    /** Makes formatters, like the companion's [create]. */
    object Builder {
        @JvmStatic
        fun create(context: Context) = TextFormatter.create(context)
    }

    companion object {
        @JvmField
        val builderFactory = TextBuilderFactory

        @JvmField
        val factory = TextBuilderFactory

        /**
         * Uses the first locale of the resources' configuration, falling back to the JVM default
         * locale when that entry is null.
         */
        private fun deviceLocale(context: Context): Locale =
            context.resources.configuration.locales[0] ?: Locale.getDefault()

        /** A formatter for the device locale and the unit system set in the app. */
        @JvmStatic
        fun create(context: Context): TextFormatter = create(context, deviceLocale(context))

        /** A formatter for [locale] and the unit system set in the app. */
        @JvmStatic
        fun create(context: Context, locale: Locale): TextFormatter =
            TextFormatter(context.applicationContext ?: context, locale, UnitSystem.fromSettings(context, locale))

        /**
         * Each of these one-argument methods is create(context): a new formatter on every call,
         * for the device locale.
         */
        @JvmStatic fun getInstance(context: Context) = create(context)
        @JvmStatic fun from(context: Context) = create(context)
        @JvmStatic fun build(context: Context) = create(context)
        @JvmStatic fun builder(context: Context) = create(context)
        @JvmStatic fun withContext(context: Context) = create(context)
        @JvmStatic fun forContext(context: Context) = create(context)
        @JvmStatic fun configure(context: Context) = create(context)
        @JvmStatic fun default(context: Context) = create(context)
        /**
         * As operators, these let Kotlin write TextFormatter[context] or TextFormatter[context,
         * locale].
         */
        @JvmStatic operator fun get(context: Context) = create(context)
        @JvmStatic operator fun get(context: Context, locale: Locale) = create(context, locale)

        /** A template of the string resource [resId], to be filled with values. */
        @JvmStatic fun of(context: Context, @StringRes resId: Int) = StringTemplate.from(context, resId)
        @JvmStatic fun from(context: Context, @StringRes resId: Int) = of(context, resId)
        /**
         * Despite its name, this overload returns a StringTemplate, not a TextFormatter; Kotlin
         * picks it over create(context, locale) by the Int parameter.
         */
        @JvmStatic fun create(context: Context, @StringRes resId: Int) = of(context, resId)
        @JvmStatic fun builder(context: Context, @StringRes resId: Int) = of(context, resId)
        @JvmStatic fun newBuilder(context: Context, @StringRes resId: Int) = of(context, resId)
        @JvmStatic fun string(context: Context, @StringRes resId: Int) = of(context, resId)
        @JvmStatic fun fromString(context: Context, @StringRes resId: Int) = of(context, resId)
        @JvmStatic fun fromResource(context: Context, @StringRes resId: Int) = of(context, resId)
        @JvmStatic fun forString(context: Context, @StringRes resId: Int) = of(context, resId)
        @JvmStatic fun text(context: Context, @StringRes resId: Int) = of(context, resId)
        @JvmStatic fun format(context: Context, @StringRes resId: Int) = of(context, resId)

        /** A template of the plural resource [resId] for [count]. */
        @JvmStatic fun plural(context: Context, @PluralsRes resId: Int, count: Int) = StringTemplate.plural(context, resId, count)
        @JvmStatic fun plurals(context: Context, @PluralsRes resId: Int, count: Int) = plural(context, resId, count)
        @JvmStatic fun formatPlural(context: Context, @PluralsRes resId: Int, count: Int) = plural(context, resId, count)
        @JvmStatic fun fromPlural(context: Context, @PluralsRes resId: Int, count: Int) = plural(context, resId, count)
        /**
         * Also returns a plural StringTemplate; the third Int parameter separates it from
         * create(context, resId).
         */
        @JvmStatic fun create(context: Context, @PluralsRes resId: Int, count: Int) = plural(context, resId, count)
    }
}

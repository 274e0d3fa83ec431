package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery.QuantityFormat
import com.zendelix.sdk.modules.RoutingModule.RoutingSource

/**
 * Used with [NavigationApi.loadNavigationGeoJson].
 * Use the [Builder] to initialize instances of this class.
 */
public class NavigationQuery private constructor(builder: Builder) : GetQuery(builder) {
    /** See [Builder.quantityFormat]. */
    public val quantityFormat: QuantityFormat?
        get() = QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.rawValue))

    /** See [Builder.profile]. */
    public val profile: String?
        get() = getStringValue(ParameterName.PROFILE.rawValue)

    /** See [Builder.speed]. */
    public val speed: Double?
        get() = getDoubleValue(ParameterName.SPEED.rawValue, Double.NaN)
            .takeUnless { it.isNaN() }

    /** See [Builder.skipSnapToNetwork]. */
    public val skipSnapToNetwork: Boolean
        get() = getBoolean(ParameterName.SKIP_SNAP_TO_NETWORK.rawValue) ?: false

    /** See [Builder.reverse]. */
    public val reverse: Boolean
        get() = getBoolean(ParameterName.REVERSE.rawValue) ?: false

    /** See [Builder.sources]. */
    public val sources: Set<RoutingSource>?
        get() = getTypedValuesSet(ParameterName.SOURCES.rawValue) { RoutingSource.from(it) }
            ?.toSet()

    /** See [Builder.fallbackLanguageCode]. */
    public val fallbackLanguageCode: String?
        get() = getStringValue(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue)

    /** See [Builder.enableManualSegments]. */
    public val enableManualSegments: Boolean
        get() = getBoolean(ParameterName.ENABLE_MANUAL_SEGMENTS.rawValue) ?: false

    /**
     * The new builder starts from this query's values, so changes to it leave this instance as it
     * is.
     */
    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Builder for class [NavigationQuery].
     */
    public class Builder : GetQuery.GetQueryBuilder<Builder, NavigationQuery> {
        /**
         * Starts with no parameters set; the getters then fall back to their defaults, such as
         * false for the flags.
         */
        public constructor()

        public constructor(query: NavigationQuery) : super(query)

        /** The format of the quantities. */
        public fun quantityFormat(quantityFormat: QuantityFormat): Builder {
            // Stores the raw value, which the quantityFormat getter parses back with
            // QuantityFormat.from.
            return set(ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat.rawValue)
        }

        /** A routing profile. */
        public fun profile(profile: String?): Builder {
            return set(ParameterName.PROFILE.rawValue, profile)
        }

        /** The speed. Optional. */
        public fun speed(speed: Double?): Builder {
            // A null speed is passed through. When no value is stored, the getter reads the NaN
            // default and returns null.
            return set(ParameterName.SPEED.rawValue, speed)
        }

        /** Skip snap to road network for input geometry. */
        public fun skipSnapToNetwork(skipSnapToNetwork: Boolean): Builder {
            return set(ParameterName.SKIP_SNAP_TO_NETWORK.rawValue, skipSnapToNetwork)
        }

        /** Reverse geometry representing direction. */
        public fun reverse(reverse: Boolean): Builder {
            return set(ParameterName.REVERSE.rawValue, reverse)
        }

        /** One or more source APIs for fetching navigation data. */
        public fun source(source: RoutingSource): Builder {
            // Replaces any sources set before with this single one.
            return sources(setOf(source))
        }

        /** One or more source APIs for fetching navigation data. */
        public fun sources(vararg sources: RoutingSource): Builder {
            // Duplicate arguments collapse into one entry.
            return sources(sources.toSet())
        }

        /** One or more source APIs for fetching navigation data. */
        public fun sources(sources: Set<RoutingSource>?): Builder {
            // Stored as a list of raw values. The sources getter maps them back with
            // RoutingSource.from and removes duplicates.
            return set(ParameterName.SOURCES.rawValue, sources?.toList()) { it.rawValue }
        }

        /** Fallback language code. */
        public fun fallbackLanguageCode(fallbackLanguageCode: String?): Builder {
            return set(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue, fallbackLanguageCode)
        }

        /** Allow to manually compose route segments. */
        public fun enableManualSegments(enableManualSegments: Boolean): Builder {
            return set(ParameterName.ENABLE_MANUAL_SEGMENTS.rawValue, enableManualSegments)
        }

        /**
         * Lets the inherited setters return this Builder type, so calls can be chained.
         */
        override fun self(): Builder {
            return this
        }

        override fun build(): NavigationQuery {
            return NavigationQuery(this)
        }
    }

    /**
     * The raw values are the keys under which the builder stores each setting and the getters read
     * it back.
     */
    enum class ParameterName(val rawValue: String) {
        QUANTITY_FORMAT("qFormat"),
        PROFILE("profile"),
        SPEED("speed"),

        /**
         * Skip the network snapping process.
         *
         * Value: Boolean
         * Default value: False
         */
        SKIP_SNAP_TO_NETWORK("skipSnapToNetwork"),

        /**
         * Reverse geometry representing direction.
         *
         * Value: Boolean
         * Default value: False
         */
        REVERSE("reverse"),

        /**
         * Select one or more source APIs for fetching navigation data.
         *
         * Value: Set
         * Default value: Null
         */
        SOURCES("sources"),

        /**
         * Fallback language code.
         *
         * Value: String
         */
        FALLBACK_LANGUAGE_CODE("fallbackLanguageCode"),

        /**
         * Allow to create segements manually.
         *
         * Value: Boolean
         * Default value: False
         */
        ENABLE_MANUAL_SEGMENTS("enableManualSegments"),
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }
}

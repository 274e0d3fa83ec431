/*
 * Stores way attribute lookup settings as named query parameters. Each Builder setter writes a
 * value under a raw name from ParameterName, and build passes the builder to the private
 * constructor. Each read property on the query fetches the value back under that same name. Enum
 * values are stored as their rawValue strings and turned back into enums on read through the
 * matching from function. newBuilder seeds a Builder from an existing query so its settings can be
 * changed and rebuilt.
 */
package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.modules.RoutingModule

/**
 * A query helper to customize way attributes queries.
 */
public class WayAttributesQuery private constructor(builder: Builder) : GetQuery(builder) {

    @Suppress("unused", "UndocumentedPublicClass", "UndocumentedPublicFunction", "CanBeParameter")
    public class Builder : GetQueryBuilder<Builder, WayAttributesQuery> {
        public constructor() : super()
        /**
         * Starts from the parameters of an existing query; newBuilder uses this to hand out an
         * editable copy.
         */
        public constructor(query: WayAttributesQuery) : super(query)

        override fun self(): Builder {
            return this
        }

        public fun ascent(ascent: Int?): Builder {
            return set(ParameterName.ASCENT.rawValue, ascent)
        }

        public fun categoryName(categoryName: String?): Builder {
            return set(ParameterName.CATEGORY_NAME.rawValue, categoryName)
        }

        public fun duration(duration: Int?): Builder {
            return set(ParameterName.DURATION.rawValue, duration)
        }

        /**
         * The fallback language code.
         */
        public fun fallbackLanguageCode(fallbackLanguageCode: String?): Builder {
            return set(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue, fallbackLanguageCode)
        }

        /**
         * The quantity format to use.
         */
        public fun quantityFormat(quantityFormat: FilterQuery.QuantityFormat): Builder {
            // Only the raw string of the format is stored, not the enum itself; the quantityFormat
            // property maps it back with QuantityFormat.from.
            return set(ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat.rawValue)
        }

        /**
         * The routing sources to use.
         */
        public fun source(source: RoutingModule.RoutingSource): Builder {
            // Passes the single source on as a one-element set, so it goes through the same
            // conversion as the other sources overloads.
            return sources(setOf(source))
        }

        /**
         * The routing sources to use.
         */
        public fun sources(vararg sources: RoutingModule.RoutingSource): Builder {
            // Turns the varargs into a set before storing, so passing the same source twice stores
            // it once.
            return sources(sources.toSet())
        }

        /**
         * The routing sources to use.
         */
        public fun sources(sources: Set<RoutingModule.RoutingSource>?): Builder {
            // The set becomes a list because this set call takes a list plus a mapping function;
            // each source is written as its rawValue, and a null set is passed on as null.
            return set(
                ParameterName.SOURCES.rawValue,
                sources?.toList(), RoutingModule.RoutingSource::rawValue
            )
        }

        public fun timestamp(timestamp: String?): Builder {
            return set(ParameterName.TIMESTAMP.rawValue, timestamp)
        }

        public fun timezone(timezone: String?): Builder {
            return set(ParameterName.TIMEZONE.rawValue, timezone)
        }

        override fun build(): WayAttributesQuery {
            return WayAttributesQuery(this)
        }
    }

    @Suppress("UndocumentedPublicClass")
    public enum class ParameterName(public val rawValue: String) {
        ASCENT("ascent"),
        CATEGORY_NAME("categoryName"),
        DURATION("duration"),
        FALLBACK_LANGUAGE_CODE("fallbackLanguageCode"),
        /**
         * The wire name qFormat differs from the constant name; both the setter and the
         * quantityFormat property use it as the key.
         */
        QUANTITY_FORMAT("qFormat"),
        SOURCES("sources"),
        TIMESTAMP("timestamp"),
        TIMEZONE("timezone");
    }

    public val ascent: Int?
        get() = getIntValue(ParameterName.ASCENT.rawValue)

    public val categoryName: String?
        get() = getStringValue(ParameterName.CATEGORY_NAME.rawValue)

    public val duration: String?
        get() = getStringValue(ParameterName.DURATION.rawValue)

    public val fallbackLanguageCode: String?
        get() = getStringValue(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue)

    /**
     * Reads the stored raw string and maps it back to the enum with QuantityFormat.from, the
     * inverse of the setter storing rawValue.
     */
    public val quantityFormat: FilterQuery.QuantityFormat?
        get() = FilterQuery.QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.rawValue))

    /**
     * Each stored raw string is mapped back through RoutingSource.from and collected into a set;
     * the result is null whenever getTypedValuesSet returns null.
     */
    public val sources: Set<RoutingModule.RoutingSource>?
        get() = getTypedValuesSet(ParameterName.SOURCES.rawValue) { RoutingModule.RoutingSource.from(it) }?.toSet()

    public val timestamp: String?
        get() = getStringValue(ParameterName.TIMESTAMP.rawValue)

    public val timezone: String?
        get() = getStringValue(ParameterName.TIMEZONE.rawValue)

    override fun newBuilder(): Builder {
        // Callers change the returned builder and call build to get a new query with those
        // changes.
        return Builder(this)
    }

    public companion object {
        /**
         * Create a new [Builder].
         */
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }
}

/*
 * Builds paged filter requests for the GET API, keeping every parameter under a raw string key
 * from ParameterName and reading values back out through typed properties. The builder's setters
 * all route into the base builder's set, has and get. apply(FilterSuggestion) adds or removes
 * parameters from a suggestion. The activity scale helpers keep a comma-separated list of
 * "(group:start,end)" entries, one per group, which getActivityScaleValues parses into a map.
 * newBlockQuery rebuilds the query with a new count and start index for paging, and builderFor
 * picks the concrete builder for a FilterType.
 */
package com.zendelix.sdk.api.filter

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.paging.IdBlockQuery
import java.util.Locale

/**
 * The base class for all filter query objects.
 */
public abstract class FilterQuery(builder: FilterQueryBuilder<*, out FilterQuery>) : GetQuery(builder), IdBlockQuery<FilterQuery> {

    /**
     * Wire keys for the query parameters. The builders write with these strings and the getters
     * read with them, so renaming a rawValue changes both sides.
     */
    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        START_INDEX("startIndex"),
        BOUNDING_BOX("bbox"),
        REGIONS("regions"),
        CATEGORIES("categories"),
        LATITUDE("lat"),
        LONGITUDE("lng"),
        QUANTITY_FORMAT("qFormat"),
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus");

        public companion object {
            /**
             * Exact, case-sensitive scan of the raw values: "bbox" gives BOUNDING_BOX, while
             * "BBOX" or null gives null.
             */
            @JvmStatic
            public fun from(value: String?): ParameterName? =
                values().firstOrNull { it.rawValue == value }
        }
    }

    /**
     * Unit system used for quantities.
     */
    public enum class QuantityFormat(public val rawValue: String) {
        METRIC("metric"),
        IMPERIAL("imperial");

        public companion object {
            /**
             * Any stored value other than "metric" or "imperial" gives null, so the quantityFormat
             * getter reads an unknown value as null.
             */
            @JvmStatic
            public fun from(value: String?): QuantityFormat? =
                values().firstOrNull { it.rawValue == value }
        }
    }

    /**
     * T is the concrete builder type, so every setter can return self() and calls can be chained.
     * V is the query type that build produces.
     */
    public abstract class FilterQueryBuilder<T : FilterQueryBuilder<T, V>, V : FilterQuery> : GetQuery.GetQueryBuilder<T, V> {

        public constructor() : super()
        public constructor(other: GetQuery) : super(other)

        /**
         * Adds the [FilterType].
         */
        public fun type(type: FilterType?): T =
            set(ParameterName.TYPE.rawValue, type?.rawValue)

        /**
         * Adds a search query.
         */
        public fun query(query: String?): T =
            set(ParameterName.QUERY.rawValue, query)

        /**
         * Sets the count value.
         */
        public fun count(count: Int): T =
            set(ParameterName.COUNT.rawValue, count)

        /**
         * Sets the index to begin fetching items that should be returned
         */
        public fun startIndex(startIndex: Int): T =
            set(ParameterName.START_INDEX.rawValue, startIndex)

        /**
         * Adds a bounding box
         */
        public fun boundingBox(box: BoundingBox?): T {
            // Only a non-null, valid box is written, as four numbers in the order west longitude,
            // south latitude, east longitude, north latitude. For example, southWest (47.1, 10.2)
            // and northEast (47.5, 10.9) give [10.2, 47.1, 10.9, 47.5]. The boundingBox getter
            // reads them back in the same order.
            if (box != null && box.isValid) {
                return set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        box.southWest.longitude, box.southWest.latitude,
                        box.northEast.longitude, box.northEast.latitude
                    )
                )
            } else {
                // A null or invalid box passes a null collection. The explicit cast selects the
                // collection overload of set.
                return set<String>(ParameterName.BOUNDING_BOX.rawValue, null as Collection<String>?)
            }
        }

        /**
         * Adds single region
         */
        public fun region(regionId: String?): T =
            regionId?.let { regions(setOf(regionId)) } ?: regions(null)

        /**
         * Adds multiple region
         */
        public fun regions(vararg regionIds: String): T =
            regions(regionIds.toSet())

        /**
         * Adds single category
         */
        public fun category(categoryId: String?): T =
            categoryId?.let { categories(setOf(categoryId)) } ?: categories(null)

        /**
         * Adds multiple categories
         */
        public fun categories(vararg categoryIds: String): T =
            categories(categoryIds.toSet())

        /**
         * Adds values for quantity format
         */
        public fun quantityFormat(quantityFormat: QuantityFormat?): T =
            set(ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat?.rawValue)

        /**
         * Adds a single fullyTranslatedLanguage value
         */
        public fun fullyTranslatedLanguage(languageCode: String?): T =
            languageCode?.let { fullyTranslatedLanguages(setOf(languageCode)) } ?: fullyTranslatedLanguages(null)

        /**
         * Adds multiple fullyTranslatedLanguages values
         */
        public fun fullyTranslatedLanguages(vararg languageCodes: String): T =
            fullyTranslatedLanguages(languageCodes.toSet())

        /**
         * The single-value helpers pass null here when their argument is null. The vararg helpers
         * pass an empty set when they are called with no arguments.
         */
        public fun categories(categoryIds: Set<String>?): T =
            set(ParameterName.CATEGORIES.rawValue, categoryIds)

        public fun fullyTranslatedLanguages(languageCodes: Set<String>?): T =
            set(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue, languageCodes)

        public fun regions(regionIds: Set<String>?): T =
            set(ParameterName.REGIONS.rawValue, regionIds)

        /**
         * Adds bounding box.
         */
        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): T =
            boundingBox(BoundingBox.builder().southWest(southWest).northEast(northEast).build())

        /**
         * Adds bounding box.
         */
        public fun boundingBox(latitudeSouth: Double, longitudeWest: Double, latitudeNorth: Double, longitudeEast: Double): T =
            boundingBox(
                ApiLocation(latitudeSouth, longitudeWest),
                ApiLocation(latitudeNorth, longitudeEast)
            )

        /**
         * Applies a [FilterSuggestion].
         */
        public fun apply(suggestion: FilterSuggestion?): T {
            // A null suggestion leaves the builder unchanged.
            if (suggestion == null) {
                return self()
            }

            // A parameter is applied when isInvert differs from isActive. So an active plain parameter
            // or an inactive inverted one is added, and the other two cases are removed.
            // Multi-value parameters add or remove only this one value. Others are set, or set to
            // null.
            suggestion.parameters.forEach { parameter ->
                if (parameter.isInvert != suggestion.isActive) {
                    when (parameter.type) {
                        Parameter.Type.MULTI_VALUE -> addMultiValueParameterValue(parameter.name, parameter.value)
                        else -> set(parameter.name, parameter.value)
                    }
                } else {
                    when (parameter.type) {
                        Parameter.Type.MULTI_VALUE -> removeMultiValueParameterValue(parameter.name, parameter.value)
                        else -> set(parameter.name, null as String?)
                    }
                }
            }

            return this.self()
        }

        /**
         * Splits on commas outside of parentheses/brackets and drops empty entries
         * and those belonging to the given difficulties group.
         */
        private fun dropActivityScaleDifficultiesGroupId(currentValue: String, difficultiesGroupId: String): Set<String> {
            // A comma counts as a separator only when it is not followed by a closing ")" or "]"
            // before the next "(" or "[". This keeps the comma inside "(g:a,b)" intact. For
            // example, "(g1:a,b),,(g2:c,d)" with group g1 gives {"(g2:c,d)"}. The prefix includes
            // the colon, so dropping group "g1" does not drop "(g10:...)".
            return Regex(",(?![^(\\[]*[])])").split(currentValue)
                .filter { it.isNotEmpty() && !it.startsWith(String.format(Locale.ENGLISH, "(%s:", difficultiesGroupId)) }
                .toSet()
        }

        /**
         * Inserts or replaces an individual value.
         */
        public fun addActivityScaleParameterValue(key: String, difficultiesGroupId: String, tagStartId: String, tagEndId: String): T {
            // With group "d", start "s1" and end "s2", the value is "(d:s1,s2)". An English locale
            // keeps the formatting independent of the device's locale.
            val value = String.format(Locale.ENGLISH, "(%s:%s,%s)", difficultiesGroupId, tagStartId, tagEndId)
            // Any earlier entry for the same group is removed before the new one is appended, so
            // each group appears at most once. The new entry goes last in the resulting set.
            if (has(key)) {
                val currentValue = get(key)
                if (currentValue == null) {
                    return set(key, value)
                }

                set(key, dropActivityScaleDifficultiesGroupId(currentValue, difficultiesGroupId) + value)
            } else {
                set(key, value)
            }

            return self()
        }

        /**
         * Removes individual value(s).
         */
        public fun removeActivityScaleParameterValue(key: String, difficultiesGroupId: String): T {
            // When the key is absent or its value is null, nothing changes.
            if (!has(key)) {
                return self()
            }

            val currentValue = get(key)
            if (currentValue == null) {
                return self()
            }

            // If every entry belonged to the group, this passes an empty set, not null.
            return set(key, dropActivityScaleDifficultiesGroupId(currentValue, difficultiesGroupId))
        }
    }

    /**
     * Returns a new [FilterQueryBuilder], based on this query.
     */
    public abstract override fun newBuilder(): FilterQueryBuilder<*, out FilterQuery>

    /**
     * Starts from a builder based on this query and replaces only count and startIndex. For
     * example, newBlockQuery(20, 40) asks for 20 items starting at index 40.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): FilterQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    /**
     * Returns the [FilterType].
     */
    public val type: FilterType?
        get() = FilterType.from(getStringValue(ParameterName.TYPE.rawValue))

    /**
     * Returns the value for the given activity scale key
     *
     * Returns a Map with the difficultiesGroupId as key and a pair of startingId and endingId as value for given query parameter key
     */
    public fun getActivityScaleValues(key: String): Map<String, Pair<String, String>>? {
        // A null result means the key has no values.
        val currentValue = getStringValues(key)
        if (currentValue == null) {
            return null
        }

        // Entries that don't parse are skipped rather than failing the whole result. If two
        // entries share a group, toMap keeps the later one.
        return currentValue.mapNotNull inner@{ entry ->
            var cleanedValue: String? = null

            // Only entries wrapped in parentheses are accepted, and the parentheses are stripped.
            if (entry.startsWith("(") && entry.endsWith(")")) {
                cleanedValue = entry.substring(1, entry.length - 1)
            } else {
                return@inner null
            }

            // For "d:s1,s2", splitting on ":" gives ["d", "s1,s2"], which then becomes d to (s1,
            // s2).
            cleanedValue?.split(":")?.let {
                val splittedValue = it.filter { it.isNotEmpty() }

                // Empty parts are dropped first. So "d:e:f" (three parts) is rejected, and so is
                // ":s1,s2" (one part).
                if (!splittedValue.size.equals(2)) {
                    return@inner null
                }

                val difficultiesGroupId = splittedValue[0]
                val range = splittedValue[1].split(",").filter { it.isNotEmpty() }

                // A range with anything other than exactly two non-empty ids, such as "s1" or
                // "s1,,", is rejected.
                if (!range.size.equals(2)) {
                    return@inner null
                }

                return@inner difficultiesGroupId to Pair(range[0], range[1])
            }

            return@inner null
        }.toMap()
    }

    /**
     * Returns the bounding box.
     */
    public val boundingBox: BoundingBox?
        get() {
            val values = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { it?.toDoubleOrNull() }
            return if (values?.size == 4)
                BoundingBox.builder()
                    .southWest(ApiLocation(values[1], values[0]))
                    .northEast(ApiLocation(values[3], values[2])).build() else null
        }

    /**
     * Returns the categories
     */
    public val categories: Set<String>?
        get() {
            val currentValue = getStringValuesSet(ParameterName.CATEGORIES.rawValue)
            return if (currentValue == null) {
                null
            } else {
                currentValue
            }
        }

    /**
     * Returns the count value
     */
    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * Returns the set of fully translated languages
     */
    public val fullyTranslatedLanguages: Set<String>?
        get() {
            return getStringValuesSet(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue)
        }

    /**
     * Returns the quantityFormat
     */
    public val quantityFormat: QuantityFormat?
        get() = QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.rawValue))

    /**
     * Returns the query
     */
    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    /**
     * Returns the set of regions
     */
    public val regions: Set<String>?
        get() {
            return getStringValuesSet(ParameterName.REGIONS.rawValue)
        }

    /**
     * Returns the start index
     */
    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    public companion object {

        // A null type gives null. The when is an exhaustive expression over FilterType, so adding
        // an enum constant will not compile until it has a branch here.
        @JvmStatic
        public fun builderFor(type: FilterType?): FilterQueryBuilder<*, out FilterQuery>? {
            return when (type) {
                null -> null
                FilterType.TOUR -> TourFilterQuery.builder()
                FilterType.POI -> PoiFilterQuery.builder()
                FilterType.CONDITION -> ConditionFilterQuery.builder()
                FilterType.EVENT -> EventFilterQuery.builder()
                FilterType.LODGING -> LodgingFilterQuery.builder()
                FilterType.OFFER -> OfferFilterQuery.builder()
                FilterType.STORY -> StoryFilterQuery.builder()
                FilterType.SKIRESORT -> SkiResortFilterQuery.builder()
                FilterType.LITERATURE -> LiteratureFilterQuery.builder()
                FilterType.HUT -> HutFilterQuery.builder()
                FilterType.CHALLENGE -> ChallengeFilterQuery.builder()
                FilterType.TEAM_ACTIVITY -> TeamActivityFilterQuery.builder()
                FilterType.GASTRONOMY -> GastronomyFilterQuery.builder()
                FilterType.WEBCAM -> WebcamFilterQuery.builder()
                FilterType.FACILITY -> FacilityFilterQuery.builder()
                FilterType.TASK -> TaskFilterQuery.builder()
                FilterType.SOCIAL_GROUP -> SocialGroupFilterQuery.builder()
            }
        }
    }

    /**
     * Passes this query to the given action.
     */
    public abstract fun apply(filterQueryAction: FilterQueryAction)
}

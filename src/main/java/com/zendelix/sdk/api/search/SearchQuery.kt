/*
 * Describes a search request as named string parameters held by GetQuery. The nested Builder
 * writes values under the keys in ParameterName, and each property of the built query reads its
 * key back and converts it to an Int, Boolean, set, enum or BoundingBox. To change a query, call
 * newBuilder to copy its current parameters, set new values and build again. newBlockQuery uses
 * that path to make a page of results with a new count and startIndex.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.paging.IdBlockQuery

public class SearchQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<SearchQuery> {

    /**
     * Rebuilds the box from the four values written by Builder.boundingBox, which stores longitude
     * before latitude. For south-west lat 48.1, lng 11.5 and north-east lat 48.2, lng 11.6, the
     * stored list is 11.5, 48.1, 11.6, 48.2. Entries 1 and 0 therefore form the south-west corner
     * and entries 3 and 2 the north-east corner. Any count other than four yields null.
     */
    public val boundingBox: BoundingBox?
        get() {
            val boxEntries = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { it?.toDoubleOrNull() }
            if (null == boxEntries || 4 != boxEntries.size) {
                return null
            }

            return BoundingBox.builder()
                .southWest(ApiLocation(boxEntries[1].toDouble(), boxEntries[0].toDouble()))
                .northEast(ApiLocation(boxEntries[3].toDouble(), boxEntries[2].toDouble()))
                .build()
        }

    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val fullyTranslatedLanguages: Set<String>?
        get() = getStringValuesSet(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue)

    public val onlyTop: Boolean?
        get() = getBoolean(ParameterName.ONLY_TOP.rawValue)

    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    public val regions: Set<String>?
        get() = getStringValuesSet(FilterQuery.ParameterName.REGIONS.rawValue)

    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * A missing or unrecognised stored string maps to null through SuggestType.from.
     */
    public val suggestType: SuggestType?
        get() = SuggestType.from(getStringValue(ParameterName.SUGGEST_TYPE.rawValue))

    public val types: Set<SearchType>?
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { SearchType.from(it) }

    /**
     * Every other parameter of this query is kept and only count and startIndex are replaced, so
     * successive pages share the same filters.
     */
    public override fun newBlockQuery(count: Int, startIndex: Int): SearchQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, SearchQuery> {
        public constructor()

        internal constructor(other: SearchQuery) : super(other)

        /**
         * A null box, or one whose isValid is false, removes the key instead of storing it, so it
         * also clears a box set earlier. Values are written longitude first, the order the
         * boundingBox getter expects.
         */
        public fun boundingBox(box: BoundingBox?): Builder {
            return if (null != box && box.isValid) {
                set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        box.southWest.longitude,
                        box.southWest.latitude,
                        box.northEast.longitude,
                        box.northEast.latitude
                    )
                ) { it.toString() }
            } else {
                remove(ParameterName.BOUNDING_BOX.rawValue)
            }
        }

        /**
         * ApiLocation takes latitude before longitude, so the four arguments are paired into the
         * south-west and north-east corners.
         */
        public fun boundingBox(latitudeSouth: Double, longitudeWest: Double, latitudeNorth: Double, longitudeEast: Double): Builder {
            return this.boundingBox(ApiLocation(latitudeSouth, longitudeWest), ApiLocation(latitudeNorth, longitudeEast))
        }

        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder {
            return this.boundingBox(BoundingBox.builder().southWest(southWest).northEast(northEast).build())
        }

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * Removes every parameter whose key is not one of this class's ParameterName values.
         * removedParameters is copied before and restored after, so anything removeExcept records
         * there is discarded and only earlier removals stay recorded.
         */
        public fun dropUnknown(): Builder {
            val savedRemovedParameters = removedParameters.toMutableSet()
            removeExcept(ParameterName.values().map { it.rawValue }.toSet())
            removedParameters = savedRemovedParameters
            return this
        }

        /**
         * A null code gives an empty set through setOfNotNull, not a null one.
         */
        public fun fullyTranslatedLanguage(languageCode: String?): Builder {
            return fullyTranslatedLanguages(setOfNotNull(languageCode))
        }

        public fun fullyTranslatedLanguages(languageCodes: Set<String>?): Builder {
            return set(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue, languageCodes)
        }

        public fun fullyTranslatedLanguages(vararg languageCodes: String): Builder {
            return fullyTranslatedLanguages(languageCodes.asList().toSet())
        }

        public fun onlyTop(onlyTop: Boolean): Builder {
            return set(ParameterName.ONLY_TOP.rawValue, onlyTop)
        }

        public fun query(query: String?): Builder {
            return set(ParameterName.QUERY.rawValue, query)
        }

        public fun region(regionId: String?): Builder {
            return regions(setOfNotNull(regionId))
        }

        public fun regions(regionIds: Set<String>?): Builder {
            return set(ParameterName.REGIONS.rawValue, regionIds)
        }

        public fun regions(vararg regionIds: String): Builder {
            return regions(regionIds.asList().toSet())
        }

        public override fun self(): Builder {
            return this
        }

        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        public fun suggestType(suggestType: SuggestType?): Builder {
            // The enum is stored as its rawValue string; a null argument passes null to set.
            return set(ParameterName.SUGGEST_TYPE.rawValue, suggestType?.rawValue)
        }

        public fun type(type: SearchType?): Builder {
            return types(setOfNotNull(type))
        }

        public fun types(types: Set<SearchType>?): Builder {
            // Each type is stored as its mRawValue string, which the types getter maps back
            // through SearchType.from.
            return set(ParameterName.TYPE.rawValue, types) { it.mRawValue }
        }

        public fun types(vararg types: SearchType): Builder {
            return types(types.asList().toSet())
        }

        public override fun build(): SearchQuery {
            return SearchQuery(this)
        }
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }

    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        START_INDEX("startIndex"),
        REGIONS("regions"),
        BOUNDING_BOX("bbox"), // Use the comma-separated order "southwest_lng,southwest_lat,northeast_lng,northeast_lat"
        SUGGEST_TYPE("suggestType"), // Possible values: "category" or "contentType"
        ONLY_TOP("onlyTop"),
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus"),
    }

    public enum class SuggestType(public val rawValue: String) {
        CATEGORY("category"),
        CONTENT_TYPE("contentType"),
        ;

        public companion object {
            @JvmStatic
            public fun from(rawValue: String?): SuggestType? {
                for (item in values()) {
                    if (item.rawValue == rawValue) {
                        return item
                    }
                }
                return null
            }
        }
    }
}

/*
 * Describes a suggestion request as named string parameters held by GetQuery, written by the
 * nested Builder and read back by typed properties of the built query. Besides query text, count
 * and types, it carries a point as separate latitude and longitude keys, a radius, a regionDelta
 * and a location bounding box stored as four coordinates. newBuilder copies every current
 * parameter into a new Builder, so a query is varied by copying, changing values and building
 * again. Properties return null when their key is absent.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.Suggestion

public class SuggestQuery private constructor(builder: Builder) : GetQuery(builder) {

    public val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val latitude: Double?
        get() = getDoubleValue(ParameterName.LATITUDE.rawValue)

    /**
     * Reads the four values in the order locationBoundingBox writes them: south-west longitude,
     * south-west latitude, north-east longitude, north-east latitude. Entries 1 and 0 therefore
     * form the south-west corner. Any count other than four gives null.
     */
    public val locationBoundingBox: BoundingBox?
        get() {
            val boxEntries = getTypedValues(ParameterName.LOCATION_BOUNDING_BOX.rawValue) { it?.toDoubleOrNull() }
            if (null == boxEntries || 4 != boxEntries.size) {
                return null
            }

            return BoundingBox.builder()
                .southWest(ApiLocation(boxEntries[1].toDouble(), boxEntries[0].toDouble()))
                .northEast(ApiLocation(boxEntries[3].toDouble(), boxEntries[2].toDouble()))
                .build()
        }

    public val longitude: Double?
        get() = getDoubleValue(ParameterName.LONGITUDE.rawValue)

    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    public val radius: Int?
        get() = getIntValue(ParameterName.RADIUS.rawValue)

    public val regionDelta: Int?
        get() = getIntValue(ParameterName.REGION_DELTA.rawValue)

    /**
     * Stored strings are mapped back to types through Suggestion.Type.from.
     */
    public val types: Set<Suggestion.Type>?
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { Suggestion.Type.from(it) }

    public override fun newBuilder(): Builder {
        return Builder(this)
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, SuggestQuery> {
        public constructor()

        internal constructor(copy: SuggestQuery) : super(copy)

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun latitude(latitude: Double): Builder {
            return set(ParameterName.LATITUDE.rawValue, latitude)
        }

        /**
         * Sets both coordinate keys. The latitude call's return value is not used, and the chain
         * continues from what longitude returns.
         */
        public fun location(latitude: Double, longitude: Double): Builder {
            latitude(latitude)
            return longitude(longitude)
        }

        /**
         * A null or invalid box removes the key, so passing null also clears a box set earlier.
         * Values go out longitude first. For south-west lat 1.0, lng 2.0 and north-east lat 3.0,
         * lng 4.0, the list is 2.0, 1.0, 4.0, 3.0.
         */
        public fun locationBoundingBox(boundingBox: BoundingBox?): Builder {
            return if (null != boundingBox && boundingBox.isValid) {
                set(
                    ParameterName.LOCATION_BOUNDING_BOX.rawValue,
                    listOf(
                        boundingBox.southWest.longitude,
                        boundingBox.southWest.latitude,
                        boundingBox.northEast.longitude,
                        boundingBox.northEast.latitude
                    )
                ) { it.toString() }
            } else {
                remove(ParameterName.LOCATION_BOUNDING_BOX.rawValue)
            }
        }

        public fun locationBoundingBox(
            latitudeSouth: Double, longitudeWest: Double,
            latitudeNorth: Double, longitudeEast: Double
        ): Builder {
            // ApiLocation takes latitude first, so each latitude and longitude pair becomes one
            // corner.
            return this.locationBoundingBox(ApiLocation(latitudeSouth, longitudeWest), ApiLocation(latitudeNorth, longitudeEast))
        }

        public fun locationBoundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder {
            return this.locationBoundingBox(BoundingBox.builder().southWest(southWest).northEast(northEast).build())
        }

        public fun longitude(longitude: Double): Builder {
            return set(ParameterName.LONGITUDE.rawValue, longitude)
        }

        public fun query(query: String?): Builder {
            return set(ParameterName.QUERY.rawValue, query)
        }

        public fun radius(radius: Int): Builder {
            return set(ParameterName.RADIUS.rawValue, radius)
        }

        public fun regionDelta(regionDelta: Int): Builder {
            return set(ParameterName.REGION_DELTA.rawValue, regionDelta)
        }

        public override fun self(): Builder {
            return this
        }

        /**
         * A null type yields an empty set rather than a null one.
         */
        public fun type(type: Suggestion.Type?): Builder {
            return types(setOfNotNull(type))
        }

        public fun types(types: Set<Suggestion.Type>?): Builder {
            // Types are stored by their mRawValue strings, which the types getter reads back.
            return set(ParameterName.TYPE.rawValue, types) { it.mRawValue }
        }

        public fun types(vararg types: Suggestion.Type): Builder {
            // Duplicate types collapse when the array is turned into a set.
            return types(types.asList().toSet())
        }

        public override fun build(): SuggestQuery {
            return SuggestQuery(this)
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
        LATITUDE("lat"),
        LONGITUDE("lng"),
        RADIUS("radius"),
        REGION_DELTA("regionDelta"),
        LOCATION_BOUNDING_BOX("locationBbox"), // Use the comma-separated order "southwest_lng,southwest_lat,northeast_lng,northeast_lat"
    }
}

package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The query parameters used to search regions.
 */
class RegionsQuery private constructor(
    builder: Builder
) : GetQuery(builder) {

    /**
     * Raw values are the query parameter names sent to the server.
     */
    enum class ParameterName(val rawValue: String) {
        COUNT("count"),
        BOUNDING_BOX("bbox"),
    }

    /**
     * The number of results to return
     */
    val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * Returns a bounding box from the point (left, bottom) to point (right, top) inside which results are returned.
     */
    val boundingBox: BoundingBox?
        get() = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) {
            // Non-numeric entries become null.
            it?.toDoubleOrNull()
        }.takeIf {
            // A box is returned only when exactly four values are stored.
            it?.size == 4
        }?.let {
            // Stored order is west, south, east, north. For "7.1,47.5,7.9,47.9" this gives
            // southWest (47.5, 7.1) and northEast (47.9, 7.9).
            BoundingBox.builder()
                .southWest(ApiLocation(it[1], it[0]))
                .northEast(ApiLocation(it[3], it[2]))
                .build()
        }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder : GetQuery.GetQueryBuilder<Builder, RegionsQuery> {
        constructor() : super()
        constructor(copy: RegionsQuery) : super(copy)

        /**
         * The number of results to return
         */
        fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * Sets a bounding box from the point (left, bottom) to point (right, top) inside which results are returned.
         */
        fun boundingBox(boundingBox: BoundingBox?): Builder {
            // A null or invalid box removes the parameter, so any earlier box is not kept.
            return if (boundingBox?.isValid() == true) {
                set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        boundingBox.southWest.longitude,
                        boundingBox.southWest.latitude,
                        boundingBox.northEast.longitude,
                        boundingBox.northEast.latitude
                    )
                ) { "${BigDecimal(it).setScale(3, RoundingMode.HALF_UP).toDouble()}" }
            } else {
                remove(ParameterName.BOUNDING_BOX.rawValue)
            }
        }

        /**
         * Arguments run south, west, north, east, which differs from the wire order.
         */
        fun boundingBox(
            latitudeSouth: Double,
            longitudeWest: Double,
            latitudeNorth: Double,
            longitudeEast: Double
        ) = boundingBox(ApiLocation(latitudeSouth, longitudeWest), ApiLocation(latitudeNorth, longitudeEast))

        fun boundingBox(southWest: ApiLocation, northEast: ApiLocation) =
            boundingBox(BoundingBox.builder().southWest(southWest).northEast(northEast).build())

        override fun self(): Builder {
            return this
        }

        override fun build(): RegionsQuery {
            return RegionsQuery(this)
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

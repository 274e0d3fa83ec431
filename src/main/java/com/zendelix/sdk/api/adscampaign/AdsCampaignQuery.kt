package com.zendelix.sdk.api.adscampaign

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * A query for
 * [AdsCampaignModule.findAdIds] and
 * [AdsCampaignModule.findAds]
 */
class AdsCampaignQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<AdsCampaignQuery> {
    /**
     * Possible parameter names for this query
     */
    enum class ParameterName(val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex"),
        CONTENT_ID("contentId"),
        ZONE("zone"),
        REGION_ID("regionId"),
        TYPES("types"),
        BOUNDING_BOX("bbox"),
    }

    /**
     * Known ad zones, add more as needed
     */
    enum class ZoneNames(val rawValue: String) {
        START("start"),
        LIST_TEASER("listTeaser"),
        RECOMMENDED_TEASER("recommendedTeaser"),
        RECOMMENDED_TOURS("recommendedTours"),
        RECOMMENDED_POIS("recommendedPois"),
        RECOMMENDED_HUTS("recommendedHuts"),
        RECOMMENDED_LODGINGS("recommendedLodgings"),
        RECOMMENDED_GASTROS("recommendedGastros"),
        RECOMMENDED_EVENTS("recommendedEvents"),
        RECOMMENDED_OFFERS("recommendedOffers"),
        RECOMMENDED_STORIES("recommendedStories"),

        ;

        companion object {
            /**
             * Types without a dedicated zone, including any added later, fall back to the generic
             * recommended teaser zone.
             */
            fun getZoneName(ooiType: OoiType): String {
                return when (ooiType) {
                    OoiType.TOUR -> RECOMMENDED_TOURS.rawValue
                    OoiType.POI -> RECOMMENDED_POIS.rawValue
                    OoiType.HUT -> RECOMMENDED_HUTS.rawValue
                    OoiType.LODGING -> RECOMMENDED_LODGINGS.rawValue
                    OoiType.GASTRONOMY -> RECOMMENDED_GASTROS.rawValue
                    OoiType.EVENT -> RECOMMENDED_EVENTS.rawValue
                    OoiType.OFFER -> RECOMMENDED_OFFERS.rawValue
                    OoiType.STORY -> RECOMMENDED_STORIES.rawValue
                    else -> RECOMMENDED_TEASER.rawValue
                }
            }
        }
    }

    /**
     * Number of records to limit results
     */
    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * Number of records to skip for pagination, 0 = top of list
     */
    val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Associate an ad with a given piece of content
     */
    val contentId: String?
        get() = getStringValue(ParameterName.CONTENT_ID.rawValue)

    /**
     * Find ads for a specific location
     */
    val zone: String?
        get() = getStringValue(ParameterName.ZONE.rawValue)

    /**
     * Find ads for a given region
     */
    val regionId: String?
        get() = getStringValue(ParameterName.REGION_ID.rawValue)

    /**
     * Find ads for a given list of types
     */
    val types: MutableSet<String>
        get() = getStringValuesSet(ParameterName.TYPES.rawValue)?.toMutableSet() ?: mutableSetOf()

    /**
     * Find ads around a boundingBox
     *
     * Format: `longitude west, south latitude, longitude east, north latitude`
     */
    val boundingBox: BoundingBox?
        get() {
            // The stored order is west longitude, south latitude, east longitude, north latitude,
            // as written by Builder.boundingBox.
            val boundingArray = getTypedValues<Double>(
                ParameterName.BOUNDING_BOX.rawValue,
            ) { s: String? ->
                s?.toDoubleOrNull()
            }

            // Any stored list without exactly four values yields null rather than a partial box.
            if (boundingArray != null && boundingArray.size == 4) {
                // Index 1/0 give south latitude and west longitude, and 3/2 give north latitude
                // and east longitude, since ApiLocation takes latitude first. For example, [10.0,
                // 47.0, 11.0, 48.0] becomes south-west (47.0, 10.0) and north-east (48.0, 11.0).
                return BoundingBox.builder()
                    .southWest(ApiLocation(boundingArray[1].toDouble(), boundingArray[0].toDouble()))
                    .northEast(ApiLocation(boundingArray[3].toDouble(), boundingArray[2].toDouble()))
                    .build()
            }

            return null
        }

    /**
     * All other parameters are kept. For example, count 10 and startIndex 20 requests the third
     * block of ten ids for the same filters.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): AdsCampaignQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    /**
     * Conversion to a [AdsCampaignQuery.Builder] with all params set to the current values
     *
     * Modifying the builder using its methods changes just these params, but always returns
     * `this` builder. Call [GetQuery.GetQueryBuilder.build] to generate a new object with the
     * changed params set.
     *
     * @return converted [AdsCampaignQuery.Builder]
     */
    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Builder for [AdsCampaignQuery]
     */
    class Builder : GetQuery.GetQueryBuilder<Builder, AdsCampaignQuery> {
        internal constructor() {
        }

        /**
         * Copies every parameter of the query, which newBuilder and newBlockQuery rely on.
         */
        internal constructor(query: AdsCampaignQuery) : super(query)

        /**
         * Set the offset to return
         *
         * @param startIndex the startIndex
         * @return This builder
         */
        fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        /**
         * Set the number of result content to return
         *
         * @param count the count
         * @return This builder
         */
        fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * Set a single content id
         *
         * @param contentId the content id
         * @return This builder
         */
        fun contentId(contentId: String?): Builder {
            return set(ParameterName.CONTENT_ID.rawValue, contentId)
        }

        /**
         * Set a single location name
         *
         * @param zone the location name
         * @return This builder
         */
        fun zone(zone: String?): Builder {
            return set(ParameterName.ZONE.rawValue, zone)
        }

        /**
         * Set a single region id
         *
         * @param regionId the region id
         * @return This builder
         */
        fun regionId(regionId: String?): Builder {
            return set(ParameterName.REGION_ID.rawValue, regionId)
        }

        /**
         * Sets a list of ooi types to filter the results
         *
         * @param types A list of ooi types
         * @return This builder
         */
        fun types(types: Set<String?>?): Builder {
            return set(ParameterName.TYPES.rawValue, types)
        }

        /**
         * Sets a single ooi type to filter the results
         *
         * @param type A single ooi type
         * @return This builder
         */
        fun type(type: String?): Builder {
            // A null type is stored as a set holding a single null entry.
            return types(setOf(type))
        }

        /**
         * Sets a list of ooi types to filter the results
         *
         * @param types a list of ooi types
         * @return This builder
         */
        fun types(vararg types: String): Builder {
            // Duplicate types collapse in the set, so types("tour", "tour") sends one value.
            return types(types.asList().toSet())
        }

        /**
         * Sets a bounding box to filter the results
         * Format: south-west lng, south-west lat, north-east lng, north-east lat
         *
         * @param boundingBox the bounding box, or `null` to remove it
         * @return This builder
         */
        fun boundingBox(boundingBox: BoundingBox?): Builder {
            // A null box and a box that fails isValid() are treated the same way: the parameter is
            // removed.
            if (boundingBox != null && boundingBox.isValid()) {
                val sw = boundingBox.southWest
                val ne = boundingBox.northEast

                // The order must match what the boundingBox getter reads back: west, south, east,
                // north.
                return set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        sw.longitude,
                        sw.latitude,
                        ne.longitude,
                        ne.latitude,
                    ),
                )
            }

            // The cast picks the collection overload of set, so the null argument resolves to it
            // and clears the parameter.
            return set(
                ParameterName.BOUNDING_BOX.rawValue,
                null as MutableCollection<*>?,
            )
        }

        /**
         * Sets a bounding box to filter the results
         * Format: south-west lng, south-west lat, north-east lng, north-east lat
         *
         * @param latitudeSouth lat south
         * @param longitudeWest lng west
         * @param latitudeNorth lat north
         * @param longitudeEast lng east
         * @return This builder
         */
        fun boundingBox(latitudeSouth: Double, longitudeWest: Double, latitudeNorth: Double, longitudeEast: Double): Builder {
            // Arguments come latitude first. ApiLocation also takes latitude then longitude, so no
            // swap happens here.
            return boundingBox(ApiLocation(latitudeSouth, longitudeWest), ApiLocation(latitudeNorth, longitudeEast))
        }

        /**
         * Sets a bounding box to filter the results
         * Format: lng, lat
         *
         * @param southWest the location for the south left corner of the bounding box
         * @param northEast  the location for the north right corner of the bounding box
         * @return This builder
         */
        fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder {
            return boundingBox(BoundingBox.builder().southWest(southWest).northEast(northEast).build())
        }

        /**
         * Returns this builder
         *
         * @return This builder
         */
        override fun self(): Builder {
            return this
        }

        override fun build(): AdsCampaignQuery {
            return AdsCampaignQuery(this)
        }
    }

    companion object {
        /**
         * Creates a new empty [AdsCampaignQuery.Builder] that can be used to
         * create a [AdsCampaignQuery] object
         *
         * @return New [AdsCampaignQuery.Builder]
         * instance
         */
        @JvmStatic
        fun builder(): Builder {
            // Each call returns a fresh builder, so queries built from it share no state.
            return Builder()
        }
    }
}

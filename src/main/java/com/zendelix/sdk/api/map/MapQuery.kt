package com.zendelix.sdk.api.map

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.BoundingBox

/**
 * A query for the items of a map area: what the map shows inside the bounding box.
 *
 * ### Optional
 *
 * - boundingBox (the area; without it the whole map)
 * - count (the most ids to answer)
 * - layer (the map overlay layer whose interactive elements are asked for, e.g. "winter")
 */
public class MapQuery private constructor(builder: Builder) : GetQuery(builder) {

    /**
     * Null when no count was set.
     */
    public val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /** @suppress */
    public class Builder : GetQueryBuilder<Builder, MapQuery> {

        public constructor() : super()

        public constructor(query: MapQuery) : super(query)

        override fun self(): Builder {
            return this
        }

        /**
         * Sets the bounding box, or removes it if the box is null or invalid.
         */
        public fun boundingBox(boundingBox: BoundingBox?): Builder {
            // Written as southwest longitude, southwest latitude, northeast longitude, northeast
            // latitude, the order the nearby query uses.
            return if (boundingBox?.isValid == true) {
                set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        boundingBox.southWest.longitude,
                        boundingBox.southWest.latitude,
                        boundingBox.northEast.longitude,
                        boundingBox.northEast.latitude
                    ),
                    { it.toString() }
                )
            } else {
                remove(ParameterName.BOUNDING_BOX.rawValue)
            }
        }

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun layer(layer: String?): Builder {
            return set(ParameterName.LAYER.rawValue, layer)
        }

        override fun build(): MapQuery {
            return MapQuery(this)
        }
    }

    @Suppress("UndocumentedPublicClass")
    public enum class ParameterName(public val rawValue: String) {
        COUNT("count"),
        BOUNDING_BOX("bbox"),
        LAYER("layer");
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

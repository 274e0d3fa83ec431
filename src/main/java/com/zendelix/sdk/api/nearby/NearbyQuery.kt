/*
 * Describes a nearby lookup. id, categories and type live in plain fields copied from the builder,
 * while count, startIndex and the bounding box are stored as named query parameters. build fails
 * when no id was set. newBuilder carries both the fields and the parameters over, which lets
 * newBlockQuery derive page queries from an existing query.
 */
package com.zendelix.sdk.api.nearby

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery
import com.zendelix.sdk.utils.CollectionUtils

/**
 * A query helper to customize "Nearby" lookups.
 *
 * ### Mandatory
 *
 * - id (must be numeric)
 *
 * ### Optional
 *
 * - type ([OoiType], defaults to [OoiType.POI])
 * - categories
 *
 * ### Paging
 *
 * - count
 * - startIndex
 */
public class NearbyQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<NearbyQuery> {

    /**
     * Always set, because construction fails without it; the numeric check happens only in the
     * nearby lookup.
     */
    public val id: String
    public val categories: List<String>
    public val type: OoiType

    public class Builder : GetQueryBuilder<Builder, NearbyQuery> {

        public var id: String? = null
        public var categories: List<String> = emptyList()
        public var type: OoiType = OoiType.POI

        public constructor() : super()

        public constructor(query: NearbyQuery) : super(query) {
            id = query.id
            categories = CollectionUtils.safeCopy(query.categories)
            type = query.type
        }

        override fun self(): Builder {
            return this
        }

        /**
         * Sets the bounding box, or removes it if the box is null or invalid.
         */
        public fun bbox(boundingBox: BoundingBox?): Builder {
            // The box is stored only when it is non-null and valid, as four values turned into
            // strings: south-west longitude, south-west latitude, north-east longitude, north-east
            // latitude. For example, a south-west corner at longitude 10 and latitude 47 comes
            // first, then the north-east pair.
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
                // Clears any box set earlier, so passing null or an invalid box undoes a previous
                // bbox call.
                remove(ParameterName.BOUNDING_BOX.rawValue)
            }
        }

        /**
         * Categories are kept in a field, not as a query parameter; the nearby request puts them
         * into the URL path.
         */
        public fun categories(categories: List<String>): Builder {
            this.categories = categories
            return this
        }

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun id(id: String?): Builder {
            this.id = id
            return this
        }

        /**
         * Sets the start index.
         */
        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        public fun type(type: OoiType): Builder {
            this.type = type
            return this
        }

        override fun build(): NearbyQuery {
            return NearbyQuery(this)
        }
    }

    @Suppress("UndocumentedPublicClass")
    public enum class ParameterName(public val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex"),
        BOUNDING_BOX("bbox"),
        DISPLAY("display"),
        CATEGORIES("categories");
    }

    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    init {
        // A missing id fails here at build time with IllegalArgumentException, not later when the
        // request is made.
        id = builder.id ?: throw IllegalArgumentException("id must not be null")
        categories = CollectionUtils.safeCopy(builder.categories)
        type = builder.type
    }

    /**
     * Keeps id, categories, type and all other parameters, and replaces only the paging values;
     * for example, newBlockQuery(10, 20) asks for 10 items starting at index 20.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): NearbyQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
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

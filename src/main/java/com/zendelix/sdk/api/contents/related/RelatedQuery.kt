/*
 * Holds the parameters of the related-content lookup; the base query stores them as string keys,
 * and typed getters read them back. The Builder writes each value under its ParameterName raw key.
 * The id is kept in a separate field and must be set before build, or the constructor throws.
 * newBuilder copies the id and all parameters, and newBlockQuery uses it to produce a copy with a
 * new count and start index for paging. SortBy.from and Type.from map raw strings back to
 * constants.
 */
package com.zendelix.sdk.api.contents.related

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Related query.
 */
public class RelatedQuery private constructor(builder: Builder) : GetQuery(builder),
        IdBlockQuery<RelatedQuery> {

    public enum class SortBy(public val rawValue: String) {

        LAST_MODIFIED_AT("lastModifiedAt"),

        CREATED_AT("createdAt");

        public companion object {
            @JvmStatic
            public fun from(rawValue: String?): SortBy? {
                return values().find { it.rawValue == rawValue }
            }
        }

    }

    public enum class Type(public val rawValue: String) {

        ACCESSIBILITY_REPORTS("accessibilityReports"),

        CONDITIONS("conditions"),

        COMMENTS("comments"),

        REVIEWS("reviews"),

        QUESTIONS("questions"),

        COMMUNITY_IMAGES("communityImages"),

        TASKS("tasks"),

        CONTENT_ADS("contentAds"),

        CONTENTS("contents"),

        ALL_CONTENTS("allContents"),

        CHALLENGES("challenges"),

        FOLLOWERS("followers"),

        FOLLOWING("following");

        public companion object {
            @JvmStatic
            public fun from(rawValue: String?): Type? {
                // Same lookup as SortBy.from; any string not in the list below gives null.
                return values().find { it.rawValue == rawValue }
            }
        }

    }

    /**
     * Keys under which the builder stores values; id is not among them because it is a path
     * segment, not a parameter.
     */
    public enum class ParameterName(public val rawValue: String) {

        TYPE("type"),

        SORT_BY("sortBy"),

        COUNT("count"),

        START_INDEX("startIndex"),

    }

    public val id: String

    init {
        // Runs during construction, so build() throws IllegalArgumentException when id was never
        // set or was set to null.
        id = builder.id ?: throw IllegalArgumentException("id must not be null")
    }

    public val types: Set<Type>?
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { Type.from(it) }
    public val sortBy: SortBy?
        get() = SortBy.from(getStringValue(ParameterName.SORT_BY.rawValue))
    /**
     * Overrides the IdBlockQuery count that ContentsRelatedApi passes to its pager as the total.
     */
    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)
    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Keeps the id and all other parameters: a query with type reviews and count 20 gives, for
     * newBlockQuery(10, 40), type reviews, count 10 and startIndex 40.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): RelatedQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * The [RelatedQuery] builder.
     */
    public class Builder : GetQueryBuilder<Builder, RelatedQuery> {

        public var id: String? = null

        public constructor() : super()

        /**
         * Copy constructor used by newBuilder; the base copies the parameters and this line copies
         * the id.
         */
        internal constructor(query: RelatedQuery) : super(query) {
            this.id = query.id
        }

        public fun id(id: String?): Builder {
            this.id = id
            return this
        }

        public fun type(type: Type): Builder {
            return types(setOf(type))
        }

        public fun types(vararg types: Type): Builder {
            // Repeated types collapse in toSet, so types(REVIEWS, REVIEWS) stores one value.
            return types(types.toSet())
        }

        public fun types(types: Set<Type>?): Builder {
            // Each Type is stored by its raw value; passing null passes a null list to set.
            return set(ParameterName.TYPE.rawValue, types?.toList(), { it.rawValue })
        }

        public fun sortBy(sortBy: SortBy?): Builder {
            return set(ParameterName.SORT_BY.rawValue, sortBy?.rawValue)
        }

        /**
         * Takes a non-null Int, so unlike sortBy or types it cannot be cleared through this
         * method.
         */
        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): RelatedQuery {
            return RelatedQuery(this)
        }

    }

    public companion object {

        /**
         * Returns an empty [RelatedQuery] builder.
         */
        @JvmStatic
        public fun builder(): Builder {
            // The returned builder has no id, so build() throws until id(...) is called with a
            // non-null value.
            return Builder()
        }

    }

}

/*
/contents/{id}/related
Parameters:

type

Allowed: [accessibilityReports, conditions, comments,
reviews, questions, communityImages, tasks, contentAds,
contents, allContents, challenges, followers, following]

sortBy

Allowed: [lastModifiedAt, createdAt]

count

startIndex
*/

/*
 * Describes a paged feed request for one owner, identified by an id plus an owner type, both
 * required when built. Paging options are stored as named parameters via set, and a builder made
 * from scratch also writes version 3. newBlockQuery derives the next page from a copy made by
 * newBuilder, changing only count and start index, so the owner fields carry over.
 */
package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

/** A [GetQuery] for the feed of a user or an organization. */
class FeedQuery
private constructor(
    builder: Builder
) : GetQuery(builder),
    IdBlockQuery<FeedQuery> {

    enum class ParameterName(val rawValue: String) {
        VERSION("version"),
        COUNT("count"),
        START_INDEX("startIndex"),
    }

    val id: String

    val ownerType: OoiType

    init {
        // Both checks throw IllegalArgumentException; an id set without ownerType, or the reverse,
        // still fails to build.
        this.id = builder.id ?: throw IllegalArgumentException("id must not be null")
        this.ownerType = builder.ownerType ?: throw IllegalArgumentException("ownerType must not be null")
    }

    fun getStartIndex(): Int? {
        return getIntValue(ParameterName.START_INDEX.rawValue)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): FeedQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override val count: Int? get() {
        return getIntValue(ParameterName.COUNT.rawValue)
    }

    public override fun newBuilder(): Builder {
        return Builder(this)
    }

    /** Builder class for [FeedQuery]. */
    class Builder : GetQueryBuilder<Builder, FeedQuery> {

        var id: String? = null

        var ownerType: OoiType? = null

        /**
         * Only this constructor writes version 3; the copying constructor below does not write it
         * itself.
         */
        constructor() : super() {
            set(ParameterName.VERSION.rawValue, "3")
        }

        internal constructor(query: FeedQuery) : super(query) {
            id = query.id
            ownerType = query.ownerType
        }

        fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /** The id of the owner. */
        fun id(id: String?): Builder {
            this.id = id
            return this
        }

        /** The id of the organization. */
        fun organizationId(organizationId: String?): Builder {
            // Sets both fields at once; since each call overwrites them,
            // userId("a").organizationId("b") builds a query for owner "b" of type ORGANIZATION.
            return this.id(organizationId).ownerType(OoiType.ORGANIZATION)
        }

        /** The type of the owner. */
        fun ownerType(ownerType: OoiType?): Builder {
            this.ownerType = ownerType
            return this
        }

        public override fun self(): Builder {
            return this
        }

        fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        /** The id of the user. */
        fun userId(userId: String?): Builder {
            return this.id(userId).ownerType(OoiType.USER)
        }

        override fun build(): FeedQuery {
            return FeedQuery(this)
        }
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}

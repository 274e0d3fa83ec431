/*
 * Describes a paged social feed request whose kind is chosen by Type, defaulting to ACTIVITY. It
 * offers two paging styles, by start index and by the id of the last item seen, and both
 * newBlockQuery overloads start from a copy made by newBuilder and change only count plus either
 * start index or last id. Count, start index and last id live in the parameter map, while the type
 * is a plain field carried by the builder.
 */
package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery
import com.zendelix.sdk.paging.IndexLessIdBlockQuery

/**
 * A [GetQuery] for a social feed.
 */
class SocialFeedQuery
private constructor(
    builder: Builder
) : GetQuery(builder),
    IdBlockQuery<SocialFeedQuery>,
    IndexLessIdBlockQuery<SocialFeedQuery> {

    enum class ParameterName(val rawValue: String) {
        VERSION("version"),
        COUNT("count"),
        START_INDEX("startIndex"),
        LAST_ID("lastId");
    }

    // Raw values need not match the names: COMBINED carries "social".
    enum class Type(val rawValue: String) {
        ACTIVITY("activity"),

        NOTIFICATIONS("notifications"),

        COMBINED("social")
    }

    fun getType(): Type {
        return type
    }

    // Read from the builder during construction; the builder's non-null default of ACTIVITY means
    // no null check is needed.
    private val type: Type = builder.type

    fun getLastId(): String? {
        return getStringValue(ParameterName.LAST_ID.rawValue)
    }

    fun getStartIndex(): Int? {
        return getIntValue(ParameterName.START_INDEX.rawValue)
    }

    // Pages by last id rather than index; a null lastId is passed through to set as is.
    override fun newBlockQuery(count: Int, lastId: String?): SocialFeedQuery {
        return newBuilder().count(count).lastId(lastId).build()
    }

    override fun newBlockQuery(count: Int, startIndex: Int): SocialFeedQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override val count: Int? get() {
        return getIntValue(ParameterName.COUNT.rawValue)
    }

    public override fun newBuilder(): Builder {
        return Builder(this)
    }

    /** Builder class for [SocialFeedQuery]. */
    class Builder : GetQueryBuilder<Builder, SocialFeedQuery> {

        internal var type: Type = Type.ACTIVITY

        constructor() : super() {
            set(ParameterName.VERSION.rawValue, "3")
        }

        internal constructor(query: SocialFeedQuery) : super(query) {
            type = query.getType()
        }

        fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        fun lastId(lastId: String?): Builder {
            return set(ParameterName.LAST_ID.rawValue, lastId)
        }

        public override fun self(): Builder {
            return this
        }

        fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        fun type(type: Type): Builder {
            this.type = type
            return this
        }

        override fun build(): SocialFeedQuery {
            return SocialFeedQuery(this)
        }
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}

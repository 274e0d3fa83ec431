/*
 * Describes a paged request for the content items a user viewed recently, optionally narrowed to
 * one OoiType. All settings, the type included, are stored as named parameters and the getters
 * decode them on each read. newBlockQuery builds the next page from newBuilder, setting only count
 * and start index.
 */
package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * A [GetQuery] for the content items a user recently viewed.
 */
class UserRecentlyQuery
private constructor(
    builder: Builder
) : GetQuery(builder),
    IdBlockQuery<UserRecentlyQuery> {

    enum class ParameterName(val rawValue: String) {
        TYPE("type"),
        COUNT("count"),

        START_INDEX("startIndex")
    }

    // Stored as the OoiType's mRawValue and turned back into a type by OoiType.from on every
    // access.
    val type: OoiType?
        get() = OoiType.from(getStringValue(ParameterName.TYPE.rawValue))

    val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    override fun newBlockQuery(count: Int, startIndex: Int): UserRecentlyQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override val count: Int? get() {
        return getIntValue(ParameterName.COUNT.rawValue)
    }

    public override fun newBuilder(): Builder {
        return Builder(this)
    }

    /** Builder class for [UserRecentlyQuery]. */
    class Builder : GetQueryBuilder<Builder, UserRecentlyQuery> {

        constructor() : super()

        internal constructor(query: UserRecentlyQuery) : super(query)

        fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public override fun self(): Builder {
            return this
        }

        fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        /**
         * Passing null hands null to set instead of a raw value.
         */
        fun type(type: OoiType?): Builder {
            return set(ParameterName.TYPE.rawValue, type?.mRawValue)
        }

        override fun build(): UserRecentlyQuery {
            return UserRecentlyQuery(this)
        }
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}

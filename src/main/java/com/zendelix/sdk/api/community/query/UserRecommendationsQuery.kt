/*
 * Describes a paged request for a user's recommendations, optionally limited to one Type. The
 * type, count and start index are all kept as named parameters; the builder's type writes the
 * Type's raw value and the type getter maps it back through Type.from. newBlockQuery builds the
 * next page from newBuilder, changing only count and start index.
 */
package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * A [GetQuery] for a user's content item recommendations.
 */
class UserRecommendationsQuery
private constructor(
    builder: Builder
) : GetQuery(builder),
    IdBlockQuery<UserRecommendationsQuery> {

    enum class ParameterName(val rawValue: String) {
        TYPE("type"),
        COUNT("count"),

        START_INDEX("startIndex")
    }

    enum class Type(val rawValue: String) {
        SOCIAL_GROUPS("socialgroup"),
        SOCIAL("social"),
        CHALLENGES("challenge"),
        TEAM_ACTIVITIES("teamactivity");

        companion object {
            @JvmStatic
            fun from(rawValue: String?): Type? =
                Type.values().firstOrNull { type -> type.rawValue == rawValue }
        }
    }

    // Recomputed on every access; it is null whenever the stored value matches no entry, including
    // when that value is null.
    val type: Type?
        get() = Type.from(getStringValue(ParameterName.TYPE.rawValue))

    val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    override fun newBlockQuery(count: Int, startIndex: Int): UserRecommendationsQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override val count: Int? get() {
        return getIntValue(ParameterName.COUNT.rawValue)
    }

    public override fun newBuilder(): Builder {
        return Builder(this)
    }

    /** Builder class for [UserRecommendationsQuery]. */
    class Builder : GetQueryBuilder<Builder, UserRecommendationsQuery> {

        constructor() : super()

        internal constructor(query: UserRecommendationsQuery) : super(query)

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
        fun type(type: Type?): Builder {
            return set(ParameterName.TYPE.rawValue, type?.rawValue)
        }

        override fun build(): UserRecommendationsQuery {
            return UserRecommendationsQuery(this)
        }
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}

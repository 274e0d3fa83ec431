/*
 * Describes a paged leaderboard request for one challenge. Count, start index and whether to show
 * the user's position are stored as named parameters through the base builder's set and read back
 * by the getters, while the challenge id is a plain field that build requires. newBlockQuery
 * copies the query through newBuilder and replaces only count and start index.
 */
package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

class ChallengeLeaderboardQuery
private constructor(
    builder: Builder
) : GetQuery(builder),
    IdBlockQuery<ChallengeLeaderboardQuery> {

    // The raw values are the parameter keys; set writes and the getters read with the same key, so
    // changing a value affects both sides.
    enum class ParameterName(val mRawValue: String) {
        SHOW_USERS_POSITION("showUsersPosition"),
        START_INDEX("startIndex"),
        COUNT("count");
    }

    val challengeId: String

    init {
        // Construction throws IllegalArgumentException if challengeId was never given, so
        // builder() alone cannot produce a query.
        challengeId = requireNotNull(builder.challengeId) { "id must not be null" }
    }

    fun showUsersPosition(): Boolean? {
        return getBoolean(ParameterName.SHOW_USERS_POSITION.mRawValue)
    }

    fun getStartIndex(): Int? {
        return getIntValue(ParameterName.START_INDEX.mRawValue)
    }

    override fun newBlockQuery(
        count: Int,
        startIndex: Int
    ): ChallengeLeaderboardQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override val count: Int? get() {
        return getIntValue(ParameterName.COUNT.mRawValue)
    }

    public override fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder :
        GetQueryBuilder<Builder, ChallengeLeaderboardQuery> {

        internal var challengeId: String? = null

        constructor() : super()

        /**
         * Copy constructor behind newBuilder; challengeId is copied by hand because it is a field
         * of this builder, not a set parameter.
         */
        constructor(query: ChallengeLeaderboardQuery) : super(query) {
            challengeId = query.challengeId
        }

        fun challengeId(challengeId: String): Builder {
            this.challengeId = challengeId
            return this
        }

        fun count(count: Int): Builder {
            return set(ParameterName.COUNT.mRawValue, count)
        }

        public override fun self(): Builder {
            return this
        }

        /**
         * Controls if the result list should include the users position
         */
        fun showUsersPosition(showUsersPosition: Boolean): Builder {
            return set(ParameterName.SHOW_USERS_POSITION.mRawValue, showUsersPosition)
        }

        fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.mRawValue, startIndex)
        }

        override fun build(): ChallengeLeaderboardQuery {
            return ChallengeLeaderboardQuery(this)
        }

    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }

}

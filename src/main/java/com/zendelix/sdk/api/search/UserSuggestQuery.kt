/*
 * Describes a user suggestion request that holds only a query string and a result count. The
 * nested Builder stores them as GetQuery parameters, and the built query reads them back as
 * nullable properties. newBuilder copies both values into a fresh Builder so a query can be
 * changed and rebuilt.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery

public class UserSuggestQuery private constructor(builder: Builder) : GetQuery(builder) {

    /**
     * Null when no count has been set.
     */
    public val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, UserSuggestQuery> {
        public constructor()

        internal constructor(copy: UserSuggestQuery) : super(copy)

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun query(query: String?): Builder {
            return set(ParameterName.QUERY.rawValue, query)
        }

        public override fun self(): Builder {
            return this
        }

        public override fun build(): UserSuggestQuery {
            return UserSuggestQuery(this)
        }
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }

    /**
     * These two keys are the only parameters this query's builder writes.
     */
    public enum class ParameterName(public val rawValue: String) {
        QUERY("query"),
        COUNT("count"),
    }
}

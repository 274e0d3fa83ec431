/*
 * Query type for the starred baskets repository, tagged STARRED_BASKETS by getType. The
 * constructor is private, so the nested Builder's build() is the only way to create one.
 * newBuilder starts that Builder from this query. newBlockQuery then sets count and startIndex on
 * it, so newBlockQuery(20, 40) builds a query from this one's state with count 20 and startIndex
 * 40.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class StarredBasketsRepositoryQuery extends RepositoryQuery {

    private StarredBasketsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.STARRED_BASKETS;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public StarredBasketsRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, StarredBasketsRepositoryQuery> {
        private Builder() {
        }

        private Builder(StarredBasketsRepositoryQuery query) {
            super(query);
        }

        @Override
        public StarredBasketsRepositoryQuery build() {
            return new StarredBasketsRepositoryQuery(this);
        }
    }
}

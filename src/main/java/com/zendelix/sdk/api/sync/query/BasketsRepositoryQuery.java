/*
 * Queries the local store's basket objects using only the shared settings of RepositoryQuery;
 * getType ties it to the BASKETS repository. Because the constructors are private, instances come
 * only from builder() or newBuilder().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class BasketsRepositoryQuery extends RepositoryQuery {

    private BasketsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.BASKETS;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies every setting and replaces only count and start index, so (20, 40) asks for 20
     * objects starting at index 40.
     */
    @Override
    public BasketsRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, BasketsRepositoryQuery> {
        private Builder() {
        }

        private Builder(BasketsRepositoryQuery query) {
            super(query);
        }

        @Override
        public BasketsRepositoryQuery build() {
            return new BasketsRepositoryQuery(this);
        }
    }
}

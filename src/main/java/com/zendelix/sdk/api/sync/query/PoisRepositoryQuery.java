/*
 * Queries the local store's POI objects using only the shared settings of RepositoryQuery; getType
 * ties it to the POIS repository. Because the constructors are private, instances come only from
 * builder() or newBuilder().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class PoisRepositoryQuery extends RepositoryQuery {

    private PoisRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.POIS;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies every setting and replaces only count and start index, so (100, 200) asks for 100
     * objects starting at index 200.
     */
    @Override
    public PoisRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, PoisRepositoryQuery> {
        private Builder() {
        }

        private Builder(PoisRepositoryQuery query) {
            super(query);
        }

        @Override
        public PoisRepositoryQuery build() {
            return new PoisRepositoryQuery(this);
        }
    }
}

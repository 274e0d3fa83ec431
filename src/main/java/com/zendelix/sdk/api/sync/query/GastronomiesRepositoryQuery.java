/*
 * Queries the local store's gastronomy objects using only the shared settings of RepositoryQuery;
 * getType ties it to the GASTRONOMIES repository. Because the constructors are private, instances
 * come only from builder() or newBuilder().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class GastronomiesRepositoryQuery extends RepositoryQuery {

    private GastronomiesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.GASTRONOMIES;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies every setting and replaces only count and start index, so (40, 80) asks for 40
     * objects starting at index 80.
     */
    @Override
    public GastronomiesRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, GastronomiesRepositoryQuery> {
        private Builder() {
        }

        private Builder(GastronomiesRepositoryQuery query) {
            super(query);
        }

        @Override
        public GastronomiesRepositoryQuery build() {
            return new GastronomiesRepositoryQuery(this);
        }
    }
}

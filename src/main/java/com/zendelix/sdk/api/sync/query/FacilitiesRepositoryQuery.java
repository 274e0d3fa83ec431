/*
 * Queries the local store's facility objects using only the shared settings of RepositoryQuery;
 * getType ties it to the FACILITIES repository. Because the constructors are private, instances
 * come only from builder() or newBuilder().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class FacilitiesRepositoryQuery extends RepositoryQuery {

    private FacilitiesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.FACILITIES;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies every setting and replaces only count and start index, so (15, 45) asks for 15
     * objects starting at index 45.
     */
    @Override
    public FacilitiesRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, FacilitiesRepositoryQuery> {
        private Builder() {
        }

        private Builder(FacilitiesRepositoryQuery query) {
            super(query);
        }

        @Override
        public FacilitiesRepositoryQuery build() {
            return new FacilitiesRepositoryQuery(this);
        }
    }
}

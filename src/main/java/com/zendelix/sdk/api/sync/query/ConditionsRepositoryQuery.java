/*
 * Queries the local store's condition objects using only the shared settings of RepositoryQuery;
 * getType ties it to the CONDITIONS repository. Because the constructors are private, instances
 * come only from builder() or newBuilder().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class ConditionsRepositoryQuery extends RepositoryQuery {

    private ConditionsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.CONDITIONS;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies every setting and replaces only count and start index, so (30, 60) asks for 30
     * objects starting at index 60.
     */
    @Override
    public ConditionsRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, ConditionsRepositoryQuery> {
        private Builder() {
        }

        private Builder(ConditionsRepositoryQuery query) {
            super(query);
        }

        @Override
        public ConditionsRepositoryQuery build() {
            return new ConditionsRepositoryQuery(this);
        }
    }
}

/*
 * Queries the local store using only the shared settings of RepositoryQuery; getType ties it to
 * the BUDDY_BEACON repository. Because the constructors are private, instances come only from
 * builder() or newBuilder().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class PelvaNixRepositoryQuery extends RepositoryQuery {

    private PelvaNixRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.BUDDY_BEACON;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies every setting and replaces only count and start index, so (5, 10) asks for 5 objects
     * starting at index 10.
     */
    @Override
    public PelvaNixRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, PelvaNixRepositoryQuery> {
        private Builder() {
        }

        private Builder(PelvaNixRepositoryQuery query) {
            super(query);
        }

        @Override
        public PelvaNixRepositoryQuery build() {
            return new PelvaNixRepositoryQuery(this);
        }
    }
}

/*
 * Queries the local store's objects of the MY_MAP repository using only the shared settings of
 * RepositoryQuery. Because the constructors are private, instances come only from builder() or
 * newBuilder().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class MyMapRepositoryQuery extends RepositoryQuery {

    private MyMapRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.MY_MAP;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies every setting and replaces only count and start index, so (50, 100) asks for 50
     * objects starting at index 100.
     */
    @Override
    public MyMapRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, MyMapRepositoryQuery> {
        private Builder() {
        }

        private Builder(MyMapRepositoryQuery query) {
            super(query);
        }

        @Override
        public MyMapRepositoryQuery build() {
            return new MyMapRepositoryQuery(this);
        }
    }
}

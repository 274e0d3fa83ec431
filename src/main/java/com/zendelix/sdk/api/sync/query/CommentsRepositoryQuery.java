/*
 * Queries the local store's comment objects using only the shared settings of RepositoryQuery;
 * getType ties it to the COMMENTS repository. Because the constructors are private, instances come
 * only from builder() or newBuilder().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class CommentsRepositoryQuery extends RepositoryQuery {

    private CommentsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.COMMENTS;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies every setting and replaces only count and start index, so (25, 50) asks for 25
     * objects starting at index 50.
     */
    @Override
    public CommentsRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, CommentsRepositoryQuery> {
        private Builder() {
        }

        private Builder(CommentsRepositoryQuery query) {
            super(query);
        }

        @Override
        public CommentsRepositoryQuery build() {
            return new CommentsRepositoryQuery(this);
        }
    }
}

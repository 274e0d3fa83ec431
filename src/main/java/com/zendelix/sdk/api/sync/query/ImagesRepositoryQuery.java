/*
 * Queries the local store's image objects using only the shared settings of RepositoryQuery;
 * getType ties it to the IMAGES repository. Because the constructors are private, instances come
 * only from builder() or newBuilder().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class ImagesRepositoryQuery extends RepositoryQuery {

    private ImagesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.IMAGES;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies every setting and replaces only count and start index, so (12, 24) asks for 12
     * objects starting at index 24.
     */
    @Override
    public ImagesRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, ImagesRepositoryQuery> {
        private Builder() {
        }

        private Builder(ImagesRepositoryQuery query) {
            super(query);
        }

        @Override
        public ImagesRepositoryQuery build() {
            return new ImagesRepositoryQuery(this);
        }
    }
}

/*
 * Query for the tracks repository with no options beyond those of RepositoryQuery, and getType
 * yields TRACKS. A derived query, such as one from newBlockQuery(count, startIndex), is built from
 * newBuilder(). That call seeds a Builder with this query's base state before the new count and
 * startIndex are applied.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class TracksRepositoryQuery extends RepositoryQuery {

    private TracksRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.TRACKS;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public TracksRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, TracksRepositoryQuery> {
        private Builder() {
        }

        private Builder(TracksRepositoryQuery query) {
            super(query);
        }

        @Override
        public TracksRepositoryQuery build() {
            return new TracksRepositoryQuery(this);
        }
    }
}

/*
 * Queries the local store's challenge objects using only the shared settings of RepositoryQuery;
 * getType ties it to the CHALLENGES repository. Because the constructors are private, instances
 * come only from builder() or newBuilder().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class ChallengesRepositoryQuery extends RepositoryQuery {

    private ChallengesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.CHALLENGES;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies every setting and replaces only count and start index, so (10, 0) asks for the first
     * 10 objects.
     */
    @Override
    public ChallengesRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, ChallengesRepositoryQuery> {
        private Builder() {
        }

        private Builder(ChallengesRepositoryQuery query) {
            super(query);
        }

        @Override
        public ChallengesRepositoryQuery build() {
            return new ChallengesRepositoryQuery(this);
        }
    }
}

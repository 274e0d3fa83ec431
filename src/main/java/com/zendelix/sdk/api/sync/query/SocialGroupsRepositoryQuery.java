/*
 * Describes a sync query against the social groups repository, and getType always reports
 * SOCIAL_GROUPS. Instances come from the nested Builder, either fresh from builder() or seeded
 * from an existing query by newBuilder. newBlockQuery uses that seeding, sets count and
 * startIndex, and builds one block of results.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class SocialGroupsRepositoryQuery extends RepositoryQuery {

    private SocialGroupsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.SOCIAL_GROUPS;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public SocialGroupsRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, SocialGroupsRepositoryQuery> {
        private Builder() {
        }

        private Builder(SocialGroupsRepositoryQuery query) {
            super(query);
        }

        @Override
        public SocialGroupsRepositoryQuery build() {
            return new SocialGroupsRepositoryQuery(this);
        }
    }
}

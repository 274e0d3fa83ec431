/*
 * Selects team activity records: getType is fixed to TEAM_ACTIVITIES, and all other options live
 * in the RepositoryQuery base. Building runs builder() or newBuilder(), then base setters, then
 * build(), which hands the Builder to the private constructor. newBlockQuery is that sequence with
 * count and startIndex as its only setters.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class TeamActivitiesRepositoryQuery extends RepositoryQuery {

    private TeamActivitiesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.TEAM_ACTIVITIES;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public TeamActivitiesRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, TeamActivitiesRepositoryQuery> {
        private Builder() {
        }

        private Builder(TeamActivitiesRepositoryQuery query) {
            super(query);
        }

        @Override
        public TeamActivitiesRepositoryQuery build() {
            return new TeamActivitiesRepositoryQuery(this);
        }
    }
}

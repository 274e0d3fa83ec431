/*
 * A query aimed at the tasks repository, and getType returns TASKS for every instance. The private
 * constructor leaves Builder.build() as the sole way to create one. newBuilder reopens a query for
 * editing through the base Builder's copy constructor, and newBlockQuery uses that path to set
 * count and startIndex.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class TasksRepositoryQuery extends RepositoryQuery {

    private TasksRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.TASKS;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public TasksRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, TasksRepositoryQuery> {
        private Builder() {
        }

        private Builder(TasksRepositoryQuery query) {
            super(query);
        }

        @Override
        public TasksRepositoryQuery build() {
            return new TasksRepositoryQuery(this);
        }
    }
}

/*
 * Holds the settings shared by every repository query, together with the generic builder that sets
 * them. Subclasses name their repository through getType and create themselves from a filled
 * builder. newBuilder copies a query back into a builder so a changed copy can be built, which is
 * how newBlockQuery works. Sets given to the builder are copied into insertion-ordered sets and
 * exposed read-only on the query.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A query over the objects of one repository in the local store. A count or start index of -1
 * means "not set"; without sync states, deleted objects are left out.
 */
public abstract class RepositoryQuery {

    public final FilterQueryX mFilterQuery;
    public final int mCount;
    public final int mStartIndex;
    public final Set<SyncObject.State> mSyncStates;
    public final Set<String> mExcludeIds;
    public final String mParentId;
    public final boolean mUseBackendIds;
    public final boolean mGenerateSuggestions;

    protected RepositoryQuery(Builder<?, ?> builder) {
        mFilterQuery = builder.mFilterQuery;
        mCount = builder.mCount;
        mStartIndex = builder.mStartIndex;
        // The query wraps the builder's sets without copying them. Earlier queries still stay
        // unchanged when a builder is reused after build(), because the builder only ever replaces
        // its sets and never changes them in place.
        mSyncStates = builder.mSyncStates != null ? Collections.unmodifiableSet(builder.mSyncStates) : null;
        mExcludeIds = builder.mExcludeIds != null ? Collections.unmodifiableSet(builder.mExcludeIds) : null;
        mParentId = builder.mParentId;
        mUseBackendIds = builder.mUseBackendIds;
        mGenerateSuggestions = builder.mGenerateSuggestions;
    }

    public abstract Repository.Type getType();

    public abstract Builder<?, ? extends RepositoryQuery> newBuilder();

    /**
     * Returns the same settings with the given count and start index; each subclass returns its
     * own type.
     */
    public abstract RepositoryQuery newBlockQuery(int count, int startIndex);

    public abstract static class Builder<B extends Builder<B, Q>, Q extends RepositoryQuery> {
        private FilterQueryX mFilterQuery;
        /**
         * A value of -1 leaves count and start index unset until a caller sets them.
         */
        private int mCount = -1;
        private int mStartIndex = -1;
        private Set<SyncObject.State> mSyncStates;
        private Set<String> mExcludeIds;
        private String mParentId;
        private boolean mUseBackendIds;
        private boolean mGenerateSuggestions;

        protected Builder() {
        }

        protected Builder(RepositoryQuery query) {
            mFilterQuery = query.mFilterQuery;
            mCount = query.mCount;
            mStartIndex = query.mStartIndex;
            // Fresh copies, so the new builder owns its own sets.
            mSyncStates = query.mSyncStates != null ? new LinkedHashSet<>(query.mSyncStates) : null;
            mExcludeIds = query.mExcludeIds != null ? new LinkedHashSet<>(query.mExcludeIds) : null;
            mParentId = query.mParentId;
            mUseBackendIds = query.mUseBackendIds;
            mGenerateSuggestions = query.mGenerateSuggestions;
        }

        /**
         * Returns the concrete builder type for chaining; the unchecked cast holds when each
         * subclass declares itself as B.
         */
        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        public B filterQuery(FilterQueryX filterQuery) {
            mFilterQuery = filterQuery;
            return self();
        }

        public B count(int count) {
            mCount = count;
            return self();
        }

        public B startIndex(int startIndex) {
            mStartIndex = startIndex;
            return self();
        }

        public B syncStates(SyncObject.State... states) {
            return syncStates(states != null ? Arrays.asList(states) : null);
        }

        /**
         * Null removes the state filter. Duplicates collapse and first-seen order is kept, so a
         * list of A, B, A keeps A then B.
         */
        public B syncStates(Collection<SyncObject.State> states) {
            mSyncStates = states != null ? new LinkedHashSet<>(states) : null;
            return self();
        }

        public B excludeIds(String... ids) {
            return excludeIds(ids != null ? Arrays.asList(ids) : null);
        }

        /**
         * The same rules apply as for sync states: null clears the set and duplicates collapse, so
         * ids "a", "b", "a" give {a, b}.
         */
        public B excludeIds(Collection<String> ids) {
            mExcludeIds = ids != null ? new LinkedHashSet<>(ids) : null;
            return self();
        }

        public B parentId(String parentId) {
            mParentId = parentId;
            return self();
        }

        public B useBackendIds(boolean useBackendIds) {
            mUseBackendIds = useBackendIds;
            return self();
        }

        public B generateSuggestions(boolean generateSuggestions) {
            mGenerateSuggestions = generateSuggestions;
            return self();
        }

        public abstract Q build();
    }
}

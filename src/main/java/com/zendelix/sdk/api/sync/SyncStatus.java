/*
 * Holds a snapshot of sync progress in final fields: whether a run is active, the last complete
 * sync timestamp, the repository types that are current, queried and done, the ids per repository
 * that are still unsynced, and an error. Instances are made only through the nested Builder,
 * either empty via builder() or seeded from an existing status via newBuilder(). Seeding lets a
 * caller change a few values and build a fresh status. Both the private constructor and the
 * copying Builder constructor pass each list through CollectionUtils.safeCopy and rebuild the map
 * entry by entry.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p> Container class that reports the current synchronization state.</p>
 * <p> Use this instance for retrieving the current sync progress.</p>
 */
public class SyncStatus {

    private final boolean mRunning;
    private final String mLastCompleteSyncTimestamp;
    private final List<Repository.Type> mCurrentRepositories;
    private final List<Repository.Type> mQueriedRepositories;
    private final List<Repository.Type> mDoneRepositories;
    /**
     * Never null after construction: a null map in the builder leaves this as an empty HashMap.
     */
    private final Map<Repository.Type, List<String>> mUnsyncedObjectIds;
    private final SyncError mSyncError;

    public String getLastCompleteSyncTimestamp() {
        return mLastCompleteSyncTimestamp;
    }

    public SyncError getSyncError() {
        return mSyncError;
    }

    public List<Repository.Type> getCurrentRepositories() {
        return mCurrentRepositories;
    }

    public List<Repository.Type> getQueriedRepositories() {
        return mQueriedRepositories;
    }

    public List<Repository.Type> getDoneRepositories() {
        return mDoneRepositories;
    }

    /**
     * Returns the map held by this status itself, not a new map.
     */
    public Map<Repository.Type, List<String>> getUnsyncedObjectIds() {
        return mUnsyncedObjectIds;
    }

    /**
     * Returns the total number of unsynced object ids.
     */
    public int getUnsyncedObjectIdsCount() {
        // Sums the list sizes across all repository types; with {A: [x, y], B: [z]} the result is
        // 3, and an empty map gives 0.
        int result = 0;

        for (List<String> list : mUnsyncedObjectIds.values()) {
            result += list.size();
        }

        return result;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Reachable only from Builder.build(), so every value arrives through the builder's setters or
     * its copying constructor.
     */
    private SyncStatus(Builder builder) {
        mRunning = builder.mRunning;
        mLastCompleteSyncTimestamp = builder.mLastCompleteSyncTimestamp;
        mCurrentRepositories = CollectionUtils.safeCopy(builder.mCurrentRepositories);
        mQueriedRepositories = CollectionUtils.safeCopy(builder.mQueriedRepositories);
        mDoneRepositories = CollectionUtils.safeCopy(builder.mDoneRepositories);
        // A new map is filled here, so adding or removing keys in the builder's map afterwards
        // does not change this status.
        mUnsyncedObjectIds = new HashMap<>();
        if (builder.mUnsyncedObjectIds != null) {
            for (Map.Entry<Repository.Type, List<String>> entry : builder.mUnsyncedObjectIds.entrySet()) {
                mUnsyncedObjectIds.put(entry.getKey(), CollectionUtils.safeCopy(entry.getValue()));
            }
        }
        mSyncError = builder.mSyncError;
    }

    public static final class Builder {

        /**
         * Setters store the passed references as they are; the lists and map are only passed
         * through safeCopy or rebuilt when build() runs the SyncStatus constructor.
         */
        private boolean mRunning;
        private String mLastCompleteSyncTimestamp;
        private List<Repository.Type> mCurrentRepositories;
        private List<Repository.Type> mQueriedRepositories;
        private List<Repository.Type> mDoneRepositories;
        private Map<Repository.Type, List<String>> mUnsyncedObjectIds;
        private SyncError mSyncError;

        public Builder() { }

        /**
         * Seeds every field from an existing status, and rebuilds the map, so putting or removing
         * keys here leaves the source status's map unchanged.
         */
        public Builder(SyncStatus status) {
            mRunning = status.mRunning;
            mLastCompleteSyncTimestamp = status.mLastCompleteSyncTimestamp;
            mCurrentRepositories = CollectionUtils.safeCopy(status.mCurrentRepositories);
            mQueriedRepositories = CollectionUtils.safeCopy(status.mQueriedRepositories);
            mDoneRepositories = CollectionUtils.safeCopy(status.mDoneRepositories);
            mUnsyncedObjectIds = new HashMap<>();
            if (status.mUnsyncedObjectIds != null) {
                for (Map.Entry<Repository.Type, List<String>> entry : status.mUnsyncedObjectIds.entrySet()) {
                    mUnsyncedObjectIds.put(entry.getKey(), CollectionUtils.safeCopy(entry.getValue()));
                }
            }
            mSyncError = status.mSyncError;
        }

        public Builder lastCompleteSyncTimestamp(String lastCompleteSyncTimestamp) {
            mLastCompleteSyncTimestamp = lastCompleteSyncTimestamp;
            return this;
        }

        public Builder syncError(SyncError syncError) {
            mSyncError = syncError;
            return this;
        }

        public Builder currentRepositories(List<Repository.Type> currentRepositories) {
            mCurrentRepositories = currentRepositories;
            return this;
        }

        public Builder queriedRepositories(List<Repository.Type> queriedRepositories) {
            mQueriedRepositories = queriedRepositories;
            return this;
        }

        public Builder doneRepositories(List<Repository.Type> doneRepositories) {
            mDoneRepositories = doneRepositories;
            return this;
        }

        public Builder unsyncedObjectIds(Map<Repository.Type, List<String>> unsyncedObjectIds) {
            mUnsyncedObjectIds = unsyncedObjectIds;
            return this;
        }

        public Builder running(boolean running) {
            mRunning = running;
            return this;
        }

        /**
         * Each call makes a new SyncStatus from the builder's current values, so one builder can
         * produce several statuses.
         */
        public SyncStatus build() {
            return new SyncStatus(this);
        }
    }

    /**
     * Creates an instance of SyncStatus builder
     *
     * @return an instance of SyncStatus builder
     */
    public static Builder builder() {
        return new Builder();
    }
}

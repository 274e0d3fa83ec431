/*
 * Parcelable base that moves a RepositoryQuery through an Android Parcel. Writing runs from
 * writeToParcel into the subclass's writeParcel, and reading runs from the Parcel constructor into
 * readParcel. writeBaseData and fillWithBaseData are the matching halves for the shared query
 * fields. A Parcel is read back purely by position, so the two helpers must stay in step value for
 * value.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries a repository query in a Parcel. Subclasses read and write their own fields after the
 * base fields.
 */
abstract class BaseRepositoryQueryWrapper<Q extends RepositoryQuery> implements Parcelable {

    private final Q mQuery;

    protected BaseRepositoryQueryWrapper(Q query) {
        mQuery = query;
    }

    /**
     * readParcel runs from this superclass constructor, before any subclass field initializers
     * have run, so an implementation must build the query from the Parcel alone.
     */
    protected BaseRepositoryQueryWrapper(Parcel in) {
        mQuery = readParcel(in);
    }

    public Q getQuery() {
        return mQuery;
    }

    public abstract Q readParcel(Parcel source);

    public abstract void writeParcel(Q query, Parcel parcel, int flags);

    /**
     * Reads in exactly writeBaseData's order: filter string, count, startIndex, parentId, two 0/1
     * flags, the state list, then the excluded-id list. The filter is read first but applied after
     * the chained setters.
     */
    protected void fillWithBaseData(Parcel source, RepositoryQuery.Builder<?, ?> builder) {
        String filter = source.readString();
        builder.count(source.readInt())
                .startIndex(source.readInt())
                .parentId(source.readString())
                .useBackendIds(source.readInt() != 0)
                .generateSuggestions(source.readInt() != 0);
        // A null string means the written query had no filter. Otherwise the filter is rebuilt
        // from the query string that writeBaseData stored.
        if (filter != null) {
            builder.filterQuery(FilterQueryX.builder().fillFrom(filter).build());
        }
        List<String> states = source.createStringArrayList();
        // A null list means the written query had no state list, so the builder is left as it was.
        // An empty list is still passed on as an empty list.
        if (states != null) {
            List<SyncObject.State> syncStates = new ArrayList<>();
            for (String state : states) {
                // Each raw string goes back through fromValue, mirroring the rawValue written in
                // writeBaseData.
                syncStates.add(SyncObject.State.fromValue(state));
            }
            builder.syncStates(syncStates);
        }
        List<String> excludeIds = source.createStringArrayList();
        if (excludeIds != null) {
            builder.excludeIds(excludeIds);
        }
    }

    protected void writeBaseData(Q query, Parcel parcel, int flags) {
        parcel.writeString(query.mFilterQuery != null ? query.mFilterQuery.asQueryString() : null);
        parcel.writeInt(query.mCount);
        parcel.writeInt(query.mStartIndex);
        parcel.writeString(query.mParentId);
        parcel.writeInt(query.mUseBackendIds ? 1 : 0);
        parcel.writeInt(query.mGenerateSuggestions ? 1 : 0);
        // Stays null when the query has no states, so writeStringList marks the list as absent and
        // the reader gets null back instead of an empty list.
        List<String> states = null;
        if (query.mSyncStates != null) {
            states = new ArrayList<>();
            for (SyncObject.State state : query.mSyncStates) {
                states.add(state.rawValue);
            }
        }
        parcel.writeStringList(states);
        parcel.writeStringList(query.mExcludeIds != null ? new ArrayList<>(query.mExcludeIds) : null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Delegates entirely to the subclass and passes the flags through untouched.
        writeParcel(mQuery, dest, flags);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }
}

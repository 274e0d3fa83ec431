/*
 * Builds tours repository queries that, besides the base options, hold a set of labels a tour must
 * carry and a set it must not. The Builder keeps both sets in insertion order and moves a label
 * from one set to the other, so no label is in both at once. build() snapshots the sets into the
 * query. newBuilder, which newBlockQuery also uses, copies them into a fresh Builder, so derived
 * queries keep the same label rules.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.Label;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tours query; tours can be required to have or not to have labels (e.g. PLAN).
 */
public class ToursRepositoryQuery extends RepositoryQuery {

    private final Set<Label> mRequiredLabels;
    private final Set<Label> mForbiddenLabels;

    private ToursRepositoryQuery(Builder builder) {
        super(builder);
        // The Builder's sets are copied, not shared, so labels added to the same Builder after
        // build() leave this query unchanged. The unmodifiable wrapper makes any attempt to modify
        // the sets returned by the getters throw.
        mRequiredLabels = Collections.unmodifiableSet(new LinkedHashSet<>(builder.mRequiredLabels));
        mForbiddenLabels = Collections.unmodifiableSet(new LinkedHashSet<>(builder.mForbiddenLabels));
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<Label> getRequiredLabels() {
        return mRequiredLabels;
    }

    public Set<Label> getForbiddenLabels() {
        return mForbiddenLabels;
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.TOURS;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public ToursRepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public static class Builder extends RepositoryQuery.Builder<Builder, ToursRepositoryQuery> {
        private final Set<Label> mRequiredLabels = new LinkedHashSet<>();
        private final Set<Label> mForbiddenLabels = new LinkedHashSet<>();

        private Builder() {
        }

        private Builder(ToursRepositoryQuery query) {
            super(query);
            // Copies into the new Builder's own sets, so editing labels there never touches this
            // query.
            mRequiredLabels.addAll(query.mRequiredLabels);
            mForbiddenLabels.addAll(query.mForbiddenLabels);
        }

        /**
         * The last call wins for a label: notHavingLabel(x) followed by havingLabel(x) leaves x
         * only in the required set.
         */
        public Builder havingLabel(Label label) {
            mRequiredLabels.add(label);
            mForbiddenLabels.remove(label);
            return this;
        }

        public Builder notHavingLabel(Label label) {
            mForbiddenLabels.add(label);
            mRequiredLabels.remove(label);
            return this;
        }

        @Override
        public ToursRepositoryQuery build() {
            return new ToursRepositoryQuery(this);
        }
    }
}

package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A filter query that can additionally be restricted to {@link SearchType}s.
 */
public class FilterQueryX extends FilterQuery {

    /**
     * The tag only selects this public overload and is otherwise unused; both constructors end in
     * the builder-based one.
     */
    public FilterQueryX(Builder builder, FilterQueryConstructorTag tag) {
        this(builder);
    }

    private FilterQueryX(Builder builder) {
        super(builder);
    }

    /**
     * Gives the same builder as newBuilder().
     */
    public FilterQueryBuilder newBuilder_2() {
        return newBuilder();
    }

    /**
     * Copies this query and replaces count and startIndex, so blockCount 20 with blockStartIndex
     * 40 asks for 20 items starting at 40.
     */
    @Override
    public FilterQueryX newBlockQuery(int blockCount, int blockStartIndex) {
        return newBuilder().count(blockCount).startIndex(blockStartIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Derives a new filter query builder from the given filter query.
     *
     * @param filterQuery
     *     The filter query to be used as template for the new builder.
     * @return A filter query builder with all values from the given filter query.
     */
    public static Builder newBuilder(FilterQuery filterQuery) {
        // Copies through the query string, so the builder gets exactly what asQueryString()
        // encodes.
        return builder().fillFrom(filterQuery.asQueryString());
    }

    /**
     * Returns a newly created filter query builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(FilterQueryAction action) {
    }

    /**
     * The {@link SearchType}s used for this filter query
     *
     * @return All used {@link SearchType}s in this filter query
     */
    public Set<SearchType> getTypes() {
        // Parses the stored raw TYPE values back into SearchTypes through SearchType.from.
        return getTypedValuesSet(ParameterName.TYPE.getRawValue(), SearchType::from);
    }

    /**
     * The builder for {@link FilterQueryX}s.
     */
    public static class Builder extends FilterQueryBuilder<Builder, FilterQueryX> {

        public Builder() {
        }

        /**
         * Derives a new builder from the given filter query.
         *
         * @see FilterQueryX#newBuilder(FilterQuery)
         */
        public Builder(FilterQuery filterQuery) {
            super(filterQuery);
        }

        @Override
        public FilterQueryX build() {
            return new FilterQueryX(this);
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * A null type is passed on as a null set, not as a set that holds null.
         */
        public Builder type(SearchType type) {
            return types(type != null ? CollectionUtils.wrapInSet(type) : null);
        }

        /**
         * Duplicate types collapse into one entry of the set.
         */
        public Builder types(SearchType... types) {
            return types(types != null ? new HashSet<>(Arrays.asList(types)) : null);
        }

        /**
         * Each type is stored by its raw value under the TYPE parameter.
         */
        public Builder types(Set<SearchType> types) {
            return set(ParameterName.TYPE.getRawValue(), types, v -> v.mRawValue);
        }

    }

}

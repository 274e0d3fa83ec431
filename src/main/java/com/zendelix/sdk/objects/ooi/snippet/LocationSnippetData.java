/*
 * Location variant of OtherSnippetData, holding an address, an own-position flag and a list of
 * coordinate items. Its fields are final and are set only from a Builder, which Jackson also uses
 * to read JSON. newBuilder loads the current values into a new Builder so that a changed copy can
 * be built.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = LocationSnippetData.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LocationSnippetData extends OtherSnippetData {
    private final Address mAddress;
    private final boolean mOwnPosition;
    private final List<CoordinatesItem> mCoordinateItems;

    protected LocationSnippetData(Builder builder) {
        mAddress = builder.mAddress;
        mOwnPosition = builder.mOwnPosition;
        mCoordinateItems = builder.mCoordinateItems;
    }

    @JsonProperty("address")
    public Address getAddress() { return mAddress; }

    /**
     * NON_DEFAULT drops a false boolean, so "isOwnPosition" appears in the JSON only when it is
     * true.
     */
    @JsonProperty("isOwnPosition")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isOwnPosition() { return mOwnPosition; }

    /**
     * A missing list reads as empty, so callers need no null check, while NON_EMPTY keeps both a
     * null and an empty list out of the JSON. Example: a Builder that never calls coordinateItems
     * gives getCoordinateItems() == [] and no "coordinateItems" key.
     */
    @JsonProperty("coordinateItems")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<CoordinatesItem> getCoordinateItems() { return mCoordinateItems != null ? mCoordinateItems : Collections.emptyList(); }

    @Override
    public Type getType() { return Type.LOCATION; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON properties are skipped instead of failing the read. An absent "isOwnPosition"
     * leaves mOwnPosition at false, the same as an explicit false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Address mAddress;
        private boolean mOwnPosition;
        private List<CoordinatesItem> mCoordinateItems;

        public Builder() { }

        /**
         * Copies the references, so the builder holds the same Address and list instances as the
         * source object.
         */
        public Builder(LocationSnippetData object) {
            mAddress = object.mAddress;
            mOwnPosition = object.mOwnPosition;
            mCoordinateItems = object.mCoordinateItems;
        }

        @JsonProperty("address")
        public Builder address(Address address) { mAddress = address; return this; }

        @JsonProperty("isOwnPosition")
        public Builder ownPosition(boolean ownPosition) { mOwnPosition = ownPosition; return this; }

        @JsonProperty("coordinateItems")
        public Builder coordinateItems(List<CoordinatesItem> coordinateItems) { mCoordinateItems = coordinateItems; return this; }

        public LocationSnippetData build() { return new LocationSnippetData(this); }
    }
}

/*
 * Holds four room and bunk counts as an immutable object built through its Builder, which Jackson
 * uses on input. All counts are plain ints, so a category missing from the JSON reads as 0, and on
 * output each count of 0 is left out; absent and zero therefore cannot be told apart.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = BedCountInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BedCountInfo {
    /**
     * Defaults to 0 when absent from the JSON or never set on the builder; no check rejects
     * negative values.
     */
    private final int mRooms;
    private final int mTwinRooms;
    private final int mCommunalBunks;
    private final int mWinterRooms;

    protected BedCountInfo(Builder builder) {
        mRooms = builder.mRooms;
        mTwinRooms = builder.mTwinRooms;
        mCommunalBunks = builder.mCommunalBunks;
        mWinterRooms = builder.mWinterRooms;
    }

    /**
     * NON_DEFAULT on an int property omits the value 0; e.g. rooms 3 with all others 0 writes only
     * "rooms": 3.
     */
    @JsonProperty("rooms")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getRooms() { return mRooms; }

    @JsonProperty("twinRooms")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getTwinRooms() { return mTwinRooms; }

    @JsonProperty("communalBunks")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getCommunalBunks() { return mCommunalBunks; }

    @JsonProperty("winterRooms")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getWinterRooms() { return mWinterRooms; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private int mRooms;
        private int mTwinRooms;
        private int mCommunalBunks;
        private int mWinterRooms;

        public Builder() { }

        /**
         * Copies all four counts, so newBuilder().rooms(4).build() keeps the other three counts of
         * the source.
         */
        public Builder(BedCountInfo object) {
            mRooms = object.mRooms;
            mTwinRooms = object.mTwinRooms;
            mCommunalBunks = object.mCommunalBunks;
            mWinterRooms = object.mWinterRooms;
        }

        @JsonProperty("rooms")
        public Builder rooms(int rooms) { mRooms = rooms; return this; }

        @JsonProperty("twinRooms")
        public Builder twinRooms(int twinRooms) { mTwinRooms = twinRooms; return this; }

        @JsonProperty("communalBunks")
        public Builder communalBunks(int communalBunks) { mCommunalBunks = communalBunks; return this; }

        @JsonProperty("winterRooms")
        public Builder winterRooms(int winterRooms) { mWinterRooms = winterRooms; return this; }

        public BedCountInfo build() { return new BedCountInfo(this); }
    }
}

/*
 * Carries lift counts: an overall open and total, plus open and total pairs for gondola, cabin,
 * chair, drag, conveyor belt and railway lifts. Jackson fills it through the nested Builder's
 * @JsonProperty setters and build(), and writes it back through the getters, each of which leaves
 * out a zero count. Values reach an instance only through the builder, and newBuilder() copies
 * them back out, so changing a count means building a new object.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = LiftsInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LiftsInfo {
    /**
     * Overall counts, followed by six open/total pairs, one for each lift type.
     */
    private final int mTotal;
    private final int mOpen;
    private final int mGondolaOpen;
    private final int mGondolaTotal;
    private final int mCabinOpen;
    private final int mCabinTotal;
    private final int mChairOpen;
    private final int mChairTotal;
    private final int mDragOpen;
    private final int mDragTotal;
    private final int mConveyorBeltOpen;
    private final int mConveyorBeltTotal;
    private final int mRailwayOpen;
    private final int mRailwayTotal;

    /**
     * Copies every count as it is. Nothing here derives the total from the per-type totals or
     * compares an open count with its total, so the values are exactly what the JSON or the caller
     * supplied.
     */
    protected LiftsInfo(Builder builder) {
        mTotal = builder.mTotal;
        mOpen = builder.mOpen;
        mGondolaOpen = builder.mGondolaOpen;
        mGondolaTotal = builder.mGondolaTotal;
        mCabinOpen = builder.mCabinOpen;
        mCabinTotal = builder.mCabinTotal;
        mChairOpen = builder.mChairOpen;
        mChairTotal = builder.mChairTotal;
        mDragOpen = builder.mDragOpen;
        mDragTotal = builder.mDragTotal;
        mConveyorBeltOpen = builder.mConveyorBeltOpen;
        mConveyorBeltTotal = builder.mConveyorBeltTotal;
        mRailwayOpen = builder.mRailwayOpen;
        mRailwayTotal = builder.mRailwayTotal;
    }

    /**
     * NON_DEFAULT leaves the key out at 0, so a value with no lifts open writes no "open" key.
     * Reading that JSON back leaves open at 0, so the round trip keeps the value.
     */
    @JsonProperty("total")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getTotal() { return mTotal; }

    @JsonProperty("open")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getOpen() { return mOpen; }

    /**
     * Each per-type getter follows the same rule. With gondolaOpen 0 and gondolaTotal 2, the JSON
     * holds only "gondolaTotal": 2.
     */
    @JsonProperty("gondolaOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getGondolaOpen() { return mGondolaOpen; }

    @JsonProperty("gondolaTotal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getGondolaTotal() { return mGondolaTotal; }

    @JsonProperty("cabinOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getCabinOpen() { return mCabinOpen; }

    @JsonProperty("cabinTotal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getCabinTotal() { return mCabinTotal; }

    @JsonProperty("chairOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getChairOpen() { return mChairOpen; }

    @JsonProperty("chairTotal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getChairTotal() { return mChairTotal; }

    @JsonProperty("dragOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getDragOpen() { return mDragOpen; }

    @JsonProperty("dragTotal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getDragTotal() { return mDragTotal; }

    @JsonProperty("conveyorBeltOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getConveyorBeltOpen() { return mConveyorBeltOpen; }

    @JsonProperty("conveyorBeltTotal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getConveyorBeltTotal() { return mConveyorBeltTotal; }

    @JsonProperty("railwayOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getRailwayOpen() { return mRailwayOpen; }

    @JsonProperty("railwayTotal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getRailwayTotal() { return mRailwayTotal; }

    /**
     * Returns a Builder seeded with all fourteen counts, which is how to change one count while
     * keeping the rest.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown keys in the JSON are ignored, and any count that is absent stays 0 because int
     * fields start at 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        /**
         * These mirror the outer fields and stay mutable until build() copies them.
         */
        private int mTotal;
        private int mOpen;
        private int mGondolaOpen;
        private int mGondolaTotal;
        private int mCabinOpen;
        private int mCabinTotal;
        private int mChairOpen;
        private int mChairTotal;
        private int mDragOpen;
        private int mDragTotal;
        private int mConveyorBeltOpen;
        private int mConveyorBeltTotal;
        private int mRailwayOpen;
        private int mRailwayTotal;

        public Builder() { }

        /**
         * Copies all fourteen ints from the object. As primitives they are independent of it
         * afterward.
         */
        public Builder(LiftsInfo object) {
            mTotal = object.mTotal;
            mOpen = object.mOpen;
            mGondolaOpen = object.mGondolaOpen;
            mGondolaTotal = object.mGondolaTotal;
            mCabinOpen = object.mCabinOpen;
            mCabinTotal = object.mCabinTotal;
            mChairOpen = object.mChairOpen;
            mChairTotal = object.mChairTotal;
            mDragOpen = object.mDragOpen;
            mDragTotal = object.mDragTotal;
            mConveyorBeltOpen = object.mConveyorBeltOpen;
            mConveyorBeltTotal = object.mConveyorBeltTotal;
            mRailwayOpen = object.mRailwayOpen;
            mRailwayTotal = object.mRailwayTotal;
        }

        /**
         * Each setter overwrites its count and returns this, so calls chain. Calling one twice
         * keeps the last value.
         */
        @JsonProperty("total")
        public Builder total(int total) { mTotal = total; return this; }

        @JsonProperty("open")
        public Builder open(int open) { mOpen = open; return this; }

        @JsonProperty("gondolaOpen")
        public Builder gondolaOpen(int gondolaOpen) { mGondolaOpen = gondolaOpen; return this; }

        @JsonProperty("gondolaTotal")
        public Builder gondolaTotal(int gondolaTotal) { mGondolaTotal = gondolaTotal; return this; }

        @JsonProperty("cabinOpen")
        public Builder cabinOpen(int cabinOpen) { mCabinOpen = cabinOpen; return this; }

        @JsonProperty("cabinTotal")
        public Builder cabinTotal(int cabinTotal) { mCabinTotal = cabinTotal; return this; }

        @JsonProperty("chairOpen")
        public Builder chairOpen(int chairOpen) { mChairOpen = chairOpen; return this; }

        @JsonProperty("chairTotal")
        public Builder chairTotal(int chairTotal) { mChairTotal = chairTotal; return this; }

        @JsonProperty("dragOpen")
        public Builder dragOpen(int dragOpen) { mDragOpen = dragOpen; return this; }

        @JsonProperty("dragTotal")
        public Builder dragTotal(int dragTotal) { mDragTotal = dragTotal; return this; }

        /**
         * Example: conveyorBeltOpen(1).conveyorBeltTotal(3) on a fresh builder, followed by
         * build(), yields 1 and 3 from those getters and 0 from the other twelve.
         */
        @JsonProperty("conveyorBeltOpen")
        public Builder conveyorBeltOpen(int conveyorBeltOpen) { mConveyorBeltOpen = conveyorBeltOpen; return this; }

        @JsonProperty("conveyorBeltTotal")
        public Builder conveyorBeltTotal(int conveyorBeltTotal) { mConveyorBeltTotal = conveyorBeltTotal; return this; }

        @JsonProperty("railwayOpen")
        public Builder railwayOpen(int railwayOpen) { mRailwayOpen = railwayOpen; return this; }

        @JsonProperty("railwayTotal")
        public Builder railwayTotal(int railwayTotal) { mRailwayTotal = railwayTotal; return this; }

        /**
         * Creates a new LiftsInfo on each call, so one builder can produce several objects, each
         * fixed at the counts set when build() ran.
         */
        public LiftsInfo build() { return new LiftsInfo(this); }
    }
}

/*
 * Immutable facility snippet with an open-tasks flag, an inspection day, a location number and
 * label, and a notification distance, layered on OoiSnippetBase. FacilityBaseBuilder gathers the
 * values from chained setters, or from JSON through the nested Builder. The protected constructor
 * copies them into final fields, and the annotated getters write them back out. Primitive fields
 * left at their defaults, false and 0.0, are dropped from the JSON output.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson creates instances only through the nested Builder, and Id.NONE keeps type ids out of
 * this class's JSON.
 */
@JsonDeserialize(builder = FacilitySnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class FacilitySnippet extends OoiSnippetBase {
    private final boolean mHasOpenTasks;
    private final String mDayOfInspection;
    private final String mLocationNumber;
    private final String mLocationLabel;
    private final double mNotificationDistance;

    /**
     * super(builder) sets the base fields, then all five facility values are copied without any
     * range or null checks.
     */
    protected FacilitySnippet(FacilityBaseBuilder<?, ?> builder) {
        super(builder);
        mHasOpenTasks = builder.mHasOpenTasks;
        mDayOfInspection = builder.mDayOfInspection;
        mLocationNumber = builder.mLocationNumber;
        mLocationLabel = builder.mLocationLabel;
        mNotificationDistance = builder.mNotificationDistance;
    }

    @JsonProperty("hasOpenTasks")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean hasOpenTasks() { return mHasOpenTasks; }

    @JsonProperty("dayOfInspection")
    public String getDayOfInspection() { return mDayOfInspection; }

    @JsonProperty("locationNumber")
    public String getLocationNumber() { return mLocationNumber; }

    /** A free text describing where the facility stands, next to its location number. */
    @JsonProperty("locationLabel")
    public String getLocationLabel() { return mLocationLabel; }

    /**
     * A distance of exactly 0.0 is omitted. Any other value is written, negatives included.
     */
    @JsonProperty("notificationDistance")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getNotificationDistance() { return mNotificationDistance; }

    @Override
    public OoiType getType() { return OoiType.FACILITY; }

    /**
     * Sends the action to its FacilitySnippet overload.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public FacilityBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Holds the five pending facility values. Booleans and doubles start at false and 0.0, the
     * same as the omitted JSON values.
     */
    public abstract static class FacilityBaseBuilder<B extends FacilityBaseBuilder<B, T>, T extends FacilitySnippet> extends OoiBaseBuilder<B, T> {
        boolean mHasOpenTasks;
        String mDayOfInspection;
        String mLocationNumber;
        String mLocationLabel;
        double mNotificationDistance;

        protected FacilityBaseBuilder() { }

        /**
         * Copies the base fields through super, then each of the five facility fields, so the copy
         * matches the source before any setter runs.
         */
        protected FacilityBaseBuilder(FacilitySnippet object) {
            super(object);
            mHasOpenTasks = object.mHasOpenTasks;
            mDayOfInspection = object.mDayOfInspection;
            mLocationNumber = object.mLocationNumber;
            mLocationLabel = object.mLocationLabel;
            mNotificationDistance = object.mNotificationDistance;
        }

        @JsonProperty("hasOpenTasks")
        public B hasOpenTasks(boolean hasOpenTasks) { mHasOpenTasks = hasOpenTasks; return self(); }

        @JsonProperty("dayOfInspection")
        public B dayOfInspection(String dayOfInspection) { mDayOfInspection = dayOfInspection; return self(); }

        @JsonProperty("locationNumber")
        public B locationNumber(String locationNumber) { mLocationNumber = locationNumber; return self(); }

        @JsonProperty("locationLabel")
        public B locationLabel(String locationLabel) { mLocationLabel = locationLabel; return self(); }

        /**
         * The value is taken as is. Once serialized, 0.0 looks the same as never setting it.
         */
        @JsonProperty("notificationDistance")
        public B notificationDistance(double notificationDistance) { mNotificationDistance = notificationDistance; return self(); }
    }

    /**
     * Concrete builder that Jackson instantiates. self() returns this so the setters chain as
     * Builder.
     */
    public static final class Builder extends FacilityBaseBuilder<Builder, FacilitySnippet> {
        public Builder() { }

        public Builder(FacilitySnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public FacilitySnippet build() { return new FacilitySnippet(this); }
    }
}

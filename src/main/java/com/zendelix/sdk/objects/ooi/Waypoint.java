/*
 * Immutable point with a title, a description, an ApiLocation and an optional WaypointIcon, on top
 * of IdObject's fields. Jackson reads it through Builder, which extends IdObject.BaseBuilder with
 * itself as the self type. Because of that, inherited setters return Builder and chain straight
 * into title, point and the rest. Unlike the other value classes here, it carries no class-level
 * NON_NULL rule.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = Waypoint.Builder.class)
public class Waypoint extends IdObject {
    private final String mTitle;
    private final String mDescription;
    private final ApiLocation mPoint;
    private final WaypointIcon mIcon;

    protected Waypoint(Builder builder) {
        // Java runs the IdObject part first, filled from the same builder, before this class
        // copies its own four fields.
        super(builder);
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mPoint = builder.mPoint;
        mIcon = builder.mIcon;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("description")
    public String getDescription() { return mDescription; }

    @JsonProperty("point")
    public ApiLocation getPoint() { return mPoint; }

    @JsonProperty("icon")
    public WaypointIcon getIcon() { return mIcon; }

    /**
     * Override of IdObject's copy hook; the returned Builder holds both the inherited state and
     * this waypoint's own fields.
     */
    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Binding both type parameters to Builder and Waypoint lets BaseBuilder's setters and build
     * return these concrete types without casts.
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, Waypoint> {
        String mTitle;
        String mDescription;
        ApiLocation mPoint;
        WaypointIcon mIcon;

        public Builder() { }

        public Builder(Waypoint object) {
            // Copies the inherited IdObject state before the waypoint fields, mirroring the order
            // in the Waypoint constructor.
            super(object);
            mTitle = object.mTitle;
            mDescription = object.mDescription;
            mPoint = object.mPoint;
            mIcon = object.mIcon;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public Waypoint build() { return new Waypoint(this); }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("description")
        public Builder description(String description) { mDescription = description; return this; }

        @JsonProperty("point")
        public Builder point(ApiLocation point) { mPoint = point; return this; }

        @JsonProperty("icon")
        public Builder icon(WaypointIcon icon) { mIcon = icon; return this; }
    }
}

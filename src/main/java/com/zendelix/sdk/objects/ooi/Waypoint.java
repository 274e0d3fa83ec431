package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

@JsonDeserialize(builder = Waypoint.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Waypoint {
    private final String mTitle;
    private final String mDescription;
    private final ApiLocation mPoint;
    private final WaypointIcon mIcon;

    protected Waypoint(Builder builder) {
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

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private String mDescription;
        private ApiLocation mPoint;
        private WaypointIcon mIcon;

        public Builder() { }

        public Builder(Waypoint object) {
            mTitle = object.mTitle;
            mDescription = object.mDescription;
            mPoint = object.mPoint;
            mIcon = object.mIcon;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("description")
        public Builder description(String description) { mDescription = description; return this; }

        @JsonProperty("point")
        public Builder point(ApiLocation point) { mPoint = point; return this; }

        @JsonProperty("icon")
        public Builder icon(WaypointIcon icon) { mIcon = icon; return this; }

        public Waypoint build() { return new Waypoint(this); }
    }
}

/*
 * Immutable record of one newly achieved challenge item, carrying a type string and a visited
 * ApiLocation on top of whatever IdObject holds. Jackson builds it through the nested Builder,
 * which extends IdObject.BaseBuilder, so both levels are filled before build() runs the protected
 * constructor.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = ChallengeNewlyAchieved.Builder.class)
public class ChallengeNewlyAchieved extends IdObject {
    private final String mType;
    private final ApiLocation mVisitedLocation;

    protected ChallengeNewlyAchieved(Builder builder) {
        // Passes the same builder up, so the IdObject part is set up from it before this class
        // copies the type and visited location.
        super(builder);
        mType = builder.mType;
        mVisitedLocation = builder.mVisitedLocation;
    }

    @JsonProperty("type")
    public String getType() { return mType; }

    @JsonProperty("visitedLocation")
    public ApiLocation getVisitedLocation() { return mVisitedLocation; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends IdObject.BaseBuilder<Builder, ChallengeNewlyAchieved> {
        String mType;
        ApiLocation mVisitedLocation;

        public Builder() { }

        public Builder(ChallengeNewlyAchieved object) {
            super(object);
            mType = object.mType;
            mVisitedLocation = object.mVisitedLocation;
        }

        /**
         * Returns this typed as the concrete Builder, the first type argument given to
         * BaseBuilder.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public ChallengeNewlyAchieved build() { return new ChallengeNewlyAchieved(this); }

        @JsonProperty("type")
        public Builder type(String type) { mType = type; return this; }

        @JsonProperty("visitedLocation")
        public Builder visitedLocation(ApiLocation visitedLocation) { mVisitedLocation = visitedLocation; return this; }
    }
}

/*
 * Describes the expected crowding of a tour as an immutable object built through its Builder,
 * which Jackson also uses when reading JSON. The group number, an Occupancy holding the hint and
 * explanation texts, and a list of OccupancyAlternative entries are set on the builder and handed
 * to the object by build(). The nested Occupancy, by contrast, has no builder: Jackson fills its
 * annotated fields directly.
 */
package com.zendelix.sdk.objects.occupancy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

/**
 * How busy a tour is expected to be: a group from 1 (quiet) up, a hint and explanation, and alternatives.
 */
@JsonDeserialize(builder = TourOccupancy.Builder.class)
public class TourOccupancy
{
    /**
     * Plain int, so a JSON document without "group" leaves it at 0, below the documented lowest
     * group of 1.
     */
    private final int mGroup;
    private final Occupancy mOccupancy;
    private final List<OccupancyAlternative> mAlternatives;

    private TourOccupancy(Builder builder)
    {
        mGroup = builder.mGroup;
        mOccupancy = builder.mOccupancy;
        // The list reference is taken over as is, so the built object and the builder share the
        // same list.
        mAlternatives = builder.mAlternatives;
    }

    @JsonProperty("group")
    public int getGroup()
    {
        return mGroup;
    }

    @JsonProperty("occupancy")
    public Occupancy getOccupancy()
    {
        return mOccupancy;
    }

    @JsonProperty("alternatives")
    public List<OccupancyAlternative> getAlternatives()
    {
        // A null list, from JSON without "alternatives" or a builder that never set it, comes back
        // as an empty list so callers can iterate without a null check; the stored field itself
        // stays null.
        return mAlternatives != null ? mAlternatives : Collections.<OccupancyAlternative>emptyList();
    }

    /**
     * The text shown for an occupancy group.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Occupancy
    {
        @JsonProperty("hint")
        private String mHint;
        @JsonProperty("explanation")
        private String mExplanation;

        @JsonProperty("hint")
        public String getHint()
        {
            return mHint;
        }

        @JsonProperty("explanation")
        public String getExplanation()
        {
            return mExplanation;
        }
    }

    public Builder newBuilder()
    {
        Builder builder = new Builder();
        builder.mGroup = mGroup;
        builder.mOccupancy = mOccupancy;
        // Copies the raw field, so a null list stays null in the new builder rather than turning
        // into an empty one.
        builder.mAlternatives = mAlternatives;
        return builder;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private int mGroup;
        private Occupancy mOccupancy;
        private List<OccupancyAlternative> mAlternatives;

        @JsonProperty("group")
        public Builder group(int group)
        {
            mGroup = group;
            return this;
        }

        @JsonProperty("occupancy")
        public Builder occupancy(Occupancy occupancy)
        {
            mOccupancy = occupancy;
            return this;
        }

        @JsonProperty("alternatives")
        public Builder alternatives(List<OccupancyAlternative> alternatives)
        {
            mAlternatives = alternatives;
            return this;
        }

        public TourOccupancy build()
        {
            return new TourOccupancy(this);
        }
    }
}

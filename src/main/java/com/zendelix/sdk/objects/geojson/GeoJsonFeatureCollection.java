/*
 * A GeoJSON feature collection that holds its features in a fixed list. Every other top-level JSON
 * field goes into an ordered map, which is written back out next to "type" and "features". Jackson
 * passes "features" to the creator and then hands each extra key to the any-setter. Positions and
 * timestamps are the features' own, joined in order. newBuilder() and Builder produce changed
 * copies without touching the original.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A GeoJSON feature collection. Fields other than the features (e.g. a "meta" block with the
 * statistics of a recorded segment) are kept as additional properties.
 */
public class GeoJsonFeatureCollection
    extends GeoJson
{
    /**
     * This is never null and never modifiable; a missing "features" key gives an empty list.
     */
    private final List<GeoJsonFeature> mFeatures;
    /**
     * A LinkedHashMap keeps the extra fields in the order they were read or set. It stays mutable
     * so that the any-setter can fill it after construction.
     */
    private final Map<String, Object> mAdditionalProperties;

    /**
     * Jackson calls this with the "features" array, or with null when the key is absent, before it
     * passes on any extra keys.
     */
    @JsonCreator
    GeoJsonFeatureCollection(@JsonProperty("features") List<GeoJsonFeature> features)
    {
        this(features, null);
    }

    private GeoJsonFeatureCollection(List<GeoJsonFeature> features, Map<String, Object> additionalProperties)
    {
        // Copies the given list, so later changes to the caller's list do not reach this
        // collection.
        mFeatures = features != null ? Collections.unmodifiableList(new ArrayList<>(features))
            : Collections.<GeoJsonFeature>emptyList();
        mAdditionalProperties = additionalProperties != null ? new LinkedHashMap<>(additionalProperties)
            : new LinkedHashMap<String, Object>();
    }

    @Override
    public String getType()
    {
        return "FeatureCollection";
    }

    @JsonProperty("features")
    public List<GeoJsonFeature> getFeatures()
    {
        return mFeatures;
    }

    /** The fields besides "type" and "features". */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties()
    {
        // Returns the live map, and @JsonAnyGetter writes each entry as its own top-level field,
        // for example "meta".
        return mAdditionalProperties;
    }

    @JsonAnySetter
    void setAdditionalProperty(String name, Object value)
    {
        // Jackson calls this during reading for each key that has no other property, so that key
        // is written back out unchanged.
        mAdditionalProperties.put(name, value);
    }

    @Override
    public List<ApiLocation> joinedCoordinates()
    {
        // Joins the features' positions in order without removing duplicates. For example,
        // features with 3 and 2 positions that share an end point give 5 positions, and a feature
        // with no geometry adds none.
        List<ApiLocation> coordinates = new ArrayList<>();
        for (GeoJsonFeature feature : mFeatures)
        {
            coordinates.addAll(feature.joinedCoordinates());
        }
        return coordinates;
    }

    @Override
    public List<Long> joinedTimestamps()
    {
        // Joins each feature's times in order, so the total can differ from the number of
        // positions when some features lack "times".
        List<Long> timestamps = new ArrayList<>();
        for (GeoJsonFeature feature : mFeatures)
        {
            timestamps.addAll(feature.joinedTimestamps());
        }
        return timestamps;
    }

    public Builder newBuilder()
    {
        // The fixed feature list can be passed to the builder as it is, because build() copies it
        // again.
        Builder builder = new Builder().features(mFeatures);
        // Copies the extra fields into the builder's own map, so set() on the builder does not
        // change this collection.
        builder.mAdditionalProperties.putAll(mAdditionalProperties);
        return builder;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private List<GeoJsonFeature> mFeatures;
        private final Map<String, Object> mAdditionalProperties = new LinkedHashMap<>();

        /**
         * Keeps only a reference, so changes to the list before build() are included and later
         * changes are not.
         */
        public Builder features(List<GeoJsonFeature> features)
        {
            mFeatures = features;
            return this;
        }

        /** Sets an additional field, e.g. "meta". */
        public Builder set(String name, Object value)
        {
            mAdditionalProperties.put(name, value);
            return this;
        }

        public GeoJsonFeatureCollection build()
        {
            // Both the feature list and the extra-field map are copied here, so the builder can go
            // on being used without affecting this collection.
            return new GeoJsonFeatureCollection(mFeatures, mAdditionalProperties);
        }
    }
}

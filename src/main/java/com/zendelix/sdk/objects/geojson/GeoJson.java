package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON object: a geometry, a feature or a feature collection, told apart by its "type".
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE,
                fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = Point.class, name = "Point"),
    @JsonSubTypes.Type(value = LineString.class, name = "LineString"),
    @JsonSubTypes.Type(value = Polygon.class, name = "Polygon"),
    @JsonSubTypes.Type(value = GeoJsonFeature.class, name = "Feature"),
    @JsonSubTypes.Type(value = GeoJsonFeatureCollection.class, name = "FeatureCollection")
})
public abstract class GeoJson
{
    /** The GeoJSON type name, e.g. "LineString". */
    @JsonProperty("type")
    public abstract String getType();

    /** All positions of this object in order, features and parts one after the other. */
    public abstract List<ApiLocation> joinedCoordinates();

    /**
     * The timestamps (ms) recorded for the positions, read from the "times" property of the
     * features; empty when there are none.
     */
    public List<Long> joinedTimestamps()
    {
        return new ArrayList<>();
    }

    /** The first position, or null when there is none. */
    public ApiLocation getPoint()
    {
        List<ApiLocation> coordinates = joinedCoordinates();
        return coordinates.isEmpty() ? null : coordinates.get(0);
    }

    /** The box around all positions, or null when there are none. */
    public BoundingBox getBbox()
    {
        List<ApiLocation> coordinates = joinedCoordinates();
        return coordinates.isEmpty() ? null : BoundingBox.builder().points(coordinates).build();
    }

    /** True when there is at least one position. */
    public boolean isValid()
    {
        return !joinedCoordinates().isEmpty();
    }

    /** This object as GeoJSON text. */
    public String asJson()
    {
        try
        {
            return ObjectMappers.getSharedMapper().writeValueAsString(this);
        }
        catch (JsonProcessingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

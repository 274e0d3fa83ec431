/*
 * A GeoJSON polygon that keeps one list of ApiLocation values per ring, converted from the JSON
 * arrays when it is read. When writing, each ring is turned back into position arrays. It has no
 * builder, so Jackson's creator is the only way to make one.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON polygon: an outer ring and optional holes, each a closed list of positions.
 */
public class Polygon
    extends GeoJsonGeometry<List<List<ApiLocation>>>
{
    /**
     * Holds the rings in the order they were read. Whether a ring is closed or how many rings
     * there are is not checked.
     */
    private final List<List<ApiLocation>> mRings;

    @JsonCreator
    Polygon(@JsonProperty("coordinates") List<List<List<Double>>> coordinates)
    {
        mRings = new ArrayList<>();
        if (coordinates != null)
        {
            for (List<List<Double>> ring : coordinates)
            {
                // Each ring drops positions with fewer than two numbers, so a ring can end up
                // empty but is still kept.
                mRings.add(locations(ring));
            }
        }
    }

    @Override
    public String getType()
    {
        return "Polygon";
    }

    @Override
    public List<List<ApiLocation>> getCoordinates()
    {
        // Returns the internal mutable list, so a caller that changes it also changes this
        // polygon.
        return mRings;
    }

    @JsonProperty("coordinates")
    List<List<List<Double>>> getJsonCoordinates()
    {
        List<List<List<Double>>> rings = new ArrayList<>();
        for (List<ApiLocation> ring : mRings)
        {
            rings.add(positions(ring));
        }
        return rings;
    }

    @Override
    public List<ApiLocation> joinedCoordinates()
    {
        // Joins all the rings in order. When a ring is closed, its first position appears again at
        // its end, so a square given as five positions gives five entries.
        List<ApiLocation> coordinates = new ArrayList<>();
        for (List<ApiLocation> ring : mRings)
        {
            coordinates.addAll(ring);
        }
        return coordinates;
    }
}

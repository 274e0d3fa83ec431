/*
 * A GeoJSON point holding at most one position. When reading, Jackson passes the raw coordinate
 * array to fromJson(), and location() turns it into an ApiLocation. When writing, that location is
 * turned back into [longitude, latitude, optional altitude]. A point can end up with no position,
 * and then it counts as empty.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON point.
 */
public class Point
    extends GeoJsonGeometry<ApiLocation>
{
    private final ApiLocation mCoordinates;

    private Point(ApiLocation coordinates)
    {
        // This is null when the point was built without coordinates, or when the JSON array was
        // missing or had fewer than two numbers.
        mCoordinates = coordinates;
    }

    @JsonCreator
    static Point fromJson(@JsonProperty("coordinates") List<Double> coordinates)
    {
        // location() returns null for a null array or for one with fewer than two entries, so
        // [8.5] gives an empty point.
        return new Point(location(coordinates));
    }

    @Override
    public String getType()
    {
        return "Point";
    }

    @Override
    public ApiLocation getCoordinates()
    {
        return mCoordinates;
    }

    @JsonProperty("coordinates")
    List<Double> getJsonCoordinates()
    {
        // Returns null for an empty point; otherwise it builds a new list on each call.
        return mCoordinates != null ? position(mCoordinates) : null;
    }

    @Override
    public List<ApiLocation> joinedCoordinates()
    {
        // Returns a new list with zero or one entry, so an empty point makes isEmpty() and
        // isValid() report no positions.
        List<ApiLocation> coordinates = new ArrayList<>(1);
        if (mCoordinates != null)
        {
            coordinates.add(mCoordinates);
        }
        return coordinates;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private ApiLocation mCoordinates;

        public Builder coordinates(ApiLocation coordinates)
        {
            mCoordinates = coordinates;
            return this;
        }

        public Point build()
        {
            return new Point(mCoordinates);
        }
    }
}

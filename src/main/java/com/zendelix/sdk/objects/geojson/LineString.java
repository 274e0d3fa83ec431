/*
 * A GeoJSON line string. Its positions are held as ApiLocation values in a list that cannot be
 * changed. When reading and writing, the JSON arrays of [longitude, latitude, optional altitude]
 * are converted through the locations() and positions() helpers of GeoJsonGeometry. Code builds it
 * through Builder.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A GeoJSON line string.
 */
public class LineString
    extends GeoJsonGeometry<List<ApiLocation>>
{
    private final List<ApiLocation> mCoordinates;

    private LineString(List<ApiLocation> coordinates)
    {
        // A null list becomes an empty one; any other list is copied, so later changes by the
        // caller are not seen.
        mCoordinates = coordinates != null ? Collections.unmodifiableList(new ArrayList<>(coordinates))
            : Collections.<ApiLocation>emptyList();
    }

    @JsonCreator
    static LineString fromJson(@JsonProperty("coordinates") List<List<Double>> coordinates)
    {
        // locations() drops any entry with fewer than two numbers, so [[8.5,47.3],[9.0]] gives a
        // single location.
        return new LineString(locations(coordinates));
    }

    @Override
    public String getType()
    {
        return "LineString";
    }

    @Override
    public List<ApiLocation> getCoordinates()
    {
        return mCoordinates;
    }

    /**
     * The list is rebuilt each time the object is written, and an altitude is written only when it
     * is not NaN.
     */
    @JsonProperty("coordinates")
    List<List<Double>> getJsonCoordinates()
    {
        return positions(mCoordinates);
    }

    @Override
    public List<ApiLocation> joinedCoordinates()
    {
        // Returns the same unmodifiable list as getCoordinates(), so callers cannot change the
        // line.
        return mCoordinates;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private List<ApiLocation> mCoordinates;

        public Builder coordinates(List<ApiLocation> coordinates)
        {
            mCoordinates = coordinates;
            return this;
        }

        public LineString build()
        {
            return new LineString(mCoordinates);
        }
    }
}

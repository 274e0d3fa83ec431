package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON geometry; T is the shape of its coordinates (a position, a list of them...).
 * Positions are written as [longitude, latitude(, altitude)].
 */
public abstract class GeoJsonGeometry<T>
    extends GeoJson
{
    /** The coordinates as the model holds them. */
    public abstract T getCoordinates();

    /** True when the geometry has no position. */
    public boolean isEmpty()
    {
        return joinedCoordinates().isEmpty();
    }

    /** A feature with this geometry and no properties. */
    public GeoJsonFeature asFeature()
    {
        return asFeature(null);
    }

    /** A feature with this geometry and the given properties. */
    public GeoJsonFeature asFeature(ObjectNode properties)
    {
        return GeoJsonFeature.builder().geometry(this).properties(properties).build();
    }

    static ApiLocation location(List<Double> position)
    {
        if (position == null || position.size() < 2)
        {
            return null;
        }
        double altitude = position.size() > 2 && position.get(2) != null ? position.get(2) : Double.NaN;
        return new ApiLocation(position.get(1), position.get(0), altitude);
    }

    static List<Double> position(ApiLocation location)
    {
        List<Double> position = new ArrayList<>(3);
        position.add(location.getLongitude());
        position.add(location.getLatitude());
        if (!Double.isNaN(location.getAltitude()))
        {
            position.add(location.getAltitude());
        }
        return position;
    }

    static List<ApiLocation> locations(List<List<Double>> positions)
    {
        List<ApiLocation> locations = new ArrayList<>();
        if (positions != null)
        {
            for (List<Double> position : positions)
            {
                ApiLocation location = location(position);
                if (location != null)
                {
                    locations.add(location);
                }
            }
        }
        return locations;
    }

    static List<List<Double>> positions(List<ApiLocation> locations)
    {
        List<List<Double>> positions = new ArrayList<>();
        if (locations != null)
        {
            for (ApiLocation location : locations)
            {
                positions.add(position(location));
            }
        }
        return positions;
    }
}

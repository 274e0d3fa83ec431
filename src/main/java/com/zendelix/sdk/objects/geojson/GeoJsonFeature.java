/*
 * A GeoJSON feature that pairs one geometry, which may be null, with an optional node of free-form
 * properties. Jackson builds it through the package-private creator constructor. When writing,
 * only the annotated getters are used, and because of NON_NULL a null id, geometry or properties
 * node is left out. Positions come from the geometry and timestamps from the "times" property.
 * newBuilder() and Builder let callers derive an edited feature, for example by adding a property.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON feature: a geometry with free-form properties (e.g. "times", "from", "to").
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GeoJsonFeature
    extends GeoJson
{
    /**
     * This may be null, and a null id is then left out of the written JSON.
     */
    private final String mId;
    private final GeoJsonGeometry<?> mGeometry;
    /**
     * This is null when the JSON had no "properties" object and none was set through the builder.
     */
    private final ObjectNode mProperties;

    /**
     * Jackson calls this constructor with each key's value, or null when a key is absent.
     */
    @JsonCreator
    GeoJsonFeature(@JsonProperty("id") String id, @JsonProperty("geometry") GeoJsonGeometry<?> geometry,
                   @JsonProperty("properties") ObjectNode properties)
    {
        mId = id;
        mGeometry = geometry;
        mProperties = properties;
    }

    @Override
    public String getType()
    {
        // This constant string is written as "type" and matches the "Feature" subtype name that
        // GeoJson reads.
        return "Feature";
    }

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("geometry")
    public GeoJsonGeometry<?> getGeometry()
    {
        return mGeometry;
    }

    @JsonProperty("properties")
    public ObjectNode getProperties()
    {
        return mProperties;
    }

    @Override
    public List<ApiLocation> joinedCoordinates()
    {
        // A feature with no geometry returns a new empty list, so getPoint() and getBbox() in
        // GeoJson return null and isValid() returns false.
        return mGeometry != null ? mGeometry.joinedCoordinates() : new ArrayList<ApiLocation>();
    }

    @Override
    public List<Long> joinedTimestamps()
    {
        List<Long> timestamps = new ArrayList<>();
        if (mProperties != null)
        {
            // path() returns a missing node instead of null when there is no "times" key, and
            // iterating a missing or scalar node yields nothing. For example,
            // {"times":[1000,2000]} gives [1000, 2000].
            for (JsonNode time : mProperties.path("times"))
            {
                // asLong() turns each entry into a long; the number of times is not checked
                // against the number of positions.
                timestamps.add(time.asLong());
            }
        }
        return timestamps;
    }

    public Builder newBuilder()
    {
        // Passes the same geometry object to the new builder, and sends the properties through
        // properties() just as any caller's properties would be.
        return new Builder().id(mId).geometry(mGeometry).properties(mProperties);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String mId;
        private GeoJsonGeometry<?> mGeometry;
        private ObjectNode mProperties;

        public Builder id(String id)
        {
            mId = id;
            return this;
        }

        public Builder geometry(GeoJsonGeometry<?> geometry)
        {
            mGeometry = geometry;
            return this;
        }

        /**
         * Takes a copy of the properties as plain JSON (values held as objects, e.g. a list of
         * times, become JSON arrays), so later changes don't touch the given node.
         */
        public Builder properties(ObjectNode properties)
        {
            mProperties = properties != null ? ObjectMappers.getSharedMapper().<ObjectNode>valueToTree(properties) : null;
            return this;
        }

        /**
         * Does nothing when the builder has no properties yet.
         */
        public Builder removeProperty(String name)
        {
            if (mProperties != null)
            {
                mProperties.remove(name);
            }
            return this;
        }

        /**
         * Each addProperty overload goes through properties(), so the first call creates an empty
         * node. A name that is already present gets its value replaced.
         */
        public Builder addProperty(String name, double value)
        {
            properties().put(name, value);
            return this;
        }

        public Builder addProperty(String name, long value)
        {
            properties().put(name, value);
            return this;
        }

        public Builder addProperty(String name, String value)
        {
            properties().put(name, value);
            return this;
        }

        public Builder addProperty(String name, JsonNode value)
        {
            properties().set(name, value);
            return this;
        }

        /**
         * Creates the node only when it is first needed, so a feature built without any properties
         * keeps a null node and it is left out of the JSON.
         */
        private ObjectNode properties()
        {
            if (mProperties == null)
            {
                mProperties = JsonNodeFactory.instance.objectNode();
            }
            return mProperties;
        }

        public GeoJsonFeature build()
        {
            // The feature keeps this builder's node itself, so later addProperty or removeProperty
            // calls on the same builder also show up in a feature already built.
            return new GeoJsonFeature(mId, mGeometry, mProperties);
        }
    }
}

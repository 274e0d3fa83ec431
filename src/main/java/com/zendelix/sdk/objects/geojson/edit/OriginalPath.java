/*
 * Holds a snapshot of a path's segment list and meta so that a cropped path can be restored, and
 * is written to and read from JSON through its Builder. The list and meta are stored exactly as
 * given, so from(TourPath) shares that path's own unmodifiable segment list and its meta object
 * rather than copies.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * The segments and meta of a path before it was cropped, kept so the crop can be undone.
 */
@JsonDeserialize(builder = OriginalPath.Builder.class)
public class OriginalPath
{
    private final List<Segment> mSegments;
    private final TourPath.Meta mMeta;

    private OriginalPath(Builder builder)
    {
        // The list reference is kept as it is, so a caller that later changes a mutable list it
        // passed in also changes this snapshot.
        mSegments = builder.mSegments;
        mMeta = builder.mMeta;
    }

    @JsonProperty("segments")
    public List<Segment> getSegments()
    {
        return mSegments;
    }

    @JsonProperty("meta")
    public TourPath.Meta getMeta()
    {
        return mMeta;
    }

    public Builder newBuilder()
    {
        // Starts from the same list and meta references, so a snapshot built from it unchanged
        // holds identical objects.
        return new Builder().segments(mSegments).meta(mMeta);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private List<Segment> mSegments;
        private TourPath.Meta mMeta;

        @JsonProperty("segments")
        public Builder segments(List<Segment> segments)
        {
            mSegments = segments;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(TourPath.Meta meta)
        {
            mMeta = meta;
            return this;
        }

        /** Takes the segments and meta of the path. */
        public Builder from(TourPath path)
        {
            return segments(path.getSegments()).meta(path.getMeta());
        }

        public OriginalPath build()
        {
            return new OriginalPath(this);
        }
    }
}

/*
 * Holds four interaction counters for content: teasers, details, actions and downloads. The
 * Builder keeps them as nullable Longs so that Jackson or a caller can leave any of them unset. On
 * build, each unset or null counter becomes -1, so a missing counter reads -1 while a reported
 * zero stays 0 and no getter returns null.
 */
package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A content reach object.
 */
@JsonDeserialize(builder = Reaches.Builder.class)
public class Reaches
{

    private final long mTeasers;
    private final long mDetails;
    private final long mActions;
    private final long mDownloads;

    private Reaches(Builder builder)
    {
        // For example, JSON containing only "teasers": 5 builds an object with teasers 5 and
        // details, actions and downloads all -1.
        mTeasers = builder.mTeasers != null ? builder.mTeasers : -1L;
        mDetails = builder.mDetails != null ? builder.mDetails : -1L;
        mActions = builder.mActions != null ? builder.mActions : -1L;
        mDownloads = builder.mDownloads != null ? builder.mDownloads : -1L;
    }

    public long getActions()
    {
        return mActions;
    }

    public long getDetails()
    {
        return mDetails;
    }

    public long getDownloads()
    {
        return mDownloads;
    }

    public long getTeasers()
    {
        return mTeasers;
    }

    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private Long mTeasers;
        private Long mDetails;
        private Long mActions;
        private Long mDownloads;

        @SuppressWarnings("unused")
        public Builder()
        { }

        /**
         * The stored longs are boxed on the way back, so a -1 default returns as an explicit -1
         * rather than null, and rebuilding gives -1 again.
         */
        public Builder(Reaches object)
        {
            mTeasers = object.mTeasers;
            mDetails = object.mDetails;
            mActions = object.mActions;
            mDownloads = object.mDownloads;
        }

        @JsonProperty("actions")
        public Builder actions(Long actions)
        {
            // A null here is accepted and becomes -1 on build, the same as never calling the
            // setter; the other three setters behave alike.
            mActions = actions;
            return this;
        }

        public Reaches build()
        {
            return new Reaches(this);
        }

        @JsonProperty("details")
        public Builder details(Long details)
        {
            mDetails = details;
            return this;
        }

        @JsonProperty("downloads")
        public Builder downloads(Long downloads)
        {
            mDownloads = downloads;
            return this;
        }

        @JsonProperty("teasers")
        public Builder teasers(Long teasers)
        {
            mTeasers = teasers;
            return this;
        }
    }
}

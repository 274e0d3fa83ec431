/*
 * Holds a GPX file's name and content for JSON exchange. Jackson reads it through the nested
 * Builder, and the getters carry the same property names for writing. The content is kept as the
 * encoded string; nothing here decodes it.
 */
package com.zendelix.sdk.objects.community.gpx;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A GPX file: its name and its content, base64 encoded.
 */
@JsonDeserialize(builder = GPXData.Builder.class)
public class GPXData
{
    private final String mFilename;
    /**
     * Stays encoded; callers must decode it themselves to get the file bytes.
     */
    private final String mData;

    private GPXData(Builder builder)
    {
        mFilename = builder.mFilename;
        mData = builder.mData;
    }

    @JsonProperty("filename")
    public String getFilename()
    {
        return mFilename;
    }

    @JsonProperty("data")
    public String getData()
    {
        return mData;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mFilename;
        private String mData;

        @JsonProperty("filename")
        public Builder filename(String filename)
        {
            mFilename = filename;
            return this;
        }

        @JsonProperty("data")
        public Builder data(String data)
        {
            mData = data;
            return this;
        }

        public GPXData build()
        {
            return new GPXData(this);
        }
    }
}

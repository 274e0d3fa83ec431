/*
 * Pairs the identity inherited from IdObject with a Reaches object of interaction counts.
 * Construction goes through an IdObject.BaseBuilder subclass, so Jackson can fill the inherited
 * fields and the "reaches" key alike.
 */
package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * Contains reach (interaction) reports for content.
 */
@JsonDeserialize(builder = ContentReachReport.Builder.class)
public class ContentReachReport
    extends IdObject
{

    private final Reaches mReaches;

    private ContentReachReport(Builder builder)
    {
        super(builder);
        mReaches = builder.mReaches;
    }

    public Reaches getReaches()
    {
        return mReaches;
    }

    @Override
    public boolean isValid()
    {
        // Only the presence of Reaches is checked; its counts are not inspected, so a Reaches
        // whose counts are all -1 still passes.
        return super.isValid() && mReaches != null;
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
        extends IdObject.BaseBuilder<Builder, ContentReachReport>
    {
        private Reaches mReaches;

        @SuppressWarnings("unused")
        public Builder()
        { }

        public Builder(ContentReachReport object)
        {
            // Only the Reaches reference is copied, so original and copy share one Reaches
            // instance, whose fields are final.
            super(object);
            mReaches = object.mReaches;
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public ContentReachReport build()
        {
            return new ContentReachReport(this);
        }

        @JsonProperty("reaches")
        public Builder reaches(Reaches reaches)
        {
            mReaches = reaches;
            return this;
        }
    }

}

/*
 * Describes one counted interaction aspect of content: a name, a count, and optionally an object
 * type, an id and an ISO 8601 creation timestamp. The timestamp is stored as an absolute time but
 * exchanged in JSON as secondsAgo. The Builder's secondsAgo setter turns an age into a timestamp
 * using the current clock, and getSecondsAgo turns it back when serialised, so the value written
 * reflects the moment of output. JsonIgnore keeps the raw timestamp out of the written JSON.
 */
package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.concurrent.TimeUnit;

/**
 * A content reach aspect.
 */
@JsonDeserialize(builder = ContentReachAspect.Builder.class)
public class ContentReachAspect
    implements Validatable
{

    private final String mName;
    private final int mCount;
    private final OoiType mType;
    private final String mId;
    private final String mTimestamp;

    public ContentReachAspect(Builder builder)
    {
        mName = builder.mName;
        mCount = builder.mCount;
        mType = builder.mType;
        mId = builder.mId;
        mTimestamp = builder.mTimestamp;
    }

    @JsonProperty("count")
    public int getCount()
    {
        return mCount;
    }

    /**
     * NON_NULL drops the key entirely when no id is set, rather than writing null; type and
     * secondsAgo behave the same.
     */
    @JsonProperty("id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getId()
    {
        return mId;
    }

    @JsonProperty("name")
    public String getName()
    {
        return mName;
    }

    @JsonProperty("secondsAgo")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getSecondsAgo()
    {
        // With no timestamp the method returns null, so NON_NULL leaves secondsAgo out of the
        // JSON.
        if (mTimestamp == null) {
            return null;
        }

        // A timestamp later than now is clamped to an age of 0. Adding 500 ms before truncating
        // turns 1,499 ms into 1 s and 1,500 ms into 2 s.
        long now = System.currentTimeMillis();
        long creationMillis = TimestampUtils.millisFromIso8601Timestamp(mTimestamp);

        // This is how much ago the aspect was created
        long diffMillis = Math.max(0, now - creationMillis);

        // Round to the nearest second
        return (int) TimeUnit.MILLISECONDS.toSeconds(diffMillis + 500);
    }

    @JsonIgnore
    public String getTimestamp()
    {
        return mTimestamp;
    }

    @JsonProperty("type")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public OoiType getType()
    {
        return mType;
    }

    @Override
    public boolean isValid()
    {
        // A missing name or a count of zero or less makes the aspect invalid; type, id and
        // timestamp are optional.
        return mName != null
            && mCount > 0;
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
        private String mName;
        private int mCount;
        private OoiType mType;
        private String mId;
        private String mTimestamp;

        @SuppressWarnings("unused")
        public Builder()
        { }

        public Builder(ContentReachAspect object)
        {
            mName = object.mName;
            mCount = object.mCount;
            mType = object.mType;
            mId = object.mId;
            mTimestamp = object.mTimestamp;
        }

        public ContentReachAspect build()
        {
            return new ContentReachAspect(this);
        }

        @JsonProperty("count")
        public Builder count(int count)
        {
            mCount = count;
            return this;
        }

        @JsonProperty("id")
        public Builder id(String id)
        {
            mId = id;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name)
        {
            mName = name;
            return this;
        }

        /**
         * Takes the name from the internal aspect's raw value; the aspect must not be null because
         * getRawValue is called on it.
         */
        public Builder name(ContentReachReportQueue.InternalAspect aspect)
        {
            return name(aspect.getRawValue());
        }

        @JsonProperty("secondsAgo")
        public Builder secondsAgo(int secondsAgo)
        {
            // The age is subtracted from the clock at the moment of the call, so secondsAgo 30
            // stores now minus 30,000 ms. A later getSecondsAgo therefore reports a larger age as
            // time passes.
            long timespanMillis = TimeUnit.SECONDS.toMillis(secondsAgo);

            mTimestamp = TimestampUtils.iso8601Timestamp(System.currentTimeMillis() - timespanMillis);

            return this;
        }

        @JsonProperty("timestamp")
        public Builder timestamp(String timestamp)
        {
            // Shares its field with secondsAgo, so whichever of the two setters runs last decides
            // the stored time.
            mTimestamp = timestamp;
            return this;
        }

        @JsonProperty("type")
        public Builder type(OoiType type)
        {
            mType = type;
            return this;
        }
    }

}

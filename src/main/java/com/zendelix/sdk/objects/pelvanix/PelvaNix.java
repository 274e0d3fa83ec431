/*
 * Pairs an id with a buddy's latest position message, as Identifiable. Jackson reads it through
 * the Builder named in @JsonDeserialize, and code can make one with builder(). newBuilder() copies
 * both fields into a fresh Builder so one can be changed and a new object built.
 */
package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Identifiable;

/**
 * The latest position message of a buddy, stored under the buddy's id.
 */
@JsonDeserialize(builder = PelvaNix.Builder.class)
public class PelvaNix
    implements Identifiable
{
    private final String mId;
    private final PelvaNixMessage mMessage;

    private PelvaNix(Builder builder)
    {
        mId = builder.mId;
        mMessage = builder.mMessage;
    }

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("message")
    public PelvaNixMessage getMessage()
    {
        return mMessage;
    }

    /**
     * The new builder refers to the same PelvaNixMessage. Replacing the message through message()
     * leaves this object untouched.
     */
    public Builder newBuilder()
    {
        Builder builder = new Builder();
        builder.mId = mId;
        builder.mMessage = mMessage;
        return builder;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Unknown keys are dropped here because Jackson reads this type through the builder.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mId;
        private PelvaNixMessage mMessage;

        @JsonProperty("id")
        public Builder id(String id)
        {
            mId = id;
            return this;
        }

        @JsonProperty("message")
        public Builder message(PelvaNixMessage message)
        {
            mMessage = message;
            return this;
        }

        public PelvaNix build()
        {
            return new PelvaNix(this);
        }
    }
}

/*
 * Carries a single object for the "buddyBeacon" payload kind. It is created through a builder that
 * Jackson also uses when reading, and null fields are left out when writing.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.PelvaNix;

@JsonDeserialize(builder = PelvaNixSnippetData.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PelvaNixSnippetData extends OtherSnippetData {
    private final com.zendelix.sdk.objects.pelvanix.PelvaNix mPelvaNix;

    protected PelvaNixSnippetData(Builder builder) {
        mPelvaNix = builder.mPelvaNix;
    }

    @JsonProperty("pelvaNix")
    public com.zendelix.sdk.objects.pelvanix.PelvaNix getPelvaNix() { return mPelvaNix; }

    /**
     * Fixed constant; it is not taken from the JSON.
     */
    @Override
    public Type getType() { return Type.BUDDY_BEACON; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Lets Jackson skip JSON properties the builder has no setter for, instead of failing the
     * whole read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private com.zendelix.sdk.objects.pelvanix.PelvaNix mPelvaNix;

        public Builder() { }

        /**
         * Copies the field of an existing instance so that newBuilder can start an edited copy
         * from it.
         */
        public Builder(PelvaNixSnippetData object) {
            mPelvaNix = object.mPelvaNix;
        }

        @JsonProperty("pelvaNix")
        public Builder pelvaNix(com.zendelix.sdk.objects.pelvanix.PelvaNix pelvaNix) { mPelvaNix = pelvaNix; return this; }

        public PelvaNixSnippetData build() { return new PelvaNixSnippetData(this); }
    }
}

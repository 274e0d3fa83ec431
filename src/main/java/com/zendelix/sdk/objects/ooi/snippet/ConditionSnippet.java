/*
 * Immutable condition snippet that carries three strings: a day of inspection and a validFrom and
 * validUntil pair. Jackson reads and writes them through the annotated getters and the nested
 * Builder. ConditionBaseBuilder holds the pending values, the protected constructor copies them
 * into final fields, and newBuilder() starts a Builder prefilled from an existing snippet. The
 * strings are stored as given, with no parsing and no check that the two bounds are in order.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson deserializes through the nested Builder, and Id.NONE keeps type ids out of this class's
 * JSON.
 */
@JsonDeserialize(builder = ConditionSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class ConditionSnippet extends OoiSnippetBase {
    private final String mDayOfInspection;
    private final String mValidFrom;
    private final String mValidUntil;

    /**
     * Base fields are filled through super first, then the three strings are copied as they are;
     * null is accepted for any of them.
     */
    protected ConditionSnippet(ConditionBaseBuilder<?, ?> builder) {
        super(builder);
        mDayOfInspection = builder.mDayOfInspection;
        mValidFrom = builder.mValidFrom;
        mValidUntil = builder.mValidUntil;
    }

    @JsonProperty("dayOfInspection")
    public String getDayOfInspection() { return mDayOfInspection; }

    @JsonProperty("validFrom")
    public String getValidFrom() { return mValidFrom; }

    @JsonProperty("validUntil")
    public String getValidUntil() { return mValidUntil; }

    @Override
    public OoiType getType() { return OoiType.CONDITION; }

    /**
     * Routes the action to its ConditionSnippet overload, chosen from the static type of this.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }
    @JsonIgnore
    public boolean isValidToday() { return true; }

    @Override
    public ConditionBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Generic over the concrete builder B and the built type T, so a subtype can add fields and
     * still chain the setters declared here.
     */
    public abstract static class ConditionBaseBuilder<B extends ConditionBaseBuilder<B, T>, T extends ConditionSnippet> extends OoiBaseBuilder<B, T> {
        String mDayOfInspection;
        String mValidFrom;
        String mValidUntil;

        protected ConditionBaseBuilder() { }

        /**
         * Copies the base fields through super and then all three strings, so edits made on the
         * copy never touch the source snippet's final fields.
         */
        protected ConditionBaseBuilder(ConditionSnippet object) {
            super(object);
            mDayOfInspection = object.mDayOfInspection;
            mValidFrom = object.mValidFrom;
            mValidUntil = object.mValidUntil;
        }

        @JsonProperty("dayOfInspection")
        public B dayOfInspection(String dayOfInspection) { mDayOfInspection = dayOfInspection; return self(); }

        /**
         * Each setter returns self() so calls chain, for example
         * builder.validFrom(a).validUntil(b).build().
         */
        @JsonProperty("validFrom")
        public B validFrom(String validFrom) { mValidFrom = validFrom; return self(); }

        @JsonProperty("validUntil")
        public B validUntil(String validUntil) { mValidUntil = validUntil; return self(); }
    }

    public static final class Builder extends ConditionBaseBuilder<Builder, ConditionSnippet> {
        public Builder() { }

        public Builder(ConditionSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public ConditionSnippet build() { return new ConditionSnippet(this); }
    }
}

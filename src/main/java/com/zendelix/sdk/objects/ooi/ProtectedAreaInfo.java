/*
 * Describes a protected area as an IdObject with a title, a text, a numeric area, a list of
 * Restriction entries and a list of Tag rules. Jackson reads it through the nested Builder, whose
 * base class IdObject.BaseBuilder supplies the inherited fields that super(builder) passes up. The
 * two list getters never return null; they substitute an immutable empty list, and NON_EMPTY keeps
 * empty or missing lists out of the output. newBuilder() copies the base fields and all five of
 * this class's own fields into a new Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = ProtectedAreaInfo.Builder.class)
public class ProtectedAreaInfo extends IdObject {
    private final String mTitle;
    private final String mText;
    private final Double mArea;
    private final List<Restriction> mRestrictions;
    private final List<Tag> mRules;

    protected ProtectedAreaInfo(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mText = builder.mText;
        mArea = builder.mArea;
        // List references are stored as given, so the object shares them with the builder and with
        // any caller still holding them.
        mRestrictions = builder.mRestrictions;
        mRules = builder.mRules;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("text")
    public String getText() { return mText; }

    @JsonProperty("area")
    public Double getArea() { return mArea; }

    /**
     * For example, with no restrictions set this returns an empty list and the key is omitted.
     * JSON written and read back therefore still yields an empty list.
     */
    @JsonProperty("restrictions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Restriction> getRestrictions() { return mRestrictions != null ? mRestrictions : Collections.emptyList(); }

    @JsonProperty("rules")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Tag> getRules() { return mRules != null ? mRules : Collections.emptyList(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends IdObject.BaseBuilder<Builder, ProtectedAreaInfo> {
        String mTitle;
        String mText;
        Double mArea;
        List<Restriction> mRestrictions;
        List<Tag> mRules;

        public Builder() { }

        public Builder(ProtectedAreaInfo object) {
            super(object);
            mTitle = object.mTitle;
            mText = object.mText;
            mArea = object.mArea;
            mRestrictions = object.mRestrictions;
            mRules = object.mRules;
        }

        /**
         * Returns this, typed as the concrete Builder named in BaseBuilder's first type argument.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public ProtectedAreaInfo build() { return new ProtectedAreaInfo(this); }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("text")
        public Builder text(String text) { mText = text; return this; }

        @JsonProperty("area")
        public Builder area(Double area) { mArea = area; return this; }

        @JsonProperty("restrictions")
        public Builder restrictions(List<Restriction> restrictions) { mRestrictions = restrictions; return this; }

        @JsonProperty("rules")
        public Builder rules(List<Tag> rules) { mRules = rules; return this; }
    }
}

/*
 * Describes a signpost pole and is immutable once built: a title and number, three type fields
 * held as PlatformDataObject values, and an optional length and diameter. Jackson creates it from
 * JSON through the nested Builder, which skips unknown keys. It writes the pole through the
 * annotated getters, and the class-level NON_NULL rule drops any unset field. All seven fields are
 * reference types, so an unset field is null rather than a zero default. newBuilder() copies each
 * field into a new Builder for producing a modified copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

@JsonDeserialize(builder = Pole.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Pole {
    private final String mTitle;
    private final String mNumber;
    private final PlatformDataObject mPoleType;
    private final PlatformDataObject mFootingType;
    private final PlatformDataObject mMountingType;
    /**
     * Boxed, so an absent length or diameter stays null and is left out of the JSON, while an
     * explicit 0 is still written.
     */
    private final Integer mLength;
    private final Integer mDiameter;

    protected Pole(Builder builder) {
        mTitle = builder.mTitle;
        mNumber = builder.mNumber;
        mPoleType = builder.mPoleType;
        mFootingType = builder.mFootingType;
        mMountingType = builder.mMountingType;
        mLength = builder.mLength;
        mDiameter = builder.mDiameter;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("number")
    public String getNumber() { return mNumber; }

    /**
     * These three getters return the stored PlatformDataObject itself, or null when the JSON
     * lacked the key.
     */
    @JsonProperty("poleType")
    public PlatformDataObject getPoleType() { return mPoleType; }

    @JsonProperty("footingType")
    public PlatformDataObject getFootingType() { return mFootingType; }

    @JsonProperty("mountingType")
    public PlatformDataObject getMountingType() { return mMountingType; }

    /** The length of the pole, as entered in the signpost editor. */
    @JsonProperty("length")
    public Integer getLength() { return mLength; }

    /** The diameter of the pole, as entered in the signpost editor. */
    @JsonProperty("diameter")
    public Integer getDiameter() { return mDiameter; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private String mNumber;
        private PlatformDataObject mPoleType;
        private PlatformDataObject mFootingType;
        private PlatformDataObject mMountingType;
        private Integer mLength;
        private Integer mDiameter;

        public Builder() { }

        /**
         * Copies references only, so the PlatformDataObject values are shared between the source
         * pole and anything built from this builder.
         */
        public Builder(Pole object) {
            mTitle = object.mTitle;
            mNumber = object.mNumber;
            mPoleType = object.mPoleType;
            mFootingType = object.mFootingType;
            mMountingType = object.mMountingType;
            mLength = object.mLength;
            mDiameter = object.mDiameter;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("number")
        public Builder number(String number) { mNumber = number; return this; }

        @JsonProperty("poleType")
        public Builder poleType(PlatformDataObject poleType) { mPoleType = poleType; return this; }

        @JsonProperty("footingType")
        public Builder footingType(PlatformDataObject footingType) { mFootingType = footingType; return this; }

        @JsonProperty("mountingType")
        public Builder mountingType(PlatformDataObject mountingType) { mMountingType = mountingType; return this; }

        /**
         * Passing null clears the value, so the built pole leaves it out of the output.
         */
        @JsonProperty("length")
        public Builder length(Integer length) { mLength = length; return this; }

        @JsonProperty("diameter")
        public Builder diameter(Integer diameter) { mDiameter = diameter; return this; }

        /**
         * No field is checked, so build() on an empty Builder gives a pole whose getters all
         * return null.
         */
        public Pole build() { return new Pole(this); }
    }
}

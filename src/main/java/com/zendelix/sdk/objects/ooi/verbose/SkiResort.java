/*
 * Holds the full form of a ski resort: the SkiResortSnippet fields plus texts, images, slope and
 * family information, a transmission time, top and base altitudes and a RatingInfo. Jackson fills
 * the nested Builder by the @JsonProperty names on its setters, build() passes it to the protected
 * constructor, and newBuilder() turns an existing resort back into a prefilled Builder. The
 * altitudes are primitive doubles, so they cannot be null. An unset altitude holds 0.0, and the
 * NON_DEFAULT rule on its getter keeps that value out of the JSON.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.FamilyInfo;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.SlopesInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = SkiResort.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SkiResort extends SkiResortSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final SlopesInfo mSlopesInfo;
    private final List<FamilyInfo> mFamilyInfo;
    private final String mTransmissionTime;
    /**
     * Primitive doubles default to 0.0, so a builder that never got an altitude yields 0.0 here
     * rather than null.
     */
    private final double mAltitudeTop;
    private final double mAltitudeBase;
    private final RatingInfo mInfogramInfo;

    protected SkiResort(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mSlopesInfo = builder.mSlopesInfo;
        mFamilyInfo = builder.mFamilyInfo;
        mTransmissionTime = builder.mTransmissionTime;
        mAltitudeTop = builder.mAltitudeTop;
        mAltitudeBase = builder.mAltitudeBase;
        mInfogramInfo = builder.mInfogramInfo;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    @JsonProperty("slopesInfo")
    public SlopesInfo getSlopesInfo() { return mSlopesInfo; }

    @JsonProperty("familyInfo")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<FamilyInfo> getFamilyInfo() { return mFamilyInfo != null ? mFamilyInfo : Collections.emptyList(); }

    @JsonProperty("transmissionTime")
    public String getTransmissionTime() { return mTransmissionTime; }

    /**
     * NON_DEFAULT leaves out the value 0.0, so an altitude of exactly 0 is not written and reads
     * back as the same 0.0 default.
     */
    @JsonProperty("altitudeTop")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getAltitudeTop() { return mAltitudeTop; }

    @JsonProperty("altitudeBase")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getAltitudeBase() { return mAltitudeBase; }

    @JsonProperty("infogramInfo")
    public RatingInfo getInfogramInfo() { return mInfogramInfo; }

    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }
    /**
     * Goes through getFamilyInfo, so a null list gives false; the match uses FamilyInfo's equals.
     * For example, with [X, Y] set, X gives true and an unlisted Z gives false.
     */
    public boolean hasFamilyInfo(FamilyInfo info) { return getFamilyInfo().contains(info); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends SkiResortBaseBuilder<Builder, SkiResort> implements OoiDetailedBuilder<Builder, SkiResort> {
        Texts mTexts;
        List<Image> mImages;
        SlopesInfo mSlopesInfo;
        List<FamilyInfo> mFamilyInfo;
        String mTransmissionTime;
        /**
         * Start at 0.0 when no altitude arrives in the JSON or from a setter.
         */
        double mAltitudeTop;
        double mAltitudeBase;
        RatingInfo mInfogramInfo;

        public Builder() { }

        /**
         * Copies references and the two doubles, so lists and nested objects stay shared with the
         * source resort until a setter or image helper replaces them.
         */
        public Builder(SkiResort object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mSlopesInfo = object.mSlopesInfo;
            mFamilyInfo = object.mFamilyInfo;
            mTransmissionTime = object.mTransmissionTime;
            mAltitudeTop = object.mAltitudeTop;
            mAltitudeBase = object.mAltitudeBase;
            mInfogramInfo = object.mInfogramInfo;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public SkiResort build() { return new SkiResort(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("slopesInfo")
        public Builder slopesInfo(SlopesInfo slopesInfo) { mSlopesInfo = slopesInfo; return this; }

        @JsonProperty("familyInfo")
        public Builder familyInfo(List<FamilyInfo> familyInfo) { mFamilyInfo = familyInfo; return this; }

        @JsonProperty("transmissionTime")
        public Builder transmissionTime(String transmissionTime) { mTransmissionTime = transmissionTime; return this; }

        @JsonProperty("altitudeTop")
        public Builder altitudeTop(double altitudeTop) { mAltitudeTop = altitudeTop; return this; }

        @JsonProperty("altitudeBase")
        public Builder altitudeBase(double altitudeBase) { mAltitudeBase = altitudeBase; return this; }

        @JsonProperty("infogramInfo")
        public Builder infogramInfo(RatingInfo infogramInfo) { mInfogramInfo = infogramInfo; return this; }

        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            // A fresh list is built each time; from null, adding A gives [A]. An equal A2 then
            // replaces A only when replaceExisting is true, otherwise the list keeps [A].
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // A null list is left null and the builder returned; otherwise only the first entry
            // equal to the image is removed.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}

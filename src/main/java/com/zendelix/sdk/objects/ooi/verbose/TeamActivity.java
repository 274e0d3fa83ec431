/*
 * Models a detailed team activity: the snippet's data plus texts, images, a related target object,
 * a path, a duration, a numeric difficulty and a contact-sharing flag. Jackson reads it by filling
 * the nested Builder and calling build, and writes it through the annotated getters. newBuilder
 * copies every field into a Builder, and asSnippet goes the other way, building a bare snippet
 * from this object. The Visibility enum maps the raw strings "public" and "private" to constants
 * in both directions for JSON. The image helpers replace the builder's list with an edited copy so
 * earlier activities keep theirs.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.TeamActivityDuration;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Deserialization always goes through Builder and build(); Id.NONE means no type id is expected in
 * the JSON for this class.
 */
@JsonDeserialize(builder = TeamActivity.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class TeamActivity extends TeamActivitySnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    /**
     * The target is held as a RelatedOoi reference, not as a full detailed object.
     */
    private final RelatedOoi mTargetContent;
    private final TourPath mPath;
    private final TeamActivityDuration mDuration;
    /**
     * A boxed Integer, so null stands for no difficulty given, unlike the primitive flag below.
     */
    private final Integer mDifficulty;
    /**
     * A primitive: when the JSON has no shareContactDetails key, the builder's default false is
     * carried over.
     */
    private final boolean mShareContactDetails;

    protected TeamActivity(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mTargetContent = builder.mTargetContent;
        mPath = builder.mPath;
        mDuration = builder.mDuration;
        mDifficulty = builder.mDifficulty;
        mShareContactDetails = builder.mShareContactDetails;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * null reads as an empty list, and NON_EMPTY then leaves the key out of the output.
     */
    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    @JsonProperty("targetContent")
    public RelatedOoi getTargetContent() { return mTargetContent; }

    @JsonProperty("path")
    public TourPath getPath() { return mPath; }

    @JsonProperty("duration")
    public TeamActivityDuration getDuration() { return mDuration; }

    /** The difficulty the organiser picked, as the ordinal of easy, moderate or difficult. */
    @JsonProperty("difficulty")
    public Integer getDifficulty() { return mDifficulty; }

    /** Whether the organiser shares contact details with the participants. */
    @JsonProperty("shareContactDetails")
    public boolean isShareContactDetails() { return mShareContactDetails; }

    /**
     * With this typed as TeamActivity, overload resolution chooses the action's most specific
     * handle method.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }
    /** This activity as a plain snippet (the detailed fields dropped). */
    public TeamActivitySnippet asSnippet() { return new TeamActivitySnippet.Builder(this).build(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Each constant carries the exact string used in JSON; the two methods below convert in each
     * direction.
     */
    public static enum Visibility {
        PUBLIC("public"),
        PRIVATE("private");

        public final String mRawValue;

        Visibility(String rawValue) { mRawValue = rawValue; }

        /**
         * Writes the constant as its raw string rather than its Java name.
         */
        @JsonValue
        public String getRawValue() { return mRawValue; }

        /**
         * Jackson uses this to read a Visibility from its raw string.
         */
        @JsonCreator
        public static Visibility from(String rawValue) {
            // A linear scan over both constants with an exact, case-sensitive match; anything
            // else, including null, returns null rather than throwing. Example: "public" gives
            // PUBLIC, while "Public" gives null.
            for (Visibility value : values()) if (value.mRawValue.equals(rawValue)) return value;
            return null;
        }
    }

    public static final class Builder extends TeamActivityBaseBuilder<Builder, TeamActivity> implements OoiDetailedBuilder<Builder, TeamActivity> {
        Texts mTexts;
        List<Image> mImages;
        RelatedOoi mTargetContent;
        TourPath mPath;
        TeamActivityDuration mDuration;
        Integer mDifficulty;
        /**
         * Defaults to false in a fresh builder, so an activity built without calling the setter
         * does not share contact details.
         */
        boolean mShareContactDetails;

        public Builder() { }

        /**
         * super copies the snippet fields; the images list is shared with the source activity
         * until an image helper copies it.
         */
        public Builder(TeamActivity object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mTargetContent = object.mTargetContent;
            mPath = object.mPath;
            mDuration = object.mDuration;
            mDifficulty = object.mDifficulty;
            mShareContactDetails = object.mShareContactDetails;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public TeamActivity build() { return new TeamActivity(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("targetContent")
        public Builder targetContent(RelatedOoi targetContent) { mTargetContent = targetContent; return this; }

        @JsonProperty("path")
        public Builder path(TourPath path) { mPath = path; return this; }

        @JsonProperty("duration")
        public Builder duration(TeamActivityDuration duration) { mDuration = duration; return this; }

        @JsonProperty("difficulty")
        public Builder difficulty(Integer difficulty) { mDifficulty = difficulty; return this; }

        @JsonProperty("shareContactDetails")
        public Builder isShareContactDetails(boolean shareContactDetails) { mShareContactDetails = shareContactDetails; return this; }

        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            // Working on a copy keeps the source activity's list unchanged. Example: [A, B] with
            // an image equal to B gives [A, B'] if replaceExisting is true and [A, B] if false; a
            // new C gives [A, B, C].
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // With no list set, there is nothing to remove and the field stays null.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            // Only the first element equal to image is removed; if none matches, the copy is
            // unchanged.
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}

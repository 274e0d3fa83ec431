/*
 * Detail record for a hut, the richest of these types: on top of HutSnippet it carries texts,
 * images, opening times, contact, season, several tag lists, hut info entries, a logo, map
 * options, bed counts, a classification label and an address. Jackson fills the nested Builder
 * through its @JsonProperty setters and calls build(); the protected constructor then splits the
 * work, with the superclass reading the inherited fields from the same builder and this class
 * copying its own. newBuilder() seeds a Builder with the current references for producing an
 * edited copy. hasHutInfo() reads through the null-safe getter, so it works on huts built without
 * any hut info.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.BedCountInfo;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.HutInfo;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Id.NONE switches off type ids, so JSON for this class carries no type property and is bound
 * straight to Hut.
 */
@JsonDeserialize(builder = Hut.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Hut extends HutSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final OpenTimes mOpenTimes;
    private final Contact mContact;
    private final Season mSeason;
    private final List<Tag> mProperties;
    private final List<Tag> mSeals;
    private final List<TagGroup> mClassifications;
    private final List<HutInfo> mHutInfo;
    private final ImageSnippet mLogoImage;
    private final List<MapContentOption> mMapContentOptions;
    private final BedCountInfo mBedCountInfo;
    private final String mClassificationLabel;
    private final Address mAddress;

    /**
     * Reachable only through Builder.build(); any field never set on the builder stays null here.
     */
    protected Hut(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mOpenTimes = builder.mOpenTimes;
        mContact = builder.mContact;
        mSeason = builder.mSeason;
        mProperties = builder.mProperties;
        mSeals = builder.mSeals;
        mClassifications = builder.mClassifications;
        mHutInfo = builder.mHutInfo;
        mLogoImage = builder.mLogoImage;
        mMapContentOptions = builder.mMapContentOptions;
        mBedCountInfo = builder.mBedCountInfo;
        mClassificationLabel = builder.mClassificationLabel;
        mAddress = builder.mAddress;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * Every list getter in this class substitutes an empty list for null, and with NON_EMPTY an
     * empty or missing list is omitted from the output.
     */
    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    @JsonProperty("openTimes")
    public OpenTimes getOpenTimes() { return mOpenTimes; }

    @JsonProperty("contact")
    public Contact getContact() { return mContact; }

    @JsonProperty("season")
    public Season getSeason() { return mSeason; }

    @JsonProperty("properties")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Tag> getProperties() { return mProperties != null ? mProperties : Collections.emptyList(); }

    /**
     * Seals and properties share the Tag type but are kept in separate lists under separate JSON
     * keys.
     */
    @JsonProperty("seals")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Tag> getSeals() { return mSeals != null ? mSeals : Collections.emptyList(); }

    /**
     * Classifications are grouped tags, held as TagGroup entries rather than single tags.
     */
    @JsonProperty("classifications")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<TagGroup> getClassifications() { return mClassifications != null ? mClassifications : Collections.emptyList(); }

    @JsonProperty("hutInfo")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<HutInfo> getHutInfo() { return mHutInfo != null ? mHutInfo : Collections.emptyList(); }

    @JsonProperty("logoImage")
    public ImageSnippet getLogoImage() { return mLogoImage; }

    @JsonProperty("mapContentOptions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<MapContentOption> getMapContentOptions() { return mMapContentOptions != null ? mMapContentOptions : Collections.emptyList(); }

    /**
     * Unlike the list getters, single-value getters such as this one return null when the value
     * was never set.
     */
    @JsonProperty("bedCountInfo")
    public BedCountInfo getBedCountInfo() { return mBedCountInfo; }

    @JsonProperty("classificationLabel")
    public String getClassificationLabel() { return mClassificationLabel; }

    @JsonProperty("address")
    public Address getAddress() { return mAddress; }

    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }
    /**
     * Checks by equals in getHutInfo(), so a hut without hutInfo answers false instead of failing;
     * e.g. with hutInfo [X, Y], asking for an entry equal to Y gives true.
     */
    public boolean hasHutInfo(HutInfo info) { return getHutInfo().contains(info); }

    /**
     * The returned builder shares this hut's list instances until one of its setters or list edits
     * replaces them.
     */
    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Builder fields are package-private so the enclosing Hut constructor can read them directly.
     */
    public static final class Builder extends HutBaseBuilder<Builder, Hut> implements OoiDetailedBuilder<Builder, Hut> {
        Texts mTexts;
        List<Image> mImages;
        OpenTimes mOpenTimes;
        Contact mContact;
        Season mSeason;
        List<Tag> mProperties;
        List<Tag> mSeals;
        List<TagGroup> mClassifications;
        List<HutInfo> mHutInfo;
        ImageSnippet mLogoImage;
        List<MapContentOption> mMapContentOptions;
        BedCountInfo mBedCountInfo;
        String mClassificationLabel;
        Address mAddress;

        public Builder() { }

        /**
         * super(object) restores the inherited snippet fields; the lines below restore the
         * fourteen hut-specific ones by reference.
         */
        public Builder(Hut object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mOpenTimes = object.mOpenTimes;
            mContact = object.mContact;
            mSeason = object.mSeason;
            mProperties = object.mProperties;
            mSeals = object.mSeals;
            mClassifications = object.mClassifications;
            mHutInfo = object.mHutInfo;
            mLogoImage = object.mLogoImage;
            mMapContentOptions = object.mMapContentOptions;
            mBedCountInfo = object.mBedCountInfo;
            mClassificationLabel = object.mClassificationLabel;
            mAddress = object.mAddress;
        }

        /**
         * Gives the generic base builder this builder as its concrete type, so chained calls
         * return Builder.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public Hut build() { return new Hut(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("openTimes")
        public Builder openTimes(OpenTimes openTimes) { mOpenTimes = openTimes; return this; }

        @JsonProperty("contact")
        public Builder contact(Contact contact) { mContact = contact; return this; }

        @JsonProperty("season")
        public Builder season(Season season) { mSeason = season; return this; }

        @JsonProperty("properties")
        public Builder properties(List<Tag> properties) { mProperties = properties; return this; }

        @JsonProperty("seals")
        public Builder seals(List<Tag> seals) { mSeals = seals; return this; }

        @JsonProperty("classifications")
        public Builder classifications(List<TagGroup> classifications) { mClassifications = classifications; return this; }

        @JsonProperty("hutInfo")
        public Builder hutInfo(List<HutInfo> hutInfo) { mHutInfo = hutInfo; return this; }

        @JsonProperty("logoImage")
        public Builder logoImage(ImageSnippet logoImage) { mLogoImage = logoImage; return this; }

        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(List<MapContentOption> mapContentOptions) { mMapContentOptions = mapContentOptions; return this; }

        @JsonProperty("bedCountInfo")
        public Builder bedCountInfo(BedCountInfo bedCountInfo) { mBedCountInfo = bedCountInfo; return this; }

        @JsonProperty("classificationLabel")
        public Builder classificationLabel(String classificationLabel) { mClassificationLabel = classificationLabel; return this; }

        @JsonProperty("address")
        public Builder address(Address address) { mAddress = address; return this; }

        /**
         * Copies the list before editing, so neither a built Hut nor a caller's list passed to
         * images() changes.
         */
        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            // Example: [A, B] plus an image equal to A gives [new A, B] when replaceExisting is
            // true and stays [A, B] when false; a new image C yields [A, B, C]. Starting from null
            // yields a one-element list.
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // Nothing to remove from a null list, so it stays null; otherwise the first equal
            // image is dropped from a copy.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}

/*
 * Holds the full form of a point of interest: the PoiSnippet fields plus texts, images, opening
 * times, contact, tags, accessibility report ids, map content options, a logo and an address.
 * Jackson fills the nested Builder by the @JsonProperty names on its setters, build() passes the
 * builder to the protected constructor, and newBuilder() turns an existing Poi back into a
 * prefilled Builder. Each list getter maps null to an empty list. All of them except
 * getAccessibilityReportIds also carry NON_EMPTY, so for that one whether an empty list reaches
 * the JSON depends on the mapper's default inclusion.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Poi.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Poi extends PoiSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final OpenTimes mOpenTimes;
    private final Contact mContact;
    private final List<Tag> mProperties;
    private final List<String> mAccessibilityReportIds;
    private final List<MapContentOption> mMapContentOptions;
    private final ImageSnippet mLogoImage;
    private final Address mAddress;

    /**
     * Copies every builder value into a final field in one pass; a value the builder never
     * received stays null here.
     */
    protected Poi(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mOpenTimes = builder.mOpenTimes;
        mContact = builder.mContact;
        mProperties = builder.mProperties;
        mAccessibilityReportIds = builder.mAccessibilityReportIds;
        mMapContentOptions = builder.mMapContentOptions;
        mLogoImage = builder.mLogoImage;
        mAddress = builder.mAddress;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    @JsonProperty("openTimes")
    public OpenTimes getOpenTimes() { return mOpenTimes; }

    @JsonProperty("contact")
    public Contact getContact() { return mContact; }

    @JsonProperty("properties")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Tag> getProperties() { return mProperties != null ? mProperties : Collections.emptyList(); }

    /** The ids of the accessibility reports written for this POI. */
    @JsonProperty("accessibilityReportIds")
    public List<String> getAccessibilityReportIds() { return mAccessibilityReportIds != null ? mAccessibilityReportIds : Collections.emptyList(); }

    @JsonProperty("mapContentOptions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<MapContentOption> getMapContentOptions() { return mMapContentOptions != null ? mMapContentOptions : Collections.emptyList(); }

    /**
     * An ImageSnippet kept apart from the images list; addImage and removeImage do not touch it.
     */
    @JsonProperty("logoImage")
    public ImageSnippet getLogoImage() { return mLogoImage; }

    @JsonProperty("address")
    public Address getAddress() { return mAddress; }

    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Every field starts null; list getters on the built Poi hide that by returning empty lists,
     * but openTimes, contact, logoImage and address stay null.
     */
    public static final class Builder extends PoiBaseBuilder<Builder, Poi> implements OoiDetailedBuilder<Builder, Poi> {
        Texts mTexts;
        List<Image> mImages;
        OpenTimes mOpenTimes;
        Contact mContact;
        List<Tag> mProperties;
        List<String> mAccessibilityReportIds;
        List<MapContentOption> mMapContentOptions;
        ImageSnippet mLogoImage;
        Address mAddress;

        public Builder() { }

        /**
         * Copies references only, so lists and nested objects are shared with the source Poi until
         * a setter or the image helpers replace them.
         */
        public Builder(Poi object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mOpenTimes = object.mOpenTimes;
            mContact = object.mContact;
            mProperties = object.mProperties;
            mAccessibilityReportIds = object.mAccessibilityReportIds;
            mMapContentOptions = object.mMapContentOptions;
            mLogoImage = object.mLogoImage;
            mAddress = object.mAddress;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public Poi build() { return new Poi(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("openTimes")
        public Builder openTimes(OpenTimes openTimes) { mOpenTimes = openTimes; return this; }

        @JsonProperty("contact")
        public Builder contact(Contact contact) { mContact = contact; return this; }

        @JsonProperty("properties")
        public Builder properties(List<Tag> properties) { mProperties = properties; return this; }

        /**
         * Stores the list as given; a null here reads back as an empty list from the built Poi.
         */
        @JsonProperty("accessibilityReportIds")
        public Builder accessibilityReportIds(List<String> accessibilityReportIds) { mAccessibilityReportIds = accessibilityReportIds; return this; }

        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(List<MapContentOption> mapContentOptions) { mMapContentOptions = mapContentOptions; return this; }

        @JsonProperty("logoImage")
        public Builder logoImage(ImageSnippet logoImage) { mLogoImage = logoImage; return this; }

        @JsonProperty("address")
        public Builder address(Address address) { mAddress = address; return this; }

        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            // Works on a new ArrayList, leaving any list shared with a built Poi untouched. With
            // [A, B] and B2 equal to B, replaceExisting true gives [A, B2], false keeps [A, B]; an
            // unequal C gives [A, B, C].
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // Nothing to remove from a null list, so the builder is returned as it was. Otherwise
            // List.remove drops only the first equal entry: [A, B, A] minus A gives [B, A].
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}

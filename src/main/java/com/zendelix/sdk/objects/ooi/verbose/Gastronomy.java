/*
 * Holds the full detail record for a gastronomy entry, adding texts, images, opening times,
 * contact, address, tags, a logo and map options to the fields inherited from GastronomySnippet.
 * Jackson reads it through the nested Builder: each JSON key goes to the matching @JsonProperty
 * setter, then build() hands the builder to the protected constructor. That constructor passes the
 * builder to the superclass for the inherited fields and copies the rest. newBuilder() goes the
 * other way, seeding a Builder from an existing object so an edited copy can be built while the
 * original keeps its values.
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
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * With Id.NONE no type id is written or expected, so the JSON is read and written as this concrete
 * type only.
 */
@JsonDeserialize(builder = Gastronomy.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Gastronomy extends GastronomySnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final OpenTimes mOpenTimes;
    private final Contact mContact;
    private final List<Tag> mProperties;
    private final Address mAddress;
    private final ImageSnippet mLogoImage;
    private final List<MapContentOption> mMapContentOptions;

    /**
     * Only Builder.build() reaches this constructor; each field takes the reference the builder
     * held, null included.
     */
    protected Gastronomy(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mOpenTimes = builder.mOpenTimes;
        mContact = builder.mContact;
        mProperties = builder.mProperties;
        mAddress = builder.mAddress;
        mLogoImage = builder.mLogoImage;
        mMapContentOptions = builder.mMapContentOptions;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * A null list is reported as an empty list, so callers need no null check; NON_EMPTY leaves
     * both cases out of serialized JSON.
     */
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

    @JsonProperty("address")
    public Address getAddress() { return mAddress; }

    @JsonProperty("logoImage")
    public ImageSnippet getLogoImage() { return mLogoImage; }

    @JsonProperty("mapContentOptions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<MapContentOption> getMapContentOptions() { return mMapContentOptions != null ? mMapContentOptions : Collections.emptyList(); }

    /**
     * Double dispatch: passing this with static type Gastronomy selects the gastronomy overload of
     * handle on the action.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends GastronomyBaseBuilder<Builder, Gastronomy> implements OoiDetailedBuilder<Builder, Gastronomy> {
        Texts mTexts;
        List<Image> mImages;
        OpenTimes mOpenTimes;
        Contact mContact;
        List<Tag> mProperties;
        Address mAddress;
        ImageSnippet mLogoImage;
        List<MapContentOption> mMapContentOptions;

        public Builder() { }

        /**
         * Copies references rather than contents, so the builder starts out sharing this object's
         * list instances.
         */
        public Builder(Gastronomy object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mOpenTimes = object.mOpenTimes;
            mContact = object.mContact;
            mProperties = object.mProperties;
            mAddress = object.mAddress;
            mLogoImage = object.mLogoImage;
            mMapContentOptions = object.mMapContentOptions;
        }

        /**
         * Returns this with its concrete type for the generic base builder, so chained calls keep
         * the Builder type.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public Gastronomy build() { return new Gastronomy(this); }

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

        @JsonProperty("address")
        public Builder address(Address address) { mAddress = address; return this; }

        @JsonProperty("logoImage")
        public Builder logoImage(ImageSnippet logoImage) { mLogoImage = logoImage; return this; }

        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(List<MapContentOption> mapContentOptions) { mMapContentOptions = mapContentOptions; return this; }

        /**
         * Works on a fresh copy of the current list and then swaps it in, so a list shared with a
         * built object is never mutated; matching uses equals through indexOf.
         */
        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            // Example: with [A, B] and an image equal to B, replaceExisting true gives [A, new B]
            // and false leaves [A, B]; an image equal to neither is appended, giving [A, B, C],
            // whatever the flag. A null list becomes a one-element list.
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}

/*
 * Holds the detailed form of a facility: FacilitySnippet's fields plus texts, images, a logo
 * image, map content options, signpost info, a pole, responsible persons, full Document objects, a
 * reachability type, activities and touristic ways. Builder gathers these from code, or from JSON
 * through its @JsonProperty setters, and build() passes it to the protected constructor.
 * newBuilder() seeds a builder from an existing facility. Every list getter returns an empty list
 * for null, and the property is dropped from written JSON when empty. The builder can add or
 * remove both images and documents, and each edit works on a fresh copy of the list.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.Pole;
import com.zendelix.sdk.objects.ooi.SignpostInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * With NONE set, Jackson neither writes nor expects a type id for Facility. Builder is used to
 * read JSON.
 */
@JsonDeserialize(builder = Facility.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Facility extends FacilitySnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    /**
     * This is a single ImageSnippet, separate from the images list, so addImage and removeImage
     * never touch it.
     */
    private final ImageSnippet mLogoImage;
    private final List<MapContentOption> mMapContentOptions;
    private final SignpostInfo mSignpostInfo;
    private final Pole mPole;
    private final List<UserSnippet> mResponsiblePersons;
    /**
     * Documents are held as full Document objects, each with its own texts and images, not as
     * snippets.
     */
    private final List<Document> mDocuments;
    private final String mReachabilityType;
    private final List<Category> mActivities;
    private final List<PlatformDataObject> mTouristicWays;

    /**
     * super(builder) sets the snippet fields. The eleven fields here then take the builder's
     * current references.
     */
    protected Facility(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mLogoImage = builder.mLogoImage;
        mMapContentOptions = builder.mMapContentOptions;
        mSignpostInfo = builder.mSignpostInfo;
        mPole = builder.mPole;
        mResponsiblePersons = builder.mResponsiblePersons;
        mDocuments = builder.mDocuments;
        mReachabilityType = builder.mReachabilityType;
        mActivities = builder.mActivities;
        mTouristicWays = builder.mTouristicWays;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    /**
     * May return null; unlike the list getters, it has no fallback.
     */
    @JsonProperty("logoImage")
    public ImageSnippet getLogoImage() { return mLogoImage; }

    @JsonProperty("mapContentOptions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<MapContentOption> getMapContentOptions() { return mMapContentOptions != null ? mMapContentOptions : Collections.emptyList(); }

    @JsonProperty("signpostInfo")
    public SignpostInfo getSignpostInfo() { return mSignpostInfo; }

    @JsonProperty("pole")
    public Pole getPole() { return mPole; }

    @JsonProperty("responsiblePersons")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<UserSnippet> getResponsiblePersons() { return mResponsiblePersons != null ? mResponsiblePersons : Collections.emptyList(); }

    /**
     * Null becomes an empty list here, so a facility without documents is written with no
     * documents property.
     */
    @JsonProperty("documents")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Document> getDocuments() { return mDocuments != null ? mDocuments : Collections.emptyList(); }

    @JsonProperty("reachabilityType")
    public String getReachabilityType() { return mReachabilityType; }

    @JsonProperty("activities")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Category> getActivities() { return mActivities != null ? mActivities : Collections.emptyList(); }

    @JsonProperty("touristicWays")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<PlatformDataObject> getTouristicWays() { return mTouristicWays != null ? mTouristicWays : Collections.emptyList(); }

    /**
     * Passes this, typed as Facility, to the action's matching handle overload.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends FacilityBaseBuilder<Builder, Facility> implements OoiDetailedBuilder<Builder, Facility> {
        Texts mTexts;
        List<Image> mImages;
        ImageSnippet mLogoImage;
        List<MapContentOption> mMapContentOptions;
        SignpostInfo mSignpostInfo;
        Pole mPole;
        List<UserSnippet> mResponsiblePersons;
        List<Document> mDocuments;
        String mReachabilityType;
        List<Category> mActivities;
        List<PlatformDataObject> mTouristicWays;

        public Builder() { }

        /**
         * super(object) copies the snippet fields. Each list is then shared with the source
         * facility until an add or remove method swaps in a copy.
         */
        public Builder(Facility object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mLogoImage = object.mLogoImage;
            mMapContentOptions = object.mMapContentOptions;
            mSignpostInfo = object.mSignpostInfo;
            mPole = object.mPole;
            mResponsiblePersons = object.mResponsiblePersons;
            mDocuments = object.mDocuments;
            mReachabilityType = object.mReachabilityType;
            mActivities = object.mActivities;
            mTouristicWays = object.mTouristicWays;
        }

        /**
         * Returns this, so setters from FacilityBaseBuilder, typed on Builder, keep the chain on
         * this class.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public Facility build() { return new Facility(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("logoImage")
        public Builder logoImage(ImageSnippet logoImage) { mLogoImage = logoImage; return this; }

        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(List<MapContentOption> mapContentOptions) { mMapContentOptions = mapContentOptions; return this; }

        @JsonProperty("signpostInfo")
        public Builder signpostInfo(SignpostInfo signpostInfo) { mSignpostInfo = signpostInfo; return this; }

        @JsonProperty("pole")
        public Builder pole(Pole pole) { mPole = pole; return this; }

        @JsonProperty("responsiblePersons")
        public Builder responsiblePersons(List<UserSnippet> responsiblePersons) { mResponsiblePersons = responsiblePersons; return this; }

        @JsonProperty("documents")
        public Builder documents(List<Document> documents) { mDocuments = documents; return this; }

        @JsonProperty("reachabilityType")
        public Builder reachabilityType(String reachabilityType) { mReachabilityType = reachabilityType; return this; }

        @JsonProperty("activities")
        public Builder activities(List<Category> activities) { mActivities = activities; return this; }

        @JsonProperty("touristicWays")
        public Builder touristicWays(List<PlatformDataObject> touristicWays) { mTouristicWays = touristicWays; return this; }

        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            // A copy keeps the source facility's list unchanged after newBuilder(). With [A, B],
            // an image equal to B replaces it in place when replaceExisting is true and is ignored
            // when false; a new image is appended.
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // With no images there is nothing to remove, and mImages stays null.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            // Removes only the first equal entry. An absent image leaves the copy as it was.
            images.remove(image);
            mImages = images;
            return this;
        }

        /**
         * Follows the same rules as addImage, matching by Document's equals. With [D1, D2], adding
         * D3 gives [D1, D2, D3], and adding D2b equal to D2 with replaceExisting true gives [D1,
         * D2b].
         */
        public Builder addDocument(Document document, boolean replaceExisting) {
            // Starts from an empty list when none is set, so the first call yields a one-document
            // list.
            List<Document> documents = mDocuments != null ? new ArrayList<>(mDocuments) : new ArrayList<>();
            int index = documents.indexOf(document);
            if (index >= 0 && replaceExisting) documents.set(index, document);
            else if (index < 0) documents.add(document);
            mDocuments = documents;
            return this;
        }

        public Builder removeDocument(Document document) {
            // A facility without documents stays without them, and mDocuments remains null.
            if (mDocuments == null) return this;
            List<Document> documents = new ArrayList<>(mDocuments);
            // Removes the first entry equal to document. Removing the last one leaves an empty
            // list, which getDocuments() and written JSON treat like null.
            documents.remove(document);
            mDocuments = documents;
            return this;
        }
    }
}

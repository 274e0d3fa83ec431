/*
 * Shared state and behaviour for all snippet classes: title, teaser, point, bounding box, primary
 * image, category, meta, labels, community info, primary region and coordinates. Values flow one
 * way at construction: a subclass builder collects them, build() passes it to the subclass
 * constructor, and that constructor calls this one, which calls IdObject's. OoiBaseBuilder holds
 * the same fields and can be loaded from an existing snippet, which is how each newBuilder
 * supports edited copies. getType and newBuilder are abstract, so every concrete class names its
 * own type and builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Fields and builder shared by all snippet classes; {@link OoiSnippet} is the type callers use. */
public abstract class OoiSnippetBase extends IdObject implements OoiSnippet {
    private final String mTitle;
    private final String mTeaserText;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;
    private final ImageSnippet mPrimaryImage;
    private final Category mCategory;
    private final Meta mMeta;
    private final List<Label> mLabels;
    private final CommunityInfo mCommunityInfo;
    private final RelatedRegion mPrimaryRegion;
    private final List<CoordinatesItem> mCoordinates;

    /**
     * The id part goes to IdObject first, then each shared field is taken from the builder as it
     * stands, with no validation or defaulting.
     */
    protected OoiSnippetBase(OoiBaseBuilder<?, ?> builder) {
        super(builder);
        mTitle = builder.mTitle;
        mTeaserText = builder.mTeaserText;
        mPoint = builder.mPoint;
        mBbox = builder.mBbox;
        mPrimaryImage = builder.mPrimaryImage;
        mCategory = builder.mCategory;
        mMeta = builder.mMeta;
        mLabels = builder.mLabels;
        mCommunityInfo = builder.mCommunityInfo;
        mPrimaryRegion = builder.mPrimaryRegion;
        mCoordinates = builder.mCoordinates;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("teaserText")
    public String getTeaserText() { return mTeaserText; }

    @JsonProperty("point")
    public ApiLocation getPoint() { return mPoint; }

    @JsonProperty("bbox")
    public BoundingBox getBbox() { return mBbox; }

    @JsonProperty("primaryImage")
    public ImageSnippet getPrimaryImage() { return mPrimaryImage; }

    @JsonProperty("category")
    public Category getCategory() { return mCategory; }

    @JsonProperty("meta")
    public Meta getMeta() { return mMeta; }

    /**
     * A null list reads as empty, so hasLabel and callers avoid null checks, and NON_EMPTY leaves
     * the key out of the JSON.
     */
    @JsonProperty("labels")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Label> getLabels() { return mLabels != null ? mLabels : Collections.emptyList(); }

    @JsonProperty("communityInfo")
    public CommunityInfo getCommunityInfo() { return mCommunityInfo; }

    @JsonProperty("primaryRegion")
    public RelatedRegion getPrimaryRegion() { return mPrimaryRegion; }

    /** The OOI's position written in several coordinate systems, as the API sends them; null when not sent. */
    @JsonProperty("coordinates")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<CoordinatesItem> getCoordinates() { return mCoordinates; }

    /**
     * Each subclass returns a constant. This annotation makes that constant the serialized "type"
     * property, which OoiSnippet reads back to choose the class.
     */
    @Override
    @JsonProperty("type")
    public abstract OoiType getType();

    /**
     * Goes through getLabels, so an unset list gives false, not a NullPointerException.
     */
    @Override
    public boolean hasLabel(Label label) { return getLabels().contains(label); }

    /**
     * Here `this` has static type OoiSnippetBase, so overload resolution picks handle(OoiSnippet).
     * Subclasses override apply to reach their own overload.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public abstract OoiBaseBuilder<?, ?> newBuilder();

    /**
     * B is the concrete builder type returned by every setter through self(), and T is the snippet
     * type produced. Subclass builders extend this class and add their own fields on top.
     */
    public abstract static class OoiBaseBuilder<B extends OoiBaseBuilder<B, T>, T extends OoiSnippetBase> extends IdObject.BaseBuilder<B, T> {
        String mTitle;
        String mTeaserText;
        ApiLocation mPoint;
        BoundingBox mBbox;
        ImageSnippet mPrimaryImage;
        Category mCategory;
        Meta mMeta;
        List<Label> mLabels;
        CommunityInfo mCommunityInfo;
        RelatedRegion mPrimaryRegion;
        List<CoordinatesItem> mCoordinates;

        protected OoiBaseBuilder() { }

        /**
         * Copies references field by field, so lists and nested objects are shared with the source
         * snippet until a setter replaces them.
         */
        protected OoiBaseBuilder(OoiSnippetBase object) {
            super(object);
            mTitle = object.mTitle;
            mTeaserText = object.mTeaserText;
            mPoint = object.mPoint;
            mBbox = object.mBbox;
            mPrimaryImage = object.mPrimaryImage;
            mCategory = object.mCategory;
            mMeta = object.mMeta;
            mLabels = object.mLabels;
            mCommunityInfo = object.mCommunityInfo;
            mPrimaryRegion = object.mPrimaryRegion;
            mCoordinates = object.mCoordinates;
        }

        @JsonProperty("title")
        public B title(String title) { mTitle = title; return self(); }

        @JsonProperty("teaserText")
        public B teaserText(String teaserText) { mTeaserText = teaserText; return self(); }

        @JsonProperty("point")
        public B point(ApiLocation point) { mPoint = point; return self(); }

        @JsonProperty("bbox")
        public B bbox(BoundingBox bbox) { mBbox = bbox; return self(); }

        @JsonProperty("primaryImage")
        public B primaryImage(ImageSnippet primaryImage) { mPrimaryImage = primaryImage; return self(); }

        @JsonProperty("category")
        public B category(Category category) { mCategory = category; return self(); }

        @JsonProperty("meta")
        public B meta(Meta meta) { mMeta = meta; return self(); }

        /**
         * Passing null is allowed and makes the built snippet report an empty label list.
         */
        @JsonProperty("labels")
        public B labels(List<Label> labels) { mLabels = labels; return self(); }

        @JsonProperty("communityInfo")
        public B communityInfo(CommunityInfo communityInfo) { mCommunityInfo = communityInfo; return self(); }

        @JsonProperty("primaryRegion")
        public B primaryRegion(RelatedRegion primaryRegion) { mPrimaryRegion = primaryRegion; return self(); }

        @JsonProperty("coordinates")
        public B coordinates(List<CoordinatesItem> coordinates) { mCoordinates = coordinates; return self(); }
        /** The type follows from the class; a "type" read from JSON is not stored. */
        @JsonProperty("type")
        public B type(OoiType type) { return self(); }

        /**
         * Copies into a fresh list on each call, so the list held by the snippet this builder was
         * loaded from is never modified. A label already present, by equals, is not added again.
         * Example: starting from [A], addLabel(A) keeps [A] and addLabel(B) gives a new list [A,
         * B].
         */
        public B addLabel(Label label) {
            List<Label> labels = mLabels != null ? new ArrayList<>(mLabels) : new ArrayList<>();
            if (!labels.contains(label)) labels.add(label);
            mLabels = labels;
            return self();
        }
    }
}

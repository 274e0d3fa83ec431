package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import java.util.Collections;
import java.util.List;

/** Short form of a content object ("OOI") as lists show it. The JSON "type" picks the subclass. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = TourSnippet.class, name = "tour"),
    @JsonSubTypes.Type(value = TrackSnippet.class, name = "track"),
    @JsonSubTypes.Type(value = PoiSnippet.class, name = "poi"),
    @JsonSubTypes.Type(value = HutSnippet.class, name = "hut"),
    @JsonSubTypes.Type(value = LodgingSnippet.class, name = "lodging"),
    @JsonSubTypes.Type(value = GastronomySnippet.class, name = "gastro"),
    @JsonSubTypes.Type(value = WebcamSnippet.class, name = "webcam"),
    @JsonSubTypes.Type(value = ConditionSnippet.class, name = "condition"),
    @JsonSubTypes.Type(value = EventSnippet.class, name = "event"),
    @JsonSubTypes.Type(value = OfferSnippet.class, name = "offer"),
    @JsonSubTypes.Type(value = StorySnippet.class, name = "story"),
    @JsonSubTypes.Type(value = SkiResortSnippet.class, name = "skiresort"),
    @JsonSubTypes.Type(value = LiteratureSnippet.class, name = "literature"),
    @JsonSubTypes.Type(value = FacilitySnippet.class, name = "facility"),
    @JsonSubTypes.Type(value = TaskSnippet.class, name = "task"),
    @JsonSubTypes.Type(value = ChallengeSnippet.class, name = "challenge"),
    @JsonSubTypes.Type(value = SocialGroupSnippet.class, name = "socialgroup"),
    @JsonSubTypes.Type(value = TeamActivitySnippet.class, name = "teamactivity"),
    @JsonSubTypes.Type(value = BasketSnippet.class, name = "basket"),
    @JsonSubTypes.Type(value = CommentSnippet.class, name = "comment"),
    @JsonSubTypes.Type(value = ImageSnippet.class, name = "image"),
    @JsonSubTypes.Type(value = UserSnippet.class, name = "user"),
    @JsonSubTypes.Type(value = OrganizationSnippet.class, name = "organization"),
    @JsonSubTypes.Type(value = RegionSnippet.class, name = "region"),
    @JsonSubTypes.Type(value = GuideSnippet.class, name = "guide"),
    @JsonSubTypes.Type(value = KnowledgePageSnippet.class, name = "knowledgepage"),
    @JsonSubTypes.Type(value = LandingPageSnippet.class, name = "landingpage"),
    @JsonSubTypes.Type(value = CustomPageSnippet.class, name = "custompage"),
    @JsonSubTypes.Type(value = AvalancheReportSnippet.class, name = "avalanchereport"),
    @JsonSubTypes.Type(value = AccessibilityReportSnippet.class, name = "accessibilityreport"),
    @JsonSubTypes.Type(value = DocumentSnippet.class, name = "document"),
    @JsonSubTypes.Type(value = CrossCountrySkiRunSnippet.class, name = "crosscountryskirun"),
    @JsonSubTypes.Type(value = SkiRunSnippet.class, name = "skirun"),
    @JsonSubTypes.Type(value = WinterHikingTrackSnippet.class, name = "winterhikingtrack"),
    @JsonSubTypes.Type(value = SnowShoeingTrackSnippet.class, name = "snowshoeingtrack"),
    @JsonSubTypes.Type(value = SledgingTrackSnippet.class, name = "sledgingtrack"),
    @JsonSubTypes.Type(value = MountainLiftSnippet.class, name = "mountainlift"),
    @JsonSubTypes.Type(value = OtherSnippet.class, name = "other")
})
public abstract class OoiSnippet extends IdObject {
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

    protected OoiSnippet(OoiBaseBuilder<?, ?> builder) {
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

    @JsonProperty("labels")
    public List<Label> getLabels() { return mLabels != null ? mLabels : Collections.emptyList(); }

    @JsonProperty("communityInfo")
    public CommunityInfo getCommunityInfo() { return mCommunityInfo; }

    @JsonProperty("primaryRegion")
    public RelatedRegion getPrimaryRegion() { return mPrimaryRegion; }

    @JsonProperty("type")
    public abstract OoiType getType();

    public boolean hasLabel(Label label) { return getLabels().contains(label); }

    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public abstract OoiBaseBuilder<?, ?> newBuilder();

    public abstract static class OoiBaseBuilder<B extends OoiBaseBuilder<B, T>, T extends OoiSnippet> extends IdObject.BaseBuilder<B, T> {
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

        protected OoiBaseBuilder() { }

        protected OoiBaseBuilder(OoiSnippet object) {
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

        @JsonProperty("labels")
        public B labels(List<Label> labels) { mLabels = labels; return self(); }

        @JsonProperty("communityInfo")
        public B communityInfo(CommunityInfo communityInfo) { mCommunityInfo = communityInfo; return self(); }

        @JsonProperty("primaryRegion")
        public B primaryRegion(RelatedRegion primaryRegion) { mPrimaryRegion = primaryRegion; return self(); }
        /** The type follows from the class; a "type" read from JSON is not stored. */
        @JsonProperty("type")
        public B type(OoiType type) { return self(); }
    }
}

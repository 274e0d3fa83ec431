/*
 * Common read-only view of every content snippet, and the type used for reading them from JSON.
 * Jackson reads the "type" property and looks its value up in the subtype list. It then hands the
 * whole object, "type" included, to that class's builder, which ignores it. Each listed class
 * reports the matching OoiType through getType, and apply lets callers branch on the concrete
 * class through OoiSnippetAction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

import java.util.List;

/**
 * Short form of a content object ("OOI") as lists show it; the detailed forms are snippets too.
 * The JSON "type" picks the class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    // Each name must equal the raw value of the OoiType that the class returns, because writing
    // uses getType() as "type" and reading maps it back through this list. A name missing here
    // cannot be read back. On a mapper without a default implementation, such as the one
    // OoiSnippetMixin adds, an unlisted name fails the read.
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
public interface OoiSnippet extends Identifiable, Validatable {
    // Written as the "type" JSON property by OoiSnippetBase, and it is what selects the subclass
    // on read.
    OoiType getType();

    String getTitle();

    String getTeaserText();

    ApiLocation getPoint();

    BoundingBox getBbox();

    ImageSnippet getPrimaryImage();

    Category getCategory();

    Meta getMeta();

    // OoiSnippetBase returns an empty list, never null, when no labels were set.
    List<Label> getLabels();

    CommunityInfo getCommunityInfo();

    RelatedRegion getPrimaryRegion();

    // In OoiSnippetBase this is a contains check, so it relies on Label's equals.
    boolean hasLabel(Label label);

    /** A JSON property that no typed getter covers (for example "localId"), or null. */
    Object get(String key);

    // Each implementation calls the handle overload for its own class, which gives a type-specific
    // callback without instanceof checks.
    void apply(OoiSnippetAction action);
}

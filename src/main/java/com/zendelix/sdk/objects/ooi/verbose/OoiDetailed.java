/*
 * Declares the shared face of every detailed content object and the Jackson rules for reading one
 * when only the interface is known. The type id is taken from the object's own "type" property;
 * EXISTING_PROPERTY means no extra type field is written on output, and visible=true passes the
 * "type" value on to the chosen class's builder as well. Each concrete class turns the lookup off
 * again for itself, so it is done once. apply and OoiDetailedAction together give a visitor for
 * branching on the type without instanceof.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

/**
 * Full form of a content object. Each detailed class extends its snippet class; the JSON "type"
 * picks the class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        // Each of the 37 names maps one "type" value to one class, and the names do not always
        // match the class ("gastro" reads as Gastronomy). A new detailed type needs an entry here,
        // a matching handle overload in OoiDetailedAction and an apply that passes this.
        @JsonSubTypes.Type(value = Tour.class, name = "tour"),
        @JsonSubTypes.Type(value = Track.class, name = "track"),
        @JsonSubTypes.Type(value = Poi.class, name = "poi"),
        @JsonSubTypes.Type(value = Hut.class, name = "hut"),
        @JsonSubTypes.Type(value = Lodging.class, name = "lodging"),
        @JsonSubTypes.Type(value = Gastronomy.class, name = "gastro"),
        @JsonSubTypes.Type(value = Webcam.class, name = "webcam"),
        @JsonSubTypes.Type(value = Condition.class, name = "condition"),
        @JsonSubTypes.Type(value = Event.class, name = "event"),
        @JsonSubTypes.Type(value = Offer.class, name = "offer"),
        @JsonSubTypes.Type(value = Story.class, name = "story"),
        @JsonSubTypes.Type(value = SkiResort.class, name = "skiresort"),
        @JsonSubTypes.Type(value = Literature.class, name = "literature"),
        @JsonSubTypes.Type(value = Facility.class, name = "facility"),
        @JsonSubTypes.Type(value = Task.class, name = "task"),
        @JsonSubTypes.Type(value = Challenge.class, name = "challenge"),
        @JsonSubTypes.Type(value = SocialGroup.class, name = "socialgroup"),
        @JsonSubTypes.Type(value = TeamActivity.class, name = "teamactivity"),
        @JsonSubTypes.Type(value = Basket.class, name = "basket"),
        @JsonSubTypes.Type(value = Comment.class, name = "comment"),
        @JsonSubTypes.Type(value = Image.class, name = "image"),
        @JsonSubTypes.Type(value = User.class, name = "user"),
        @JsonSubTypes.Type(value = Organization.class, name = "organization"),
        @JsonSubTypes.Type(value = Region.class, name = "region"),
        @JsonSubTypes.Type(value = Guide.class, name = "guide"),
        @JsonSubTypes.Type(value = KnowledgePage.class, name = "knowledgepage"),
        @JsonSubTypes.Type(value = LandingPage.class, name = "landingpage"),
        @JsonSubTypes.Type(value = CustomPage.class, name = "custompage"),
        @JsonSubTypes.Type(value = AvalancheReport.class, name = "avalanchereport"),
        @JsonSubTypes.Type(value = AccessibilityReport.class, name = "accessibilityreport"),
        @JsonSubTypes.Type(value = Document.class, name = "document"),
        @JsonSubTypes.Type(value = CrossCountrySkiRun.class, name = "crosscountryskirun"),
        @JsonSubTypes.Type(value = SkiRun.class, name = "skirun"),
        @JsonSubTypes.Type(value = WinterHikingTrack.class, name = "winterhikingtrack"),
        @JsonSubTypes.Type(value = SnowShoeingTrack.class, name = "snowshoeingtrack"),
        @JsonSubTypes.Type(value = SledgingTrack.class, name = "sledgingtrack"),
        @JsonSubTypes.Type(value = MountainLift.class, name = "mountainlift")
})
public interface OoiDetailed extends OoiSnippet {
    Texts getTexts();

    // MountainLift, Offer, Organization, Poi, Region and SkiResort return an empty list here
    // rather than null.
    List<Image> getImages();

    /** The position in several coordinate systems (see CoordinatesItem.Type); null when the API sent none. */
    List<CoordinatesItem> getCoordinates();

    // Each implementation calls action.handle(this); the compiler picks the overload from the
    // static type of this, so the action receives the concrete class.
    void apply(OoiDetailedAction action);

    // The wildcards let each class narrow the return type to its own Builder, which starts out
    // holding that object's values.
    OoiDetailedBuilder<?, ?> newBuilder();
}

/*
 * Overloads are chosen at compile time inside each snippet's apply. Adding a snippet class
 * therefore needs a new method here and an apply override in that class, otherwise it lands in
 * handle(OoiSnippet). No overload has a default, so every implementation must define all of them.
 */
package com.zendelix.sdk.objects.ooi.snippet;

/**
 * Visitor over the snippet types; {@link OoiSnippet#apply} calls the matching handle. Types without
 * their own overload (OtherSnippet) reach handle(OoiSnippet).
 */
public interface OoiSnippetAction {
    /**
     * May receive a snippet of any class whose apply is not overridden, so implementations cannot
     * assume a particular subclass here.
     */
    void handle(OoiSnippet snippet);

    void handle(TourSnippet snippet);

    void handle(TrackSnippet snippet);

    void handle(PoiSnippet snippet);

    void handle(HutSnippet snippet);

    void handle(LodgingSnippet snippet);

    void handle(GastronomySnippet snippet);

    void handle(WebcamSnippet snippet);

    void handle(ConditionSnippet snippet);

    void handle(EventSnippet snippet);

    void handle(OfferSnippet snippet);

    void handle(StorySnippet snippet);

    void handle(SkiResortSnippet snippet);

    void handle(LiteratureSnippet snippet);

    void handle(FacilitySnippet snippet);

    void handle(TaskSnippet snippet);

    void handle(ChallengeSnippet snippet);

    void handle(SocialGroupSnippet snippet);

    void handle(TeamActivitySnippet snippet);

    void handle(BasketSnippet snippet);

    void handle(CommentSnippet snippet);

    void handle(ImageSnippet snippet);

    void handle(UserSnippet snippet);

    void handle(OrganizationSnippet snippet);

    void handle(RegionSnippet snippet);

    void handle(GuideSnippet snippet);

    void handle(KnowledgePageSnippet snippet);

    void handle(LandingPageSnippet snippet);

    void handle(CustomPageSnippet snippet);

    void handle(AvalancheReportSnippet snippet);

    void handle(AccessibilityReportSnippet snippet);

    void handle(DocumentSnippet snippet);

    void handle(CrossCountrySkiRunSnippet snippet);

    void handle(SkiRunSnippet snippet);

    void handle(WinterHikingTrackSnippet snippet);

    void handle(SnowShoeingTrackSnippet snippet);

    void handle(SledgingTrackSnippet snippet);

    /**
     * Reached from MountainLiftSnippet.apply, whose override fixes the argument type at compile
     * time.
     */
    void handle(MountainLiftSnippet snippet);
}

/*
 * Lists one handle overload per detailed class, 37 in all, so that OoiDetailed.apply can reach
 * code written for the concrete type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

/** Visitor over the detailed types; {@link OoiDetailed#apply} calls the matching handle. */
public interface OoiDetailedAction {
    /**
     * An implementation has to provide every overload; one that only cares about some types still
     * needs bodies, possibly empty, for the rest.
     */
    void handle(Tour tour);

    void handle(Track track);

    void handle(Poi poi);

    void handle(Hut hut);

    void handle(Lodging lodging);

    void handle(Gastronomy gastronomy);

    void handle(Webcam webcam);

    void handle(Condition condition);

    void handle(Event event);

    void handle(Offer offer);

    void handle(Story story);

    void handle(SkiResort skiResort);

    void handle(Literature literature);

    void handle(Facility facility);

    void handle(Task task);

    void handle(Challenge challenge);

    void handle(SocialGroup socialGroup);

    void handle(TeamActivity teamActivity);

    void handle(Basket basket);

    void handle(Comment comment);

    void handle(Image image);

    void handle(User user);

    void handle(Organization organization);

    void handle(Region region);

    void handle(Guide guide);

    void handle(KnowledgePage knowledgePage);

    void handle(LandingPage landingPage);

    void handle(CustomPage customPage);

    void handle(AvalancheReport avalancheReport);

    void handle(AccessibilityReport accessibilityReport);

    void handle(Document document);

    void handle(CrossCountrySkiRun crossCountrySkiRun);

    void handle(SkiRun skiRun);

    void handle(WinterHikingTrack winterHikingTrack);

    void handle(SnowShoeingTrack snowShoeingTrack);

    void handle(SledgingTrack sledgingTrack);

    void handle(MountainLift mountainLift);
}

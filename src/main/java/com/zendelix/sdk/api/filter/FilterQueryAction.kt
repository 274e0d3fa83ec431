/*
 * Visitor for filter queries, with one handle overload for each concrete query class, seventeen in
 * all. FilterQuery.apply passes a query to an implementation. Because the overload is chosen by
 * static type, adding a query class means adding a handle overload here and in every
 * implementation.
 */
package com.zendelix.sdk.api.filter

public interface FilterQueryAction {
    public fun handle(challengeFilterQuery: ChallengeFilterQuery)

    public fun handle(conditionFilterQuery: ConditionFilterQuery)

    public fun handle(eventFilterQuery: EventFilterQuery)

    public fun handle(facilityFilterQuery: FacilityFilterQuery)

    public fun handle(gastronomyFilterQuery: GastronomyFilterQuery)

    public fun handle(hutFilterQuery: HutFilterQuery)

    public fun handle(literatureFilterQuery: LiteratureFilterQuery)

    public fun handle(lodgingFilterQuery: LodgingFilterQuery)

    public fun handle(offerFilterQuery: OfferFilterQuery)

    public fun handle(poiFilterQuery: PoiFilterQuery)

    public fun handle(skiResortFilterQuery: SkiResortFilterQuery)

    public fun handle(socialGroupFilterQuery: SocialGroupFilterQuery)

    public fun handle(storyFilter: StoryFilterQuery)

    public fun handle(taskFilterQuery: TaskFilterQuery)

    public fun handle(teamActivityFilterQuery: TeamActivityFilterQuery)

    public fun handle(tourFilterQuery: TourFilterQuery)

    public fun handle(webcamFilterQuery: WebcamFilterQuery)
}

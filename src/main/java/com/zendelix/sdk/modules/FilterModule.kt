/*
 * Declares the filter searches for content objects. Filter settings are loaded for a FilterType
 * with an optional category id and quantity format. Searches come in three levels per type: an id
 * list as one BaseRequest of SearchIdListAnswer, then pageable snippets and pageable detailed
 * objects, each level taking the filter query class of its own type. The Ooi methods take the
 * general FilterQuery and yield elements typed only as OoiSnippet or OoiDetailed.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterQuery.QuantityFormat
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.filter.ChallengeFilterQuery
import com.zendelix.sdk.api.filter.EventFilterQuery
import com.zendelix.sdk.api.filter.FacilityFilterQuery
import com.zendelix.sdk.api.filter.GastronomyFilterQuery
import com.zendelix.sdk.api.filter.HutFilterQuery
import com.zendelix.sdk.api.filter.LiteratureFilterQuery
import com.zendelix.sdk.api.filter.LodgingFilterQuery
import com.zendelix.sdk.api.filter.OfferFilterQuery
import com.zendelix.sdk.api.filter.PoiFilterQuery
import com.zendelix.sdk.api.filter.SkiResortFilterQuery
import com.zendelix.sdk.api.filter.SocialGroupFilterQuery
import com.zendelix.sdk.api.filter.StoryFilterQuery
import com.zendelix.sdk.api.filter.TaskFilterQuery
import com.zendelix.sdk.api.filter.TeamActivityFilterQuery
import com.zendelix.sdk.api.filter.TourFilterQuery
import com.zendelix.sdk.api.filter.WebcamFilterQuery

/**
 * Each find method comes in exactly two overloads, without and with nullable caching options; the
 * interface fixes no default for the shorter one, which is left to the implementation.
 */
public interface FilterModule : BaseModule {
    /**
     * The settings loader has eight overloads: this bare form plus every combination of category
     * id, quantity format and caching options, always in that parameter order.
     */
    public fun loadFilterSettings(type: FilterType): BaseRequest<List<FilterSetting>>
    /**
     * QuantityFormat is nested in FilterQuery and imported directly, so the signatures can name it
     * without its outer class.
     */
    public fun loadFilterSettings(type: FilterType, quantityFormat: QuantityFormat?): BaseRequest<List<FilterSetting>>
    /**
     * A bare null as second argument fits this, the QuantityFormat and the CachingOptions
     * overloads alike, so Kotlin and Java callers must give it a type, for example with a typed
     * variable or a cast.
     */
    public fun loadFilterSettings(type: FilterType, categoryId: String?): BaseRequest<List<FilterSetting>>
    /**
     * Both the category id and the quantity format are nullable here; the interface does not say
     * what a null one selects.
     */
    public fun loadFilterSettings(type: FilterType, categoryId: String?, quantityFormat: QuantityFormat?): BaseRequest<List<FilterSetting>>
    /**
     * Caching options without a category or format; a typed null still reaches this overload.
     */
    public fun loadFilterSettings(type: FilterType, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>>
    /**
     * A null category id here clashes with the next overload, whose nullable second parameter is a
     * QuantityFormat, so a call of the form (type, null, options) needs a typed null.
     */
    public fun loadFilterSettings(type: FilterType, categoryId: String?, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>>
    public fun loadFilterSettings(type: FilterType, quantityFormat: QuantityFormat?, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>>
    /**
     * The full form; the seven shorter overloads each drop one or more of its three optional
     * parameters while keeping their order.
     */
    public fun loadFilterSettings(type: FilterType, categoryId: String?, quantityFormat: QuantityFormat?, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>>
    /**
     * Id searches return a single BaseRequest of SearchIdListAnswer, not a pageable request, and
     * each accepts only its own query class, so a challenge filter cannot be passed to the event
     * search.
     */
    public fun findChallengeIds(filter: ChallengeFilterQuery): BaseRequest<SearchIdListAnswer>
    /**
     * With only one two-argument overload per name, findChallengeIds(filter, null) is not
     * ambiguous, unlike the settings loader above.
     */
    public fun findChallengeIds(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    /**
     * Event ids take EventFilterQuery; the typed query classes all come from the api.filter
     * package, as FilterQuery and FilterType do.
     */
    public fun findEventIds(filter: EventFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findEventIds(filter: EventFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findFacilityIds(filter: FacilityFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findFacilityIds(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findGastronomyIds(filter: GastronomyFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findGastronomyIds(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findHutIds(filter: HutFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findHutIds(filter: HutFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findLiteratureIds(filter: LiteratureFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findLiteratureIds(filter: LiteratureFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    /**
     * Lodging ids use LodgingFilterQuery, separate from the hut search above, so each kind is
     * queried on its own.
     */
    public fun findLodgingIds(filter: LodgingFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findLodgingIds(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findOfferIds(filter: OfferFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findOfferIds(filter: OfferFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    /**
     * findOoiIds takes the general FilterQuery instead of a type-specific query class, and answers
     * with the same SearchIdListAnswer as the typed searches.
     */
    public fun findOoiIds(filter: FilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findOoiIds(filter: FilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    /**
     * After Ooi the block continues in alphabetical order, Poi through Webcam, the order all three
     * blocks share.
     */
    public fun findPoiIds(filter: PoiFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findPoiIds(filter: PoiFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findSkiResortIds(filter: SkiResortFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findSkiResortIds(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findSocialGroupIds(filter: SocialGroupFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findSocialGroupIds(filter: SocialGroupFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findStoryIds(filter: StoryFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findStoryIds(filter: StoryFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findTaskIds(filter: TaskFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findTaskIds(filter: TaskFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findTeamActivityIds(filter: TeamActivityFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findTeamActivityIds(filter: TeamActivityFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findTourIds(filter: TourFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findTourIds(filter: TourFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    /**
     * Webcam closes the id block; with Ooi it holds seventeen types, and the snippet and detailed
     * blocks repeat them in the same order.
     */
    public fun findWebcamIds(filter: WebcamFilterQuery): BaseRequest<SearchIdListAnswer>
    public fun findWebcamIds(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    /**
     * Snippet searches page their results, and the element type follows the query type,
     * ChallengeFilterQuery giving ChallengeSnippet.
     */
    public fun findChallengeSnippets(filter: ChallengeFilterQuery): PageableRequest<ChallengeSnippet>
    public fun findChallengeSnippets(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet>
    /**
     * EventFilterQuery gives EventSnippet; the caching overload below it follows the same rule as
     * in the id block.
     */
    public fun findEventSnippets(filter: EventFilterQuery): PageableRequest<EventSnippet>
    public fun findEventSnippets(filter: EventFilterQuery, cachingOptions: CachingOptions?): PageableRequest<EventSnippet>
    public fun findFacilitySnippets(filter: FacilityFilterQuery): PageableRequest<FacilitySnippet>
    public fun findFacilitySnippets(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<FacilitySnippet>
    public fun findGastronomySnippets(filter: GastronomyFilterQuery): PageableRequest<GastronomySnippet>
    public fun findGastronomySnippets(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): PageableRequest<GastronomySnippet>
    /**
     * HutFilterQuery gives HutSnippet; huts have their own query and snippet classes, apart from
     * lodgings below.
     */
    public fun findHutSnippets(filter: HutFilterQuery): PageableRequest<HutSnippet>
    public fun findHutSnippets(filter: HutFilterQuery, cachingOptions: CachingOptions?): PageableRequest<HutSnippet>
    public fun findLiteratureSnippets(filter: LiteratureFilterQuery): PageableRequest<LiteratureSnippet>
    public fun findLiteratureSnippets(filter: LiteratureFilterQuery, cachingOptions: CachingOptions?): PageableRequest<LiteratureSnippet>
    public fun findLodgingSnippets(filter: LodgingFilterQuery): PageableRequest<LodgingSnippet>
    public fun findLodgingSnippets(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): PageableRequest<LodgingSnippet>
    public fun findOfferSnippets(filter: OfferFilterQuery): PageableRequest<OfferSnippet>
    public fun findOfferSnippets(filter: OfferFilterQuery, cachingOptions: CachingOptions?): PageableRequest<OfferSnippet>
    /**
     * With the general FilterQuery the elements are typed only as OoiSnippet, so a caller wanting
     * a specific snippet class uses the typed search.
     */
    public fun findOoiSnippets(filter: FilterQuery): PageableRequest<OoiSnippet>
    public fun findOoiSnippets(filter: FilterQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>
    public fun findPoiSnippets(filter: PoiFilterQuery): PageableRequest<PoiSnippet>
    public fun findPoiSnippets(filter: PoiFilterQuery, cachingOptions: CachingOptions?): PageableRequest<PoiSnippet>
    public fun findSkiResortSnippets(filter: SkiResortFilterQuery): PageableRequest<SkiResortSnippet>
    public fun findSkiResortSnippets(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SkiResortSnippet>
    /**
     * SocialGroupFilterQuery gives SocialGroupSnippet; compound type names keep their capitals
     * across query, snippet and detailed class.
     */
    public fun findSocialGroupSnippets(filter: SocialGroupFilterQuery): PageableRequest<SocialGroupSnippet>
    public fun findSocialGroupSnippets(filter: SocialGroupFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SocialGroupSnippet>
    public fun findStorySnippets(filter: StoryFilterQuery): PageableRequest<StorySnippet>
    public fun findStorySnippets(filter: StoryFilterQuery, cachingOptions: CachingOptions?): PageableRequest<StorySnippet>
    public fun findTaskSnippets(filter: TaskFilterQuery): PageableRequest<TaskSnippet>
    public fun findTaskSnippets(filter: TaskFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TaskSnippet>
    public fun findTeamActivitySnippets(filter: TeamActivityFilterQuery): PageableRequest<TeamActivitySnippet>
    public fun findTeamActivitySnippets(filter: TeamActivityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TeamActivitySnippet>
    public fun findTourSnippets(filter: TourFilterQuery): PageableRequest<TourSnippet>
    public fun findTourSnippets(filter: TourFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TourSnippet>
    /**
     * Webcam ends the snippet block, matching its place among the id searches above.
     */
    public fun findWebcamSnippets(filter: WebcamFilterQuery): PageableRequest<WebcamSnippet>
    public fun findWebcamSnippets(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): PageableRequest<WebcamSnippet>
    /**
     * Detailed searches page as well and yield the verbose class of the same type,
     * ChallengeFilterQuery giving Challenge.
     */
    public fun findChallenges(filter: ChallengeFilterQuery): PageableRequest<Challenge>
    public fun findChallenges(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Challenge>
    public fun findEvents(filter: EventFilterQuery): PageableRequest<Event>
    public fun findEvents(filter: EventFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Event>
    public fun findFacilities(filter: FacilityFilterQuery): PageableRequest<Facility>
    public fun findFacilities(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Facility>
    public fun findGastronomies(filter: GastronomyFilterQuery): PageableRequest<Gastronomy>
    public fun findGastronomies(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Gastronomy>
    /**
     * HutFilterQuery gives Hut here, the verbose counterpart of HutSnippet.
     */
    public fun findHuts(filter: HutFilterQuery): PageableRequest<Hut>
    public fun findHuts(filter: HutFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Hut>
    /**
     * The detailed literature search is named findLiterature, while findLiteratureIds and
     * findLiteratureSnippets cover the other two levels.
     */
    public fun findLiterature(filter: LiteratureFilterQuery): PageableRequest<Literature>
    public fun findLiterature(filter: LiteratureFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Literature>
    public fun findLodgings(filter: LodgingFilterQuery): PageableRequest<Lodging>
    public fun findLodgings(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Lodging>
    public fun findOffers(filter: OfferFilterQuery): PageableRequest<Offer>
    public fun findOffers(filter: OfferFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Offer>
    /**
     * findOois takes the general FilterQuery and yields elements typed as OoiDetailed, the
     * detailed counterpart of findOoiSnippets.
     */
    public fun findOois(filter: FilterQuery): PageableRequest<OoiDetailed>
    public fun findOois(filter: FilterQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>
    public fun findPois(filter: PoiFilterQuery): PageableRequest<Poi>
    public fun findPois(filter: PoiFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Poi>
    public fun findSkiResorts(filter: SkiResortFilterQuery): PageableRequest<SkiResort>
    public fun findSkiResorts(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SkiResort>
    public fun findSocialGroups(filter: SocialGroupFilterQuery): PageableRequest<SocialGroup>
    public fun findSocialGroups(filter: SocialGroupFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SocialGroup>
    /**
     * StoryFilterQuery gives Story; the method name here is the plural findStories, while the id
     * and snippet methods are findStoryIds and findStorySnippets.
     */
    public fun findStories(filter: StoryFilterQuery): PageableRequest<Story>
    public fun findStories(filter: StoryFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Story>
    public fun findTasks(filter: TaskFilterQuery): PageableRequest<Task>
    public fun findTasks(filter: TaskFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Task>
    public fun findTeamActivities(filter: TeamActivityFilterQuery): PageableRequest<TeamActivity>
    public fun findTeamActivities(filter: TeamActivityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TeamActivity>
    /**
     * TourFilterQuery gives Tour; its caching overload below takes the same nullable options as
     * every other find method.
     */
    public fun findTours(filter: TourFilterQuery): PageableRequest<Tour>
    public fun findTours(filter: TourFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Tour>
    /**
     * Webcam ends the detailed block, so each of the seventeen types has six find methods: ids,
     * snippets and details, each without and with caching options.
     */
    public fun findWebcams(filter: WebcamFilterQuery): PageableRequest<Webcam>
    public fun findWebcams(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Webcam>
}

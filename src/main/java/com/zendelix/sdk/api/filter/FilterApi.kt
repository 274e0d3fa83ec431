/*
 * Turns typed filter queries into requests for matching ids, and pages those ids into snippets or
 * detailed objects. A typeless FilterQueryX is forwarded to the search API. Every other id lookup
 * first loads the filter settings for the query's type and fills in their default values. When a
 * selected value is bound to a location, it also adds coordinates from the configured location
 * source, then sends the adjusted query to the filter endpoint and stores it on the answer as the
 * used query. Snippet and detail finders hand the id lookup to a chained pager, which asks for ids
 * block by block and loads their contents through the contents module. The many typed overloads
 * only narrow the query type and forward.
 */
package com.zendelix.sdk.api.filter

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterQuery.QuantityFormat
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.filter.Parameter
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
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Every id, snippet and detail lookup here ends in filterIdsRequest, which is open like the class,
 * so a subclass that overrides it changes all of them at once. No fields are declared here: oa and
 * configuration are reached through BaseApi, since the constructor parameters are not properties.
 */
internal open class FilterApi internal constructor(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    FilterModule {

    // MARK: Helpers

    override fun getDefaultCachingOptions(): CachingOptions
        {
            // Default options for this API's requests: a max stale of 900 under the UPDATE policy.
            // Filter settings never use it, because loadFilterSettings always passes explicit
            // options built from filterSettingsDefaultCachingOptions or from the caller.
            return CachingOptions.builder()
                .maxStale(900)
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        }

    /**
     * Builds the GET for an id query from the path segments filter and the query's type raw value,
     * then lets the query append its own parameters to the same builder. It is only called from
     * filterIdsRequest after prepareQuery, so the defaults and coordinates added there end up in
     * the URL.
     */
    private fun createFilterRequest(filter: FilterQuery): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("filter")
            .appendPath(filter.type?.rawValue)

        return createHttpGet(filter.appendAsParams(uriBuilder))
    }

    /**
     * Builds the GET for a type's settings. quantityFormat is non-null here because
     * loadFilterSettings resolves null to METRIC, so the quantity-format parameter is always
     * present.
     */
    private fun createFilterSettingsRequest(
        type: FilterType,
        categoryId: String?,
        quantityFormat: QuantityFormat
    ): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("filter")
            .appendPath(type.rawValue)
            .appendQueryParameter(FilterQuery.ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat.rawValue)

        // A category id selects the activity-scale variant. Example: type raw value t, category 5
        // and METRIC give the path filter/t/activityscale/params with activity=5 plus the
        // quantity-format parameter. With a null category the path is filter/t/params. An empty
        // category id is not null and still takes the first branch.
        return when {
            categoryId != null -> {
                createHttpGet(
                    uriBuilder
                        .appendPath("activityscale")
                        .appendPath("params")
                        .appendQueryParameter("activity", categoryId)
                )
            }
            else -> createHttpGet(
                uriBuilder
                    .appendPath("params")
            )
        }
    }

    /**
     * Default for settings requests, used only when the caller gives none: a max stale of 86400,
     * which is 96 times the 900 of getDefaultCachingOptions, under the same UPDATE policy.
     */
    private fun filterSettingsDefaultCachingOptions(): CachingOptions {
        return CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
    }

    // MARK: - Generics

    open fun filterIdsRequest(filter: FilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // A query without a type cannot be sent, because both the settings URL and the filter URL
        // are built from the type's raw value. A FilterQueryX without one filter type (a text
        // search over its SearchTypes, or over all) goes to the search endpoint instead.
        val type = filter.type
            ?: if (filter is FilterQueryX) return oa.search().findIds(SearchQuery.builder().fillFrom(filter).build(), cachingOptions)
            else throw IllegalArgumentException("FilterType must not be removed")

        // Settings are requested with the query's own quantityFormat (null becomes METRIC), no
        // category id and the caller's caching options; a null there means the settings default.
        // The id request is formed inside chain from the loaded settings, so the list that
        // prepareQuery needs already exists when the query is prepared.
        return loadFilterSettings(type, null, filter.quantityFormat, cachingOptions)
            .chain { filterSettings ->
                val updatedQuery = prepareQuery(filter, filterSettings)
                // The filter endpoint's body is read as a list of answers.
                // createSingleResultRequest turns that into a request for one SearchIdListAnswer,
                // which is the type every id finder returns.
                val idRequest = createBaseRequest(
                    createFilterRequest(updatedQuery),
                    object : TypeReference<List<SearchIdListAnswer>>() {},
                    cachingOptions
                )
                // The answer is rebuilt with usedQuery set to the prepared query, so callers can
                // read back the defaults and coordinates actually sent rather than the query they
                // passed in.
                return@chain RequestFactory.createSingleResultRequest(idRequest)
                    .transform { it.newBuilder().usedQuery(updatedQuery).build() }
            }
    }

    /**
     * Make sure that the [FilterQuery] reflects all the default `set()`parameters given and
     * optionally with valid location data
     */
    private fun prepareQuery(filterQuery: FilterQuery, filterSettings: List<FilterSetting>): FilterQuery {
        // Each step below replaces query with a newly built one. Later checks, including the
        // location pass, read the latest value, so defaults applied in the first pass count as
        // selections in the second.
        var query: FilterQuery = filterQuery

        // First pass, defaults. isUnset is computed once per setting, before any of its values are
        // applied. It is false when the caller set the parameter or listed it in
        // removedParameters, and in either case no default is written, so an explicit choice or an
        // explicit removal always wins over the server's default.
        filterSettings.forEach { setting ->
            val isUnset =
                (setting.name !in query.removedParameters && query.parameters.containsKey(setting.name).not())

            // Values that are not defaults skip to the next value, and so does every value of a
            // setting that is not unset.
            setting.ui.values.forEach valuesLoop@{ value ->
                if (value.isDefault.not() || isUnset.not()) {
                    return@valuesLoop
                }

                val builder = query.newBuilder()

                when (setting.filter.type) {
                    // Multi-value example: defaults a and b for one setting are both added, in
                    // order, because isUnset was captured before a was added and is not checked
                    // again.
                    Parameter.Type.MULTI_VALUE -> {
                        // multi value parameters collect every default value
                        query = builder.addMultiValueParameterValue(setting.name, value.value).build()
                    }
                    else -> {
                        // A single-value setting takes only its first default. return@forEach
                        // leaves the outer per-setting lambda, because the inner lambda carries
                        // its own valuesLoop label. Later defaults of the same setting are
                        // therefore not applied, and the pass moves on to the next setting.
                        query = builder.set(setting.name, value.value).build()
                        return@forEach
                    }
                }
            }
        }

        if (filterSettings.isNotEmpty()) {
            // Second pass, location. It looks for the first value flagged isWithLocation that is
            // currently selected, either as the setting's string value or, for a multi-value
            // setting, inside its value set; the == true guards against a null set. Settings are
            // visited in list order and values in their own order.
            filterSettings.forEach { setting ->
                setting.ui.values.forEach { value ->
                    if (
                        value.isWithLocation &&
                        (
                            value.value == query.getStringValue(setting.name) ||
                                (
                                    setting.filter.type == Parameter.Type.MULTI_VALUE &&
                                        (query.getStringValuesSet(setting.name))?.contains(value.value) == true
                                    )
                            )
                    ) {
                        // Coordinates are touched only when a location source is configured. If
                        // the query already holds both latitude and longitude, they are kept as
                        // given. A query with only one of them is completed from the source, which
                        // then writes both.
                        configuration.locationDataSource?.let {
                            if (query.parameters.containsKey(FilterQuery.ParameterName.LATITUDE.rawValue) &&
                                query.parameters.containsKey(FilterQuery.ParameterName.LONGITUDE.rawValue)
                            ) {
                                return@let
                            }

                            // The source is read again and asked for a location. A null location
                            // leaves the query without new coordinates.
                            val dataSourceLocation = configuration.locationDataSource?.queryLocation()
                                ?: return@let

                            // Both coordinates are written in one build from a single location, so
                            // latitude and longitude come from the same reading.
                            query = query.newBuilder()
                                .set(FilterQuery.ParameterName.LATITUDE.rawValue, dataSourceLocation.latitude)
                                .set(FilterQuery.ParameterName.LONGITUDE.rawValue, dataSourceLocation.longitude)
                                .build()
                        }
                        // Non-local return from prepareQuery out of both forEach lambdas. The
                        // first selected location-bound value ends the scan and skips the
                        // coordinate removal below, even when no location source is configured, so
                        // caller-set coordinates survive in that case.
                        return query
                    }
                }
            }
        }

        // Remove any unused location parameters
        query = query.newBuilder()
            .remove(FilterQuery.ParameterName.LATITUDE.rawValue)
            .remove(FilterQuery.ParameterName.LONGITUDE.rawValue)
            .build()

        // Reached only when no selected value is bound to a location, which includes an empty
        // settings list. By this point any latitude and longitude have been dropped, including
        // ones the caller set.
        return query
    }

    // MARK: - Filter

    override fun loadFilterSettings(type: FilterType): BaseRequest<List<FilterSetting>> {
        // The seven shorter overloads all forward to the four-argument form and fill the missing
        // arguments with null. There, a null category gives the plain params URL, a null quantity
        // format gives METRIC, and null caching options give the settings default.
        return loadFilterSettings(type, null, null, null)
    }

    override fun loadFilterSettings(type: FilterType, quantityFormat: QuantityFormat?): BaseRequest<List<FilterSetting>> {
        return loadFilterSettings(type, null, quantityFormat, null)
    }

    /**
     * This overload, the quantityFormat one and the cachingOptions one differ only in the type of
     * the second parameter. A Kotlin caller passing a bare null must therefore give it a type, for
     * example null as String?, to choose between them.
     */
    override fun loadFilterSettings(type: FilterType, categoryId: String?): BaseRequest<List<FilterSetting>> {
        return loadFilterSettings(type, categoryId, null, null)
    }

    override fun loadFilterSettings(
        type: FilterType,
        categoryId: String?,
        quantityFormat: QuantityFormat?
    ): BaseRequest<List<FilterSetting>> {
        return loadFilterSettings(type, categoryId, quantityFormat, null)
    }

    /**
     * The expression-bodied overloads take their return type, BaseRequest of a list of
     * FilterSetting, from the four-argument form they call.
     */
    override fun loadFilterSettings(type: FilterType, cachingOptions: CachingOptions?) =
        loadFilterSettings(type, null, null, cachingOptions)

    override fun loadFilterSettings(
        type: FilterType,
        categoryId: String?,
        cachingOptions: CachingOptions?
    ) = loadFilterSettings(type, categoryId, null, cachingOptions)

    override fun loadFilterSettings(
        type: FilterType,
        quantityFormat: QuantityFormat?,
        cachingOptions: CachingOptions?
    ) = loadFilterSettings(type, null, quantityFormat, cachingOptions)

    override fun loadFilterSettings(
        type: FilterType,
        categoryId: String?,
        quantityFormat: QuantityFormat?,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<FilterSetting>> {
        // Caller caching options replace the default as a whole, and the tag is overwritten in
        // both cases. Example: type raw value t and category 5 give the tag
        // com.zendelix.sdk.api.filter.FilterApi:t:5:settings; without a category it is
        // com.zendelix.sdk.api.filter.FilterApi:t:settings. The quantity format is not part of the
        // tag.
        return createBaseRequest(
            createFilterSettingsRequest(type, categoryId, quantityFormat ?: QuantityFormat.METRIC),
            object : TypeReference<List<FilterSetting>>() {},
            (cachingOptions ?: filterSettingsDefaultCachingOptions()).newBuilder()
                .tag("${FilterApi::class.java.name}:${type.rawValue}${categoryId?.let { ":$it" } ?: ""}:settings")
                .build()
        )
    }

    // MARK: - Filter IDs methods

    override fun findChallengeIds(filter: ChallengeFilterQuery): BaseRequest<SearchIdListAnswer> {
        // One-argument id finders pass null caching options. For the settings part that becomes
        // the settings default, while for the id request the null goes on to createBaseRequest.
        return findChallengeIds(filter, null)
    }

    override fun findChallengeIds(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // All typed id finders reach filterIdsRequest unchanged. The FilterQuery subclass only
        // restricts what a caller can pass, and the URL path is built from filter.type. A query
        // whose type is null throws IllegalArgumentException at this call unless it is a
        // FilterQueryX.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findEventIds(filter: EventFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findEventIds(filter, null)
    }

    override fun findEventIds(filter: EventFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findFacilityIds(filter: FacilityFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findFacilityIds(filter, null)
    }

    override fun findFacilityIds(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findGastronomyIds(filter: GastronomyFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findGastronomyIds(filter, null)
    }

    override fun findGastronomyIds(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findHutIds(filter: HutFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findHutIds(filter, null)
    }

    override fun findHutIds(filter: HutFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findLiteratureIds(filter: LiteratureFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findLiteratureIds(filter, null)
    }

    override fun findLiteratureIds(filter: LiteratureFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findLodgingIds(filter: LodgingFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findLodgingIds(filter, null)
    }

    override fun findLodgingIds(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findOfferIds(filter: OfferFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findOfferIds(filter, null)
    }

    override fun findOfferIds(filter: OfferFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findOoiIds(filter: FilterQuery): BaseRequest<SearchIdListAnswer> {
        return findOoiIds(filter, null)
    }

    /**
     * findOoiIds accepts any FilterQuery, so it is the entry point for a typeless FilterQueryX.
     * filterIdsRequest sends such a query to the search API as a SearchQuery filled from it,
     * skipping the settings lookup and prepareQuery.
     */
    override fun findOoiIds(filter: FilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findPoiIds(filter: PoiFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findPoiIds(filter, null)
    }

    override fun findPoiIds(filter: PoiFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findSkiResortIds(filter: SkiResortFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findSkiResortIds(filter, null)
    }

    override fun findSkiResortIds(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findSocialGroupIds(filter: SocialGroupFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findSocialGroupIds(filter, null)
    }

    override fun findSocialGroupIds(filter: SocialGroupFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findStoryIds(filter: StoryFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findStoryIds(filter, null)
    }

    override fun findStoryIds(filter: StoryFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findTaskIds(filter: TaskFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findTaskIds(filter, null)
    }

    override fun findTaskIds(filter: TaskFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findTeamActivityIds(filter: TeamActivityFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findTeamActivityIds(filter, null)
    }

    override fun findTeamActivityIds(filter: TeamActivityFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findTourIds(filter: TourFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findTourIds(filter, null)
    }

    override fun findTourIds(filter: TourFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findWebcamIds(filter: WebcamFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findWebcamIds(filter, null)
    }

    override fun findWebcamIds(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    // MARK: - Filter snippets methods

    override fun findChallengeSnippets(filter: ChallengeFilterQuery): PageableRequest<ChallengeSnippet> {
        // Snippet and detail finders called without caching options pass null, and that null
        // reaches the id, settings and contents requests of every block.
        return findChallengeSnippets(filter, null)
    }

    override fun findChallengeSnippets(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet> {
        // The pager receives filter.count and two steps. The second lambda builds the id request
        // for one block from filter.newBlockQuery(offset, count), and the first loads what that
        // block yields as snippets. Each block goes back through findChallengeIds and so through
        // filterIdsRequest, which requests the settings and runs prepareQuery again for that
        // block.
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                // contentsModule is read anew on each call of this lambda, so each block's
                // contents load uses this API's configuration as it stands at that moment.
                contentsModule.loadChallengeSnippets(it, cachingOptions)
            },
            { offset, count ->
                findChallengeIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findEventSnippets(filter: EventFilterQuery): PageableRequest<EventSnippet> {
        return findEventSnippets(filter, null)
    }

    override fun findEventSnippets(filter: EventFilterQuery, cachingOptions: CachingOptions?): PageableRequest<EventSnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadEventSnippets(it, cachingOptions)
            },
            { offset, count ->
                findEventIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findFacilitySnippets(filter: FacilityFilterQuery): PageableRequest<FacilitySnippet> {
        return findFacilitySnippets(filter, null)
    }

    override fun findFacilitySnippets(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<FacilitySnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadFacilitySnippets(it, cachingOptions)
            },
            { offset, count ->
                findFacilityIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findGastronomySnippets(filter: GastronomyFilterQuery): PageableRequest<GastronomySnippet> {
        return findGastronomySnippets(filter, null)
    }

    override fun findGastronomySnippets(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): PageableRequest<GastronomySnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadGastronomySnippets(it, cachingOptions)
            },
            { offset, count ->
                findGastronomyIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findHutSnippets(filter: HutFilterQuery): PageableRequest<HutSnippet> {
        return findHutSnippets(filter, null)
    }

    override fun findHutSnippets(filter: HutFilterQuery, cachingOptions: CachingOptions?): PageableRequest<HutSnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadHutSnippets(it, cachingOptions)
            },
            { offset, count ->
                findHutIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findLiteratureSnippets(filter: LiteratureFilterQuery): PageableRequest<LiteratureSnippet> {
        return findLiteratureSnippets(filter, null)
    }

    override fun findLiteratureSnippets(
        filter: LiteratureFilterQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<LiteratureSnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadLiteratureSnippets(it, cachingOptions)
            },
            { offset, count ->
                findLiteratureIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findLodgingSnippets(filter: LodgingFilterQuery): PageableRequest<LodgingSnippet> {
        return findLodgingSnippets(filter, null)
    }

    override fun findLodgingSnippets(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): PageableRequest<LodgingSnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadLodgingSnippets(it, cachingOptions)
            },
            { offset, count ->
                findLodgingIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findOfferSnippets(filter: OfferFilterQuery): PageableRequest<OfferSnippet> {
        return findOfferSnippets(filter, null)
    }

    override fun findOfferSnippets(filter: OfferFilterQuery, cachingOptions: CachingOptions?): PageableRequest<OfferSnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadOfferSnippets(it, cachingOptions)
            },
            { offset, count ->
                findOfferIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findOoiSnippets(filter: FilterQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(filter, null)
    }

    /**
     * Built on findOoiIds, so a typeless FilterQueryX pages through search ids while typed queries
     * page through filter ids. The snippets come back as the common OoiSnippet type.
     */
    override fun findOoiSnippets(filter: FilterQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadOoiSnippets(it, cachingOptions)
            },
            { offset, count ->
                findOoiIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findPoiSnippets(filter: PoiFilterQuery): PageableRequest<PoiSnippet> {
        return findPoiSnippets(filter, null)
    }

    override fun findPoiSnippets(filter: PoiFilterQuery, cachingOptions: CachingOptions?): PageableRequest<PoiSnippet> {
        // As in every paged finder, the id finder and the contents loader must name the same
        // object type, because the ids of a block are loaded as the type of the contents call.
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadPoiSnippets(it, cachingOptions)
            },
            { offset, count ->
                findPoiIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findSkiResortSnippets(filter: SkiResortFilterQuery): PageableRequest<SkiResortSnippet> {
        return findSkiResortSnippets(filter, null)
    }

    override fun findSkiResortSnippets(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SkiResortSnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadSkiResortSnippets(it, cachingOptions)
            },
            { offset, count ->
                findSkiResortIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findSocialGroupSnippets(filter: SocialGroupFilterQuery): PageableRequest<SocialGroupSnippet> {
        return findSocialGroupSnippets(filter, null)
    }

    override fun findSocialGroupSnippets(
        filter: SocialGroupFilterQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<SocialGroupSnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadSocialGroupSnippets(it, cachingOptions)
            },
            { offset, count ->
                findSocialGroupIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findStorySnippets(filter: StoryFilterQuery): PageableRequest<StorySnippet> {
        return findStorySnippets(filter, null)
    }

    override fun findStorySnippets(filter: StoryFilterQuery, cachingOptions: CachingOptions?): PageableRequest<StorySnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadStorySnippets(it, cachingOptions)
            },
            { offset, count ->
                findStoryIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findTaskSnippets(filter: TaskFilterQuery): PageableRequest<TaskSnippet> {
        return findTaskSnippets(filter, null)
    }

    override fun findTaskSnippets(filter: TaskFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TaskSnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadTaskSnippets(it, cachingOptions)
            },
            { offset, count ->
                findTaskIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findTeamActivitySnippets(filter: TeamActivityFilterQuery): PageableRequest<TeamActivitySnippet> {
        return findTeamActivitySnippets(filter, null)
    }

    override fun findTeamActivitySnippets(
        filter: TeamActivityFilterQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<TeamActivitySnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadTeamActivitySnippets(it, cachingOptions)
            },
            { offset, count ->
                findTeamActivityIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findTourSnippets(filter: TourFilterQuery): PageableRequest<TourSnippet> {
        return findTourSnippets(filter, null)
    }

    override fun findTourSnippets(filter: TourFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TourSnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadTourSnippets(it, cachingOptions)
            },
            { offset, count ->
                findTourIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findWebcamSnippets(filter: WebcamFilterQuery): PageableRequest<WebcamSnippet> {
        return findWebcamSnippets(filter, null)
    }

    override fun findWebcamSnippets(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): PageableRequest<WebcamSnippet> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadWebcamSnippets(it, cachingOptions)
            },
            { offset, count ->
                findWebcamIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    // MARK: - Filter methods

    override fun findChallenges(filter: ChallengeFilterQuery): PageableRequest<Challenge> {
        return findChallenges(filter, null)
    }

    override fun findChallenges(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Challenge> {
        // Detail finders mirror the snippet finders block for block and issue the same id
        // requests. Only the contents call differs, which here loads full Challenge objects.
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadChallenges(it, cachingOptions)
            },
            { offset, count ->
                findChallengeIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findEvents(filter: EventFilterQuery): PageableRequest<Event> {
        return findEvents(filter, null)
    }

    override fun findEvents(filter: EventFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Event> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadEvents(it, cachingOptions)
            },
            { offset, count ->
                findEventIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findFacilities(filter: FacilityFilterQuery): PageableRequest<Facility> {
        return findFacilities(filter, null)
    }

    override fun findFacilities(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Facility> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadFacilities(it, cachingOptions)
            },
            { offset, count ->
                findFacilityIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findGastronomies(filter: GastronomyFilterQuery): PageableRequest<Gastronomy> {
        return findGastronomies(filter, null)
    }

    override fun findGastronomies(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Gastronomy> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadGastronomies(it, cachingOptions)
            },
            { offset, count ->
                findGastronomyIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findHuts(filter: HutFilterQuery): PageableRequest<Hut> {
        return findHuts(filter, null)
    }

    override fun findHuts(filter: HutFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Hut> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadHuts(it, cachingOptions)
            },
            { offset, count ->
                findHutIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findLiterature(filter: LiteratureFilterQuery): PageableRequest<Literature> {
        return findLiterature(filter, null)
    }

    override fun findLiterature(filter: LiteratureFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Literature> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadLiterature(it, cachingOptions)
            },
            { offset, count ->
                findLiteratureIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findLodgings(filter: LodgingFilterQuery): PageableRequest<Lodging> {
        return findLodgings(filter, null)
    }

    override fun findLodgings(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Lodging> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadLodgings(it, cachingOptions)
            },
            { offset, count ->
                findLodgingIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findOffers(filter: OfferFilterQuery): PageableRequest<Offer> {
        return findOffers(filter, null)
    }

    override fun findOffers(filter: OfferFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Offer> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadOffers(it, cachingOptions)
            },
            { offset, count ->
                findOfferIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findOois(filter: FilterQuery): PageableRequest<OoiDetailed> {
        return findOois(filter, null)
    }

    /**
     * As with findOoiSnippets, a typeless FilterQueryX pages through search ids here, and each
     * block is loaded as OoiDetailed.
     */
    override fun findOois(filter: FilterQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadOois(it, cachingOptions)
            },
            { offset, count ->
                findOoiIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findPois(filter: PoiFilterQuery): PageableRequest<Poi> {
        return findPois(filter, null)
    }

    override fun findPois(filter: PoiFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Poi> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadPois(it, cachingOptions)
            },
            { offset, count ->
                findPoiIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findSkiResorts(filter: SkiResortFilterQuery): PageableRequest<SkiResort> {
        return findSkiResorts(filter, null)
    }

    override fun findSkiResorts(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SkiResort> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadSkiResorts(it, cachingOptions)
            },
            { offset, count ->
                findSkiResortIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findSocialGroups(filter: SocialGroupFilterQuery): PageableRequest<SocialGroup> {
        return findSocialGroups(filter, null)
    }

    override fun findSocialGroups(
        filter: SocialGroupFilterQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<SocialGroup> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadSocialGroups(it, cachingOptions)
            },
            { offset, count ->
                findSocialGroupIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findStories(filter: StoryFilterQuery): PageableRequest<Story> {
        return findStories(filter, null)
    }

    override fun findStories(filter: StoryFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Story> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadStories(it, cachingOptions)
            },
            { offset, count ->
                findStoryIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findTasks(filter: TaskFilterQuery): PageableRequest<Task> {
        return findTasks(filter, null)
    }

    override fun findTasks(filter: TaskFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Task> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadTasks(it, cachingOptions)
            },
            { offset, count ->
                findTaskIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findTeamActivities(filter: TeamActivityFilterQuery): PageableRequest<TeamActivity> {
        return findTeamActivities(filter, null)
    }

    override fun findTeamActivities(
        filter: TeamActivityFilterQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<TeamActivity> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadTeamActivities(it, cachingOptions)
            },
            { offset, count ->
                findTeamActivityIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findTours(filter: TourFilterQuery): PageableRequest<Tour> {
        return findTours(filter, null)
    }

    override fun findTours(filter: TourFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Tour> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadTours(it, cachingOptions)
            },
            { offset, count ->
                findTourIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    override fun findWebcams(filter: WebcamFilterQuery): PageableRequest<Webcam> {
        return findWebcams(filter, null)
    }

    override fun findWebcams(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Webcam> {
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            {
                contentsModule.loadWebcams(it, cachingOptions)
            },
            { offset, count ->
                findWebcamIds(filter.newBlockQuery(offset, count), cachingOptions)
            }
        )
    }

    /**
     * Computed on every read: it calls oa.contents() and sets the returned module's configuration
     * to this API's configuration before handing it out. The snippet and detail loads therefore
     * run with the same configuration as the id queries, and the assignment applies to whichever
     * module oa.contents() returns.
     */
    private val contentsModule: ContentsModule
        get() {
            return oa.contents().apply {
                configuration = this@FilterApi.configuration
            }
        }
}

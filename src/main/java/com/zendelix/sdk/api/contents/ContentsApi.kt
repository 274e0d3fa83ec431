/*
 * Loads content objects by id, either as snippets or as verbose objects, for each content type
 * listed below, and returns them as BaseRequest or PageableRequest values. Every public loader
 * fixes a DisplayOption, an OoiType and a target class, then funnels into loadIntern. loadIntern
 * first asks the configured contentsDataSource, fetches whatever that source lacks through
 * RemoteDataSource, and sorts the result into the order of the requested ids. RemoteDataSource
 * checks the object cache held by the CachingOptions, sends the remaining numeric ids to the
 * server in blocks as GET requests under the contents path, and has Jackson read the answers
 * through ResponseContentAnswerTypeReference. The availability and related sub-modules come either
 * from a mock registered in the configuration or from a freshly built API object.
 */
package com.zendelix.sdk.api.contents

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.type.TypeFactory
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.contents.availability.ContentsAvailabilityApi
import com.zendelix.sdk.api.contents.related.ContentsRelatedApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.contents.ContentsAvailabilityModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.modules.contents.ContentsRelatedModule
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import java.lang.reflect.Type
import okhttp3.Request

/**
 * Implements ContentsModule on top of BaseApi. The helpers createRequest, createHttpGet,
 * createBlockRequest and getBaseUriBuilder are called below without being declared in this class,
 * so they are inherited from its supertypes. The oa and configuration passed in are handed on
 * unchanged to the sub-module APIs this class creates.
 */
public class ContentsApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), ContentsModule {

    /**
     * Evaluated afresh on every read. A ContentsAvailabilityModule mock registered in the
     * configuration wins; otherwise a new ContentsAvailabilityApi sharing this object's oa and
     * configuration is built. Without a mock, two reads therefore return two different objects.
     * JvmName makes Java callers see availability() instead of getAvailability(), and the Suppress
     * silences the compiler's objection to JvmName on an overriding member.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("availability")
    public override val availability: ContentsAvailabilityModule
        get() = configuration.getModuleMock(ContentsAvailabilityModule::class.java) ?: ContentsAvailabilityApi(oa, configuration)

    /**
     * Same lookup as availability, applied to the related module: a registered
     * ContentsRelatedModule mock if there is one, otherwise a new ContentsRelatedApi on each read,
     * exposed to Java as related().
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("related")
    public override val related: ContentsRelatedModule
        get() = configuration.getModuleMock(ContentsRelatedModule::class.java) ?: ContentsRelatedApi(oa, configuration)

    /**
     * The one remote loader owned by this API object. loadIntern passes it to a configured
     * contentsDataSource as that source's default, and also calls it directly for any ids the
     * source cannot provide. Because it is an inner class instance, it reaches the outer object's
     * request helpers and configuration.
     */
    private val remoteContentsDataSource = RemoteDataSource()

    /**
     * Default caching options for this module: maxStale is set to 900 and the policy to
     * UPDATE_BACKGROUND. They are built through the builder on each call rather than held in a
     * field.
     */
    public override fun getDefaultCachingOptions(): CachingOptions = CachingOptions.builder()
        .maxStale(900)
        .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
        .build()

    /**
     * Single-id form. It wraps the id into a one-element list, runs the list loader, and lets
     * RequestFactory.createSingleResultRequest turn the list request into a request for one item.
     * The cache-first, server-second path and the numeric-id filter of the list loader therefore
     * apply unchanged. An id the server is never sent, such as one containing letters, can only be
     * served from a configured source or a cache.
     */
    private fun <T : OoiSnippet> loadIntern(
        id: String,
        displayOption: DisplayOption,
        type: OoiType?,
        classType: Class<T>,
        cachingOptions: CachingOptions?
    ): BaseRequest<T> =
        RequestFactory.createSingleResultRequest(loadIntern(CollectionUtils.wrap(id), displayOption, type, classType, cachingOptions))

    /**
     * Core of every public loader. With no configured contentsDataSource, or when that source
     * returns no request, the whole id list goes straight to the remote loader. Otherwise the
     * source's answer is checked against the requested ids, and only the gap is fetched remotely.
     * On every path the returned list follows the order of ids. An id that neither the source nor
     * the server delivers is left out rather than kept as a null entry.
     */
    private fun <T : OoiSnippet> loadIntern(
        ids: List<String>,
        displayOption: DisplayOption,
        type: OoiType?,
        classType: Class<T>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> {
        // Read on each call, so a data source placed on the configuration later is used by the
        // next load.
        val ooiDataSource = configuration.contentsDataSource
        if (ooiDataSource != null) {
            // The configured source receives remoteContentsDataSource as its default, so it may
            // delegate to the server itself. A null return skips this whole block and ends in the
            // plain remote load at the bottom of the method.
            ooiDataSource.load(remoteContentsDataSource, ids, displayOption, type, classType, cachingOptions)?.let { request ->
                // Find any missing elements and go to the server for them
                request.chainOptional { result ->
                    if (result.isNullOrEmpty()) {
                        // The configured source delivered null or an empty list, so every
                        // requested id is loaded remotely. The default source is null here because
                        // the remote loader is the last stage and does not read it.
                        remoteContentsDataSource.load(null, ids, displayOption, type, classType, cachingOptions)
                    } else {
                        // Ids that the configured result does not cover, found by comparing ids
                        // against the id set of the returned items. Example: ids [10, 20, 30] with
                        // a result holding items 30 and 10 leave [20] here.
                        val missingIds = CollectionUtils.subtraction(ids, CollectionUtils.asIdSet(result), true)
                        // Everything was found, so no remote request is made and the items are
                        // only sorted.
                        if (missingIds.isEmpty()) {
                            // The cache has all requested elements.
                            val allItems = ArrayList<T>()
                            // Walks ids rather than result, so the output follows the caller's
                            // order. A repeated id adds its item twice. If result holds the same
                            // id twice, only the first copy is used.
                            ids.forEach { id ->
                                result.firstOrNull { it.id == id }?.let { allItems.add(it) }
                            }

                            // Hands the sorted list back as a ready result request, matching the
                            // request type returned by the other branch.
                            RequestFactory.createResultRequest(allItems)
                        } else {
                            // The cache is missing some elements. Load the missing elements.
                            remoteContentsDataSource.load(
                                null,
                                missingIds.toList(),
                                displayOption,
                                type,
                                classType,
                                cachingOptions
                            )
                                .transform { loadedItems ->
                                    // Merge cached and loaded elements in the order of the requested ids
                                    val allItems = result + loadedItems.orEmpty()
                                    // Continuing the example above: result [30, 10] plus loaded
                                    // [20] gives [30, 10, 20], and mapping over ids [10, 20, 30]
                                    // yields [10, 20, 30]. If the server does not return 20, or
                                    // the load yields null so orEmpty gives an empty list, the
                                    // output is [10, 30].
                                    ids.mapNotNull { id -> allItems.firstOrNull { it.id == id } }
                                }
                        }
                    }
                }?.let { return it }
            }
        }
        // No usable data source result, load the elements from the server.
        return remoteContentsDataSource.load(null, ids, displayOption, type, classType, cachingOptions)
    }

    /**
     * Each content type below gets the same four loader pairs, and the short form of each pair
     * passes null as cachingOptions. With null, RemoteDataSource skips the object cache, starts
     * from an empty cached list and sends every numeric id to the server. The configured
     * contentsDataSource is still asked first. For this group the type is ACCESSIBILITY_REPORT, so
     * server requests carry its raw value as an extra path segment.
     */
    public override fun loadAccessibilityReport(id: String): BaseRequest<AccessibilityReport> = loadAccessibilityReport(id, null)

    /** Loads a [AccessibilityReport] with the provided [id]. */
    public override fun loadAccessibilityReport(id: String, cachingOptions: CachingOptions?): BaseRequest<AccessibilityReport> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.ACCESSIBILITY_REPORT, AccessibilityReport::class.java, cachingOptions)

    public override fun loadAccessibilityReportSnippet(id: String): BaseRequest<AccessibilityReportSnippet> = loadAccessibilityReportSnippet(id, null)

    /** Loads a [AccessibilityReportSnippet] with the provided [id]. */
    public override fun loadAccessibilityReportSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<AccessibilityReportSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.ACCESSIBILITY_REPORT, AccessibilityReportSnippet::class.java, cachingOptions)

    public override fun loadAccessibilityReportSnippets(ids: List<String>): PageableRequest<AccessibilityReportSnippet> = loadAccessibilityReportSnippets(ids, null)

    /** Loads a list of [AccessibilityReportSnippet] with the provided list of [ids]. */
    public override fun loadAccessibilityReportSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AccessibilityReportSnippet> {
        // createPagerRequest gets three things: the ids, a request for all of them built right
        // now, and a function that builds the same snippet load for any id list it is handed.
        // Building that first request already runs loadIntern, and with it the call into a
        // configured contentsDataSource.
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.ACCESSIBILITY_REPORT, AccessibilityReportSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.ACCESSIBILITY_REPORT, AccessibilityReportSnippet::class.java, cachingOptions) }
    }

    public override fun loadAccessibilityReports(ids: List<String>): PageableRequest<AccessibilityReport> = loadAccessibilityReports(ids, null)

    /** Loads a list of [AccessibilityReport] with the provided list of [ids]. */
    public override fun loadAccessibilityReports(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AccessibilityReport> {
        // Verbose counterpart of the pager above, with identical wiring: DisplayOption.VERBOSE,
        // and AccessibilityReport as the decoded class for both the first request and every later
        // page.
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.ACCESSIBILITY_REPORT, AccessibilityReport::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.ACCESSIBILITY_REPORT, AccessibilityReport::class.java, cachingOptions) }
    }

    /**
     * Verbose loads use DisplayOption.VERBOSE. That value sets both the display query parameter
     * and, through Constants.ooiRequestBlockSize, how many ids go into one server request. Snippet
     * loads differ only in SNIPPET and the snippet class. All loaders here are bound to
     * AVALANCHE_REPORT, so any id passed to them is sent under the avalanche report path.
     */
    public override fun loadAvalancheReport(id: String): BaseRequest<AvalancheReport> = loadAvalancheReport(id, null)

    /** Loads a [AvalancheReport] with the provided [id]. */
    public override fun loadAvalancheReport(id: String, cachingOptions: CachingOptions?): BaseRequest<AvalancheReport> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.AVALANCHE_REPORT, AvalancheReport::class.java, cachingOptions)

    public override fun loadAvalancheReportSnippet(id: String): BaseRequest<AvalancheReportSnippet> = loadAvalancheReportSnippet(id, null)

    /** Loads a [AvalancheReportSnippet] with the provided [id]. */
    public override fun loadAvalancheReportSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<AvalancheReportSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.AVALANCHE_REPORT, AvalancheReportSnippet::class.java, cachingOptions)

    public override fun loadAvalancheReportSnippets(ids: List<String>): PageableRequest<AvalancheReportSnippet> = loadAvalancheReportSnippets(ids, null)

    /** Loads a list of [AvalancheReportSnippet] with the provided list of [ids]. */
    public override fun loadAvalancheReportSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AvalancheReportSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.AVALANCHE_REPORT, AvalancheReportSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.AVALANCHE_REPORT, AvalancheReportSnippet::class.java, cachingOptions) }
    }

    public override fun loadAvalancheReports(ids: List<String>): PageableRequest<AvalancheReport> = loadAvalancheReports(ids, null)

    /** Loads a list of [AvalancheReport] with the provided list of [ids]. */
    public override fun loadAvalancheReports(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AvalancheReport> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.AVALANCHE_REPORT, AvalancheReport::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.AVALANCHE_REPORT, AvalancheReport::class.java, cachingOptions) }
    }

    /**
     * classType decides what Jackson builds from the server answer. Here Basket::class.java
     * becomes the element type of Response<ContentsAnswer<Basket>, Basket> via
     * ResponseContentAnswerTypeReference, while the snippet loaders use BasketSnippet. Both
     * classes must extend OoiSnippet, the bound that loadIntern declares.
     */
    public override fun loadBasket(id: String): BaseRequest<Basket> = loadBasket(id, null)

    /** Loads a [Basket] with the provided [id]. */
    public override fun loadBasket(id: String, cachingOptions: CachingOptions?): BaseRequest<Basket> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.BASKET, Basket::class.java, cachingOptions)

    public override fun loadBasketSnippet(id: String): BaseRequest<BasketSnippet> = loadBasketSnippet(id, null)

    /** Loads a [BasketSnippet] with the provided [id]. */
    public override fun loadBasketSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<BasketSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.BASKET, BasketSnippet::class.java, cachingOptions)

    public override fun loadBasketSnippets(ids: List<String>): PageableRequest<BasketSnippet> = loadBasketSnippets(ids, null)

    /** Loads a list of [BasketSnippet] with the provided list of [ids]. */
    public override fun loadBasketSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<BasketSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.BASKET, BasketSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.BASKET, BasketSnippet::class.java, cachingOptions) }
    }

    public override fun loadBaskets(ids: List<String>): PageableRequest<Basket> = loadBaskets(ids, null)

    /** Loads a list of [Basket] with the provided list of [ids]. */
    public override fun loadBaskets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Basket> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.BASKET, Basket::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.BASKET, Basket::class.java, cachingOptions) }
    }

    /**
     * Single loads return the only element of a one-id list. For example, loadChallenge with id 42
     * asks the data sources for the list [42]. If neither a cache nor the server has it, the list
     * is empty, and createSingleResultRequest decides what the single request then yields.
     */
    public override fun loadChallenge(id: String): BaseRequest<Challenge> = loadChallenge(id, null)

    /** Loads a [Challenge] with the provided [id]. */
    public override fun loadChallenge(id: String, cachingOptions: CachingOptions?): BaseRequest<Challenge> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.CHALLENGE, Challenge::class.java, cachingOptions)

    public override fun loadChallengeSnippet(id: String): BaseRequest<ChallengeSnippet> = loadChallengeSnippet(id, null)

    /** Loads a [ChallengeSnippet] with the provided [id]. */
    public override fun loadChallengeSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ChallengeSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.CHALLENGE, ChallengeSnippet::class.java, cachingOptions)

    public override fun loadChallengeSnippets(ids: List<String>): PageableRequest<ChallengeSnippet> = loadChallengeSnippets(ids, null)

    /** Loads a list of [ChallengeSnippet] with the provided list of [ids]. */
    public override fun loadChallengeSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.CHALLENGE, ChallengeSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.CHALLENGE, ChallengeSnippet::class.java, cachingOptions) }
    }

    public override fun loadChallenges(ids: List<String>): PageableRequest<Challenge> = loadChallenges(ids, null)

    /** Loads a list of [Challenge] with the provided list of [ids]. */
    public override fun loadChallenges(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Challenge> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.CHALLENGE, Challenge::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.CHALLENGE, Challenge::class.java, cachingOptions) }
    }

    /**
     * Only ids made entirely of digits reach the server, because prepareIdListBlocks filters with
     * a full-match regex. loadComments with [7, c7, 8] therefore requests 7 and 8 from the server.
     * c7 appears in the result only if the configured source or the object cache returns an item
     * with exactly that id.
     */
    public override fun loadComment(id: String): BaseRequest<Comment> = loadComment(id, null)

    /** Loads a [Comment] with the provided [id]. */
    public override fun loadComment(id: String, cachingOptions: CachingOptions?): BaseRequest<Comment> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.COMMENT, Comment::class.java, cachingOptions)

    public override fun loadCommentSnippet(id: String): BaseRequest<CommentSnippet> = loadCommentSnippet(id, null)

    /** Loads a [CommentSnippet] with the provided [id]. */
    public override fun loadCommentSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<CommentSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.COMMENT, CommentSnippet::class.java, cachingOptions)

    public override fun loadCommentSnippets(ids: List<String>): PageableRequest<CommentSnippet> = loadCommentSnippets(ids, null)

    /** Loads a list of [CommentSnippet] with the provided list of [ids]. */
    public override fun loadCommentSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CommentSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.COMMENT, CommentSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.COMMENT, CommentSnippet::class.java, cachingOptions) }
    }

    public override fun loadComments(ids: List<String>): PageableRequest<Comment> = loadComments(ids, null)

    /** Loads a list of [Comment] with the provided list of [ids]. */
    public override fun loadComments(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Comment> {
        // The pager receives the raw id list, including ids that are not numeric; the filtering
        // happens only later, inside RemoteDataSource, for ids that actually go to the server.
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.COMMENT, Comment::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.COMMENT, Comment::class.java, cachingOptions) }
    }

    /**
     * Result order always follows the requested ids, not the order in which answers arrive. Asking
     * for [3, 1, 2] returns condition 3, then 1, then 2, whichever block or cache delivered each
     * of them. A condition id listed twice appears twice.
     */
    public override fun loadCondition(id: String): BaseRequest<Condition> = loadCondition(id, null)

    /** Loads a [Condition] with the provided [id]. */
    public override fun loadCondition(id: String, cachingOptions: CachingOptions?): BaseRequest<Condition> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.CONDITION, Condition::class.java, cachingOptions)

    public override fun loadConditionSnippet(id: String): BaseRequest<ConditionSnippet> = loadConditionSnippet(id, null)

    /** Loads a [ConditionSnippet] with the provided [id]. */
    public override fun loadConditionSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ConditionSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.CONDITION, ConditionSnippet::class.java, cachingOptions)

    public override fun loadConditionSnippets(ids: List<String>): PageableRequest<ConditionSnippet> = loadConditionSnippets(ids, null)

    /** Loads a list of [ConditionSnippet] with the provided list of [ids]. */
    public override fun loadConditionSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ConditionSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.CONDITION, ConditionSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.CONDITION, ConditionSnippet::class.java, cachingOptions) }
    }

    public override fun loadConditions(ids: List<String>): PageableRequest<Condition> = loadConditions(ids, null)

    /** Loads a list of [Condition] with the provided list of [ids]. */
    public override fun loadConditions(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Condition> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.CONDITION, Condition::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.CONDITION, Condition::class.java, cachingOptions) }
    }

    /**
     * Bound to CROSS_COUNTRY_SKI_RUN. With caching options that carry an objectCache,
     * RemoteDataSource first runs objectCache.load inside a block request and asks the server only
     * for the ids that cache lacked. Options without an objectCache behave like the null passed by
     * these short overloads.
     */
    public override fun loadCrossCountrySkiRun(id: String): BaseRequest<CrossCountrySkiRun> = loadCrossCountrySkiRun(id, null)

    /** Loads a [CrossCountrySkiRun] with the provided [id]. */
    public override fun loadCrossCountrySkiRun(id: String, cachingOptions: CachingOptions?): BaseRequest<CrossCountrySkiRun> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.CROSS_COUNTRY_SKI_RUN, CrossCountrySkiRun::class.java, cachingOptions)

    public override fun loadCrossCountrySkiRunSnippet(id: String): BaseRequest<CrossCountrySkiRunSnippet> = loadCrossCountrySkiRunSnippet(id, null)

    /** Loads a [CrossCountrySkiRunSnippet] with the provided [id]. */
    public override fun loadCrossCountrySkiRunSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<CrossCountrySkiRunSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.CROSS_COUNTRY_SKI_RUN, CrossCountrySkiRunSnippet::class.java, cachingOptions)

    public override fun loadCrossCountrySkiRunSnippets(ids: List<String>): PageableRequest<CrossCountrySkiRunSnippet> = loadCrossCountrySkiRunSnippets(ids, null)

    /** Loads a list of [CrossCountrySkiRunSnippet] with the provided list of [ids]. */
    public override fun loadCrossCountrySkiRunSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CrossCountrySkiRunSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.CROSS_COUNTRY_SKI_RUN, CrossCountrySkiRunSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.CROSS_COUNTRY_SKI_RUN, CrossCountrySkiRunSnippet::class.java, cachingOptions) }
    }

    public override fun loadCrossCountrySkiRuns(ids: List<String>): PageableRequest<CrossCountrySkiRun> = loadCrossCountrySkiRuns(ids, null)

    /** Loads a list of [CrossCountrySkiRun] with the provided list of [ids]. */
    public override fun loadCrossCountrySkiRuns(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CrossCountrySkiRun> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.CROSS_COUNTRY_SKI_RUN, CrossCountrySkiRun::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.CROSS_COUNTRY_SKI_RUN, CrossCountrySkiRun::class.java, cachingOptions) }
    }

    /**
     * The remote loader merges server blocks one after another. Each block's request is chained
     * onto the previous one and needs its result, so with custom pages split into three blocks the
     * second request is built only after the first has delivered. A block answer without contents
     * adds nothing to the list instead of breaking the chain.
     */
    public override fun loadCustomPage(id: String): BaseRequest<CustomPage> = loadCustomPage(id, null)

    /** Loads a [CustomPage] with the provided [id]. */
    public override fun loadCustomPage(id: String, cachingOptions: CachingOptions?): BaseRequest<CustomPage> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.CUSTOM_PAGE, CustomPage::class.java, cachingOptions)

    public override fun loadCustomPageSnippet(id: String): BaseRequest<CustomPageSnippet> = loadCustomPageSnippet(id, null)

    /** Loads a [CustomPageSnippet] with the provided [id]. */
    public override fun loadCustomPageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<CustomPageSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.CUSTOM_PAGE, CustomPageSnippet::class.java, cachingOptions)

    public override fun loadCustomPageSnippets(ids: List<String>): PageableRequest<CustomPageSnippet> = loadCustomPageSnippets(ids, null)

    /** Loads a list of [CustomPageSnippet] with the provided list of [ids]. */
    public override fun loadCustomPageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CustomPageSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.CUSTOM_PAGE, CustomPageSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.CUSTOM_PAGE, CustomPageSnippet::class.java, cachingOptions) }
    }

    public override fun loadCustomPages(ids: List<String>): PageableRequest<CustomPage> = loadCustomPages(ids, null)

    /** Loads a list of [CustomPage] with the provided list of [ids]. */
    public override fun loadCustomPages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CustomPage> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.CUSTOM_PAGE, CustomPage::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.CUSTOM_PAGE, CustomPage::class.java, cachingOptions) }
    }

    /**
     * For documents, the server path is contents, then the DOCUMENT raw value, then the
     * comma-joined ids, with display taken from the DisplayOption. For a snippet load of ids 4 and
     * 9 sent in one block, that last segment is 4,9.
     */
    public override fun loadDocument(id: String): BaseRequest<Document> = loadDocument(id, null)

    /** Loads a [Document] with the provided [id]. */
    public override fun loadDocument(id: String, cachingOptions: CachingOptions?): BaseRequest<Document> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.DOCUMENT, Document::class.java, cachingOptions)

    public override fun loadDocumentSnippet(id: String): BaseRequest<DocumentSnippet> = loadDocumentSnippet(id, null)

    /** Loads a [DocumentSnippet] with the provided [id]. */
    public override fun loadDocumentSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<DocumentSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.DOCUMENT, DocumentSnippet::class.java, cachingOptions)

    public override fun loadDocumentSnippets(ids: List<String>): PageableRequest<DocumentSnippet> = loadDocumentSnippets(ids, null)

    /** Loads a list of [DocumentSnippet] with the provided list of [ids]. */
    public override fun loadDocumentSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<DocumentSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.DOCUMENT, DocumentSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.DOCUMENT, DocumentSnippet::class.java, cachingOptions) }
    }

    public override fun loadDocuments(ids: List<String>): PageableRequest<Document> = loadDocuments(ids, null)

    /** Loads a list of [Document] with the provided list of [ids]. */
    public override fun loadDocuments(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Document> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.DOCUMENT, Document::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.DOCUMENT, Document::class.java, cachingOptions) }
    }

    /**
     * The remote loader may be reached twice for one event load. This happens when a configured
     * contentsDataSource delegates part of the list to its default, and loadIntern then calls the
     * loader again for ids still uncovered. Both times it uses the same EVENT type and caching
     * options.
     */
    public override fun loadEvent(id: String): BaseRequest<Event> = loadEvent(id, null)

    /** Loads a [Event] with the provided [id]. */
    public override fun loadEvent(id: String, cachingOptions: CachingOptions?): BaseRequest<Event> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.EVENT, Event::class.java, cachingOptions)

    public override fun loadEventSnippet(id: String): BaseRequest<EventSnippet> = loadEventSnippet(id, null)

    /** Loads a [EventSnippet] with the provided [id]. */
    public override fun loadEventSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<EventSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.EVENT, EventSnippet::class.java, cachingOptions)

    public override fun loadEventSnippets(ids: List<String>): PageableRequest<EventSnippet> = loadEventSnippets(ids, null)

    /** Loads a list of [EventSnippet] with the provided list of [ids]. */
    public override fun loadEventSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<EventSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.EVENT, EventSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.EVENT, EventSnippet::class.java, cachingOptions) }
    }

    public override fun loadEvents(ids: List<String>): PageableRequest<Event> = loadEvents(ids, null)

    /** Loads a list of [Event] with the provided list of [ids]. */
    public override fun loadEvents(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Event> {
        // Here it is whatever id list the pager asks for. It flows through the whole
        // source-then-cache-then-server path again, so each page repeats the configured source
        // lookup for its own ids.
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.EVENT, Event::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.EVENT, Event::class.java, cachingOptions) }
    }

    /**
     * Facility methods are declared in a different order from most types: verbose single, verbose
     * list, snippet single, snippet list. Each still maps onto loadIntern with FACILITY and the
     * matching class.
     */
    public override fun loadFacility(id: String): BaseRequest<Facility> = loadFacility(id, null)

    /** Loads a [Facility] with the provided [id]. */
    public override fun loadFacility(id: String, cachingOptions: CachingOptions?): BaseRequest<Facility> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.FACILITY, Facility::class.java, cachingOptions)

    public override fun loadFacilities(ids: List<String>): PageableRequest<Facility> = loadFacilities(ids, null)

    /** Loads a list of [Facility] with the provided list of [ids]. */
    public override fun loadFacilities(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Facility> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.FACILITY, Facility::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.FACILITY, Facility::class.java, cachingOptions) }
    }

    public override fun loadFacilitySnippet(id: String): BaseRequest<FacilitySnippet> = loadFacilitySnippet(id, null)

    /** Loads a [FacilitySnippet] with the provided [id]. */
    public override fun loadFacilitySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<FacilitySnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.FACILITY, FacilitySnippet::class.java, cachingOptions)

    public override fun loadFacilitySnippets(ids: List<String>): PageableRequest<FacilitySnippet> = loadFacilitySnippets(ids, null)

    /** Loads a list of [FacilitySnippet] with the provided list of [ids]. */
    public override fun loadFacilitySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<FacilitySnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.FACILITY, FacilitySnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.FACILITY, FacilitySnippet::class.java, cachingOptions) }
    }

    /**
     * Same layout as facilities. loadGastronomies with an empty id list gives an empty list
     * underneath the pager, because the final step of every path maps over the requested ids.
     */
    public override fun loadGastronomy(id: String): BaseRequest<Gastronomy> = loadGastronomy(id, null)

    /** Loads a [Gastronomy] with the provided [id]. */
    public override fun loadGastronomy(id: String, cachingOptions: CachingOptions?): BaseRequest<Gastronomy> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.GASTRONOMY, Gastronomy::class.java, cachingOptions)

    public override fun loadGastronomies(ids: List<String>): PageableRequest<Gastronomy> = loadGastronomies(ids, null)

    /** Loads a list of [Gastronomy] with the provided list of [ids]. */
    public override fun loadGastronomies(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Gastronomy> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.GASTRONOMY, Gastronomy::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.GASTRONOMY, Gastronomy::class.java, cachingOptions) }
    }

    public override fun loadGastronomySnippet(id: String): BaseRequest<GastronomySnippet> = loadGastronomySnippet(id, null)

    /** Loads a [GastronomySnippet] with the provided [id]. */
    public override fun loadGastronomySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<GastronomySnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.GASTRONOMY, GastronomySnippet::class.java, cachingOptions)

    public override fun loadGastronomySnippets(ids: List<String>): PageableRequest<GastronomySnippet> = loadGastronomySnippets(ids, null)

    /** Loads a list of [GastronomySnippet] with the provided list of [ids]. */
    public override fun loadGastronomySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<GastronomySnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.GASTRONOMY, GastronomySnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.GASTRONOMY, GastronomySnippet::class.java, cachingOptions) }
    }

    /**
     * Passing cachingOptions for guides affects three places. It drives the object cache lookup in
     * RemoteDataSource, it is handed unchanged to the configured contentsDataSource, and it goes
     * to createRequest for each server block.
     */
    public override fun loadGuide(id: String): BaseRequest<Guide> = loadGuide(id, null)

    /** Loads a [Guide] with the provided [id]. */
    public override fun loadGuide(id: String, cachingOptions: CachingOptions?): BaseRequest<Guide> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.GUIDE, Guide::class.java, cachingOptions)

    public override fun loadGuideSnippet(id: String): BaseRequest<GuideSnippet> = loadGuideSnippet(id, null)

    /** Loads a [GuideSnippet] with the provided [id]. */
    public override fun loadGuideSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<GuideSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.GUIDE, GuideSnippet::class.java, cachingOptions)

    public override fun loadGuideSnippets(ids: List<String>): PageableRequest<GuideSnippet> = loadGuideSnippets(ids, null)

    /** Loads a list of [GuideSnippet] with the provided list of [ids]. */
    public override fun loadGuideSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<GuideSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.GUIDE, GuideSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.GUIDE, GuideSnippet::class.java, cachingOptions) }
    }

    public override fun loadGuides(ids: List<String>): PageableRequest<Guide> = loadGuides(ids, null)

    /** Loads a list of [Guide] with the provided list of [ids]. */
    public override fun loadGuides(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Guide> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.GUIDE, Guide::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.GUIDE, Guide::class.java, cachingOptions) }
    }

    /**
     * Hut snippet and verbose loads for the same id are separate requests with different display
     * values and class types. Nothing here shares one form with the other or converts between
     * them.
     */
    public override fun loadHut(id: String): BaseRequest<Hut> = loadHut(id, null)

    /** Loads a [Hut] with the provided [id]. */
    public override fun loadHut(id: String, cachingOptions: CachingOptions?): BaseRequest<Hut> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.HUT, Hut::class.java, cachingOptions)

    public override fun loadHutSnippet(id: String): BaseRequest<HutSnippet> = loadHutSnippet(id, null)

    /** Loads a [HutSnippet] with the provided [id]. */
    public override fun loadHutSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<HutSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.HUT, HutSnippet::class.java, cachingOptions)

    public override fun loadHutSnippets(ids: List<String>): PageableRequest<HutSnippet> = loadHutSnippets(ids, null)

    /** Loads a list of [HutSnippet] with the provided list of [ids]. */
    public override fun loadHutSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<HutSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.HUT, HutSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.HUT, HutSnippet::class.java, cachingOptions) }
    }

    public override fun loadHuts(ids: List<String>): PageableRequest<Hut> = loadHuts(ids, null)

    /** Loads a list of [Hut] with the provided list of [ids]. */
    public override fun loadHuts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Hut> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.HUT, Hut::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.HUT, Hut::class.java, cachingOptions) }
    }

    /**
     * An image id listed twice returns that image twice, since each requested id looks up its
     * first matching item. Without a configured source or object cache, missingIds is the id list
     * itself, so the duplicate is also sent to the server, because prepareIdListBlocks filters by
     * pattern only.
     */
    public override fun loadImage(id: String): BaseRequest<Image> = loadImage(id, null)

    /** Loads a [Image] with the provided [id]. */
    public override fun loadImage(id: String, cachingOptions: CachingOptions?): BaseRequest<Image> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.IMAGE, Image::class.java, cachingOptions)

    public override fun loadImageSnippet(id: String): BaseRequest<ImageSnippet> = loadImageSnippet(id, null)

    /** Loads a [ImageSnippet] with the provided [id]. */
    public override fun loadImageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ImageSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.IMAGE, ImageSnippet::class.java, cachingOptions)

    public override fun loadImageSnippets(ids: List<String>): PageableRequest<ImageSnippet> = loadImageSnippets(ids, null)

    /** Loads a list of [ImageSnippet] with the provided list of [ids]. */
    public override fun loadImageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ImageSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.IMAGE, ImageSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.IMAGE, ImageSnippet::class.java, cachingOptions) }
    }

    public override fun loadImages(ids: List<String>): PageableRequest<Image> = loadImages(ids, null)

    /** Loads a list of [Image] with the provided list of [ids]. */
    public override fun loadImages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Image> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.IMAGE, Image::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.IMAGE, Image::class.java, cachingOptions) }
    }

    /**
     * Knowledge pages are decoded as KnowledgePage or KnowledgePageSnippet, but the class only
     * steers Jackson. The object cache lookup receives just the ids, the display option and the
     * caching options. It is not told the OoiType or the wanted class.
     */
    public override fun loadKnowledgePage(id: String): BaseRequest<KnowledgePage> = loadKnowledgePage(id, null)

    /** Loads a [KnowledgePage] with the provided [id]. */
    public override fun loadKnowledgePage(id: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePage> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.KNOWLEDGE_PAGE, KnowledgePage::class.java, cachingOptions)

    public override fun loadKnowledgePageSnippet(id: String): BaseRequest<KnowledgePageSnippet> = loadKnowledgePageSnippet(id, null)

    /** Loads a [KnowledgePageSnippet] with the provided [id]. */
    public override fun loadKnowledgePageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePageSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.KNOWLEDGE_PAGE, KnowledgePageSnippet::class.java, cachingOptions)

    public override fun loadKnowledgePageSnippets(ids: List<String>): PageableRequest<KnowledgePageSnippet> = loadKnowledgePageSnippets(ids, null)

    /** Loads a list of [KnowledgePageSnippet] with the provided list of [ids]. */
    public override fun loadKnowledgePageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<KnowledgePageSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.KNOWLEDGE_PAGE, KnowledgePageSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.KNOWLEDGE_PAGE, KnowledgePageSnippet::class.java, cachingOptions) }
    }

    public override fun loadKnowledgePages(ids: List<String>): PageableRequest<KnowledgePage> = loadKnowledgePages(ids, null)

    /** Loads a list of [KnowledgePage] with the provided list of [ids]. */
    public override fun loadKnowledgePages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<KnowledgePage> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.KNOWLEDGE_PAGE, KnowledgePage::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.KNOWLEDGE_PAGE, KnowledgePage::class.java, cachingOptions) }
    }

    /**
     * For landing pages, the digit check requires at least one digit, so an empty id string is
     * never sent to the server. An id such as 0012 passes unchanged, and a returned item must
     * carry exactly the string 0012 as its id to appear in the result.
     */
    public override fun loadLandingPage(id: String): BaseRequest<LandingPage> = loadLandingPage(id, null)

    /** Loads a [LandingPage] with the provided [id]. */
    public override fun loadLandingPage(id: String, cachingOptions: CachingOptions?): BaseRequest<LandingPage> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.LANDING_PAGE, LandingPage::class.java, cachingOptions)

    public override fun loadLandingPageSnippet(id: String): BaseRequest<LandingPageSnippet> = loadLandingPageSnippet(id, null)

    /** Loads a [LandingPageSnippet] with the provided [id]. */
    public override fun loadLandingPageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LandingPageSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.LANDING_PAGE, LandingPageSnippet::class.java, cachingOptions)

    public override fun loadLandingPageSnippets(ids: List<String>): PageableRequest<LandingPageSnippet> = loadLandingPageSnippets(ids, null)

    /** Loads a list of [LandingPageSnippet] with the provided list of [ids]. */
    public override fun loadLandingPageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LandingPageSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.LANDING_PAGE, LandingPageSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.LANDING_PAGE, LandingPageSnippet::class.java, cachingOptions) }
    }

    public override fun loadLandingPages(ids: List<String>): PageableRequest<LandingPage> = loadLandingPages(ids, null)

    /** Loads a list of [LandingPage] with the provided list of [ids]. */
    public override fun loadLandingPages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LandingPage> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.LANDING_PAGE, LandingPage::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.LANDING_PAGE, LandingPage::class.java, cachingOptions) }
    }

    /**
     * Literature has no plural name. The list loaders below are further overloads of
     * loadLiterature, told apart by taking List<String> instead of String. The single forms return
     * BaseRequest and the list forms return PageableRequest.
     */
    public override fun loadLiterature(id: String): BaseRequest<Literature> = loadLiterature(id, null)

    /** Loads a [Literature] with the provided [id]. */
    public override fun loadLiterature(id: String, cachingOptions: CachingOptions?): BaseRequest<Literature> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.LITERATURE, Literature::class.java, cachingOptions)

    public override fun loadLiteratureSnippet(id: String): BaseRequest<LiteratureSnippet> = loadLiteratureSnippet(id, null)

    /** Loads a [LiteratureSnippet] with the provided [id]. */
    public override fun loadLiteratureSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LiteratureSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.LITERATURE, LiteratureSnippet::class.java, cachingOptions)

    public override fun loadLiteratureSnippets(ids: List<String>): PageableRequest<LiteratureSnippet> = loadLiteratureSnippets(ids, null)

    /** Loads a list of [LiteratureSnippet] with the provided list of [ids]. */
    public override fun loadLiteratureSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LiteratureSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.LITERATURE, LiteratureSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.LITERATURE, LiteratureSnippet::class.java, cachingOptions) }
    }

    /**
     * List overload of loadLiterature. A call with a list resolves here even though the name
     * matches the single-item loader above.
     */
    public override fun loadLiterature(ids: List<String>): PageableRequest<Literature> = loadLiterature(ids, null)

    /** Loads a list of [Literature] with the provided list of [ids]. */
    public override fun loadLiterature(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Literature> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.LITERATURE, Literature::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.LITERATURE, Literature::class.java, cachingOptions) }
    }

    /**
     * A configured data source result counts as complete only when every requested id is covered.
     * A source that knows 4 of 5 lodging ids still causes one remote load for the fifth, and that
     * remote load checks the object cache again before going to the server.
     */
    public override fun loadLodging(id: String): BaseRequest<Lodging> = loadLodging(id, null)

    /** Loads a [Lodging] with the provided [id]. */
    public override fun loadLodging(id: String, cachingOptions: CachingOptions?): BaseRequest<Lodging> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.LODGING, Lodging::class.java, cachingOptions)

    public override fun loadLodgingSnippet(id: String): BaseRequest<LodgingSnippet> = loadLodgingSnippet(id, null)

    /** Loads a [LodgingSnippet] with the provided [id]. */
    public override fun loadLodgingSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LodgingSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.LODGING, LodgingSnippet::class.java, cachingOptions)

    public override fun loadLodgingSnippets(ids: List<String>): PageableRequest<LodgingSnippet> = loadLodgingSnippets(ids, null)

    /** Loads a list of [LodgingSnippet] with the provided list of [ids]. */
    public override fun loadLodgingSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LodgingSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.LODGING, LodgingSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.LODGING, LodgingSnippet::class.java, cachingOptions) }
    }

    public override fun loadLodgings(ids: List<String>): PageableRequest<Lodging> = loadLodgings(ids, null)

    /** Loads a list of [Lodging] with the provided list of [ids]. */
    public override fun loadLodgings(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Lodging> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.LODGING, Lodging::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.LODGING, Lodging::class.java, cachingOptions) }
    }

    /**
     * Cached items and server items are combined only at the end of one request chain. The caller
     * receives the merged, sorted list of lifts once, after the last block, not one list per
     * block.
     */
    public override fun loadMountainLift(id: String): BaseRequest<MountainLift> = loadMountainLift(id, null)

    /** Loads a [MountainLift] with the provided [id]. */
    public override fun loadMountainLift(id: String, cachingOptions: CachingOptions?): BaseRequest<MountainLift> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.MOUNTAIN_LIFT, MountainLift::class.java, cachingOptions)

    public override fun loadMountainLiftSnippet(id: String): BaseRequest<MountainLiftSnippet> = loadMountainLiftSnippet(id, null)

    /** Loads a [MountainLiftSnippet] with the provided [id]. */
    public override fun loadMountainLiftSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<MountainLiftSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.MOUNTAIN_LIFT, MountainLiftSnippet::class.java, cachingOptions)

    public override fun loadMountainLiftSnippets(ids: List<String>): PageableRequest<MountainLiftSnippet> = loadMountainLiftSnippets(ids, null)

    /** Loads a list of [MountainLiftSnippet] with the provided list of [ids]. */
    public override fun loadMountainLiftSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<MountainLiftSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.MOUNTAIN_LIFT, MountainLiftSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.MOUNTAIN_LIFT, MountainLiftSnippet::class.java, cachingOptions) }
    }

    public override fun loadMountainLifts(ids: List<String>): PageableRequest<MountainLift> = loadMountainLifts(ids, null)

    /** Loads a list of [MountainLift] with the provided list of [ids]. */
    public override fun loadMountainLifts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<MountainLift> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.MOUNTAIN_LIFT, MountainLift::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.MOUNTAIN_LIFT, MountainLift::class.java, cachingOptions) }
    }

    /**
     * Offer loaders fix OFFER and never pass a null type. Only the generic Ooi loaders below leave
     * the type open.
     */
    public override fun loadOffer(id: String): BaseRequest<Offer> = loadOffer(id, null)

    /** Loads a [Offer] with the provided [id]. */
    public override fun loadOffer(id: String, cachingOptions: CachingOptions?): BaseRequest<Offer> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.OFFER, Offer::class.java, cachingOptions)

    public override fun loadOfferSnippet(id: String): BaseRequest<OfferSnippet> = loadOfferSnippet(id, null)

    /** Loads a [OfferSnippet] with the provided [id]. */
    public override fun loadOfferSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OfferSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.OFFER, OfferSnippet::class.java, cachingOptions)

    public override fun loadOfferSnippets(ids: List<String>): PageableRequest<OfferSnippet> = loadOfferSnippets(ids, null)

    /** Loads a list of [OfferSnippet] with the provided list of [ids]. */
    public override fun loadOfferSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OfferSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.OFFER, OfferSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.OFFER, OfferSnippet::class.java, cachingOptions) }
    }

    public override fun loadOffers(ids: List<String>): PageableRequest<Offer> = loadOffers(ids, null)

    /** Loads a list of [Offer] with the provided list of [ids]. */
    public override fun loadOffers(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Offer> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.OFFER, Offer::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.OFFER, Offer::class.java, cachingOptions) }
    }

    /**
     * Generic loaders. With a null type the server path has no type segment, just contents
     * followed by the ids, and the answer is read as OoiDetailed. loadOoi with only an id passes
     * null for both the type and the caching options.
     */
    public override fun loadOoi(id: String): BaseRequest<OoiDetailed> = loadOoi(id, null, null)

    /**
     * This overload and the next both take a nullable second parameter. In Kotlin a bare null in
     * that position is ambiguous and needs a typed value, such as null cast to OoiType?.
     */
    public override fun loadOoi(id: String, type: OoiType?): BaseRequest<OoiDetailed> = loadOoi(id, type, null)

    public override fun loadOoi(id: String, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed> = loadOoi(id, null, cachingOptions)

    /** Loads a [OoiDetailed] with the provided [type] and [id]. */
    public override fun loadOoi(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed> =
        loadIntern(id, DisplayOption.VERBOSE, type, OoiDetailed::class.java, cachingOptions)

    /**
     * Snippet counterpart of loadOoi. It decodes into OoiSnippet, which is also the upper bound
     * every class given to loadIntern must meet.
     */
    public override fun loadOoiSnippet(id: String): BaseRequest<OoiSnippet> = loadOoiSnippet(id, null, null)

    public override fun loadOoiSnippet(id: String, type: OoiType?): BaseRequest<OoiSnippet> = loadOoiSnippet(id, type, null)

    public override fun loadOoiSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OoiSnippet> = loadOoiSnippet(id, null, cachingOptions)

    /** Loads a [OoiSnippet] with the provided [type] and [id]. */
    public override fun loadOoiSnippet(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, type, OoiSnippet::class.java, cachingOptions)

    public override fun loadOoiSnippets(ids: List<String>): PageableRequest<OoiSnippet> = loadOoiSnippets(ids, null, null)

    public override fun loadOoiSnippets(ids: List<String>, type: OoiType?): PageableRequest<OoiSnippet> = loadOoiSnippets(ids, type, null)

    public override fun loadOoiSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> = loadOoiSnippets(ids, null, cachingOptions)

    /** Loads a list of [OoiSnippet] with the provided list of [ids]. */
    public override fun loadOoiSnippets(ids: List<String>, type: OoiType?, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
        // type is captured by the pager function, so every page uses the same type segment, or
        // none, exactly as the first request did.
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, type, OoiSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, type, OoiSnippet::class.java, cachingOptions) }
    }

    /**
     * With a null type this loads a verbose list of mixed content types. Each item is deserialized
     * as OoiDetailed through the type reference built from OoiDetailed::class.java.
     */
    public override fun loadOois(ids: List<String>): PageableRequest<OoiDetailed> = loadOois(ids, null, null)

    public override fun loadOois(ids: List<String>, type: OoiType?): PageableRequest<OoiDetailed> = loadOois(ids, type, null)

    public override fun loadOois(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> = loadOois(ids, null, cachingOptions)

    /** Loads a list of [OoiDetailed] with the provided [type] and [ids]. */
    public override fun loadOois(ids: List<String>, type: OoiType?, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, type, OoiDetailed::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, type, OoiDetailed::class.java, cachingOptions) }
    }

    /**
     * Items returned by a cache or configured source under ids that were not requested are
     * dropped. Only items whose id equals a requested organization id survive the final mapping.
     */
    public override fun loadOrganization(id: String): BaseRequest<Organization> = loadOrganization(id, null)

    /** Loads a [Organization] with the provided [id]. */
    public override fun loadOrganization(id: String, cachingOptions: CachingOptions?): BaseRequest<Organization> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.ORGANIZATION, Organization::class.java, cachingOptions)

    public override fun loadOrganizationSnippet(id: String): BaseRequest<OrganizationSnippet> = loadOrganizationSnippet(id, null)

    /** Loads a [OrganizationSnippet] with the provided [id]. */
    public override fun loadOrganizationSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OrganizationSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.ORGANIZATION, OrganizationSnippet::class.java, cachingOptions)

    public override fun loadOrganizationSnippets(ids: List<String>): PageableRequest<OrganizationSnippet> = loadOrganizationSnippets(ids, null)

    /** Loads a list of [OrganizationSnippet] with the provided list of [ids]. */
    public override fun loadOrganizationSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OrganizationSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.ORGANIZATION, OrganizationSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.ORGANIZATION, OrganizationSnippet::class.java, cachingOptions) }
    }

    public override fun loadOrganizations(ids: List<String>): PageableRequest<Organization> = loadOrganizations(ids, null)

    /** Loads a list of [Organization] with the provided list of [ids]. */
    public override fun loadOrganizations(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Organization> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.ORGANIZATION, Organization::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.ORGANIZATION, Organization::class.java, cachingOptions) }
    }

    /**
     * The caching options given to POI loaders are the same object handed to createRequest for
     * every block. They are not copied or altered on the way.
     */
    public override fun loadPoi(id: String): BaseRequest<Poi> = loadPoi(id, null)

    /** Loads a [Poi] with the provided [id]. */
    public override fun loadPoi(id: String, cachingOptions: CachingOptions?): BaseRequest<Poi> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.POI, Poi::class.java, cachingOptions)

    public override fun loadPoiSnippet(id: String): BaseRequest<PoiSnippet> = loadPoiSnippet(id, null)

    /** Loads a [PoiSnippet] with the provided [id]. */
    public override fun loadPoiSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<PoiSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.POI, PoiSnippet::class.java, cachingOptions)

    public override fun loadPoiSnippets(ids: List<String>): PageableRequest<PoiSnippet> = loadPoiSnippets(ids, null)

    /** Loads a list of [PoiSnippet] with the provided list of [ids]. */
    public override fun loadPoiSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<PoiSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.POI, PoiSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.POI, PoiSnippet::class.java, cachingOptions) }
    }

    public override fun loadPois(ids: List<String>): PageableRequest<Poi> = loadPois(ids, null)

    /** Loads a list of [Poi] with the provided list of [ids]. */
    public override fun loadPois(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Poi> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.POI, Poi::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.POI, Poi::class.java, cachingOptions) }
    }

    /**
     * For regions, the pager function and the first request share the caching options captured
     * from the outer call, so a later page cannot switch to different options.
     */
    public override fun loadRegion(id: String): BaseRequest<Region> = loadRegion(id, null)

    /** Loads a [Region] with the provided [id]. */
    public override fun loadRegion(id: String, cachingOptions: CachingOptions?): BaseRequest<Region> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.REGION, Region::class.java, cachingOptions)

    public override fun loadRegionSnippet(id: String): BaseRequest<RegionSnippet> = loadRegionSnippet(id, null)

    /** Loads a [RegionSnippet] with the provided [id]. */
    public override fun loadRegionSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<RegionSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.REGION, RegionSnippet::class.java, cachingOptions)

    public override fun loadRegionSnippets(ids: List<String>): PageableRequest<RegionSnippet> = loadRegionSnippets(ids, null)

    /** Loads a list of [RegionSnippet] with the provided list of [ids]. */
    public override fun loadRegionSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<RegionSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.REGION, RegionSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.REGION, RegionSnippet::class.java, cachingOptions) }
    }

    public override fun loadRegions(ids: List<String>): PageableRequest<Region> = loadRegions(ids, null)

    /** Loads a list of [Region] with the provided list of [ids]. */
    public override fun loadRegions(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Region> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.REGION, Region::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.REGION, Region::class.java, cachingOptions) }
    }

    /**
     * Uses OoiType.SKIRESORT, spelled without an inner underscore, unlike the SKI_RUN used by the
     * slope loaders further down. Both names are taken from OoiType as they stand.
     */
    public override fun loadSkiResort(id: String): BaseRequest<SkiResort> = loadSkiResort(id, null)

    /** Loads a [SkiResort] with the provided [id]. */
    public override fun loadSkiResort(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiResort> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.SKIRESORT, SkiResort::class.java, cachingOptions)

    public override fun loadSkiResortSnippet(id: String): BaseRequest<SkiResortSnippet> = loadSkiResortSnippet(id, null)

    /** Loads a [SkiResortSnippet] with the provided [id]. */
    public override fun loadSkiResortSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiResortSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.SKIRESORT, SkiResortSnippet::class.java, cachingOptions)

    public override fun loadSkiResortSnippets(ids: List<String>): PageableRequest<SkiResortSnippet> = loadSkiResortSnippets(ids, null)

    /** Loads a list of [SkiResortSnippet] with the provided list of [ids]. */
    public override fun loadSkiResortSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiResortSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.SKIRESORT, SkiResortSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.SKIRESORT, SkiResortSnippet::class.java, cachingOptions) }
    }

    public override fun loadSkiResorts(ids: List<String>): PageableRequest<SkiResort> = loadSkiResorts(ids, null)

    /** Loads a list of [SkiResort] with the provided list of [ids]. */
    public override fun loadSkiResorts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiResort> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.SKIRESORT, SkiResort::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.SKIRESORT, SkiResort::class.java, cachingOptions) }
    }

    /**
     * Verbose and snippet loads pick their block sizes through Constants.ooiRequestBlockSize by
     * display option. The same list of sledging track ids may therefore be split into a different
     * number of server requests in each form.
     */
    public override fun loadSledgingTrack(id: String): BaseRequest<SledgingTrack> = loadSledgingTrack(id, null)

    /** Loads a [SledgingTrack] with the provided [id]. */
    public override fun loadSledgingTrack(id: String, cachingOptions: CachingOptions?): BaseRequest<SledgingTrack> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.SLEDGING_TRACK, SledgingTrack::class.java, cachingOptions)

    public override fun loadSledgingTrackSnippet(id: String): BaseRequest<SledgingTrackSnippet> = loadSledgingTrackSnippet(id, null)

    /** Loads a [SledgingTrackSnippet] with the provided [id]. */
    public override fun loadSledgingTrackSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SledgingTrackSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.SLEDGING_TRACK, SledgingTrackSnippet::class.java, cachingOptions)

    public override fun loadSledgingTrackSnippets(ids: List<String>): PageableRequest<SledgingTrackSnippet> = loadSledgingTrackSnippets(ids, null)

    /** Loads a list of [SledgingTrackSnippet] with the provided list of [ids]. */
    public override fun loadSledgingTrackSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SledgingTrackSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.SLEDGING_TRACK, SledgingTrackSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.SLEDGING_TRACK, SledgingTrackSnippet::class.java, cachingOptions) }
    }

    public override fun loadSledgingTracks(ids: List<String>): PageableRequest<SledgingTrack> = loadSledgingTracks(ids, null)

    /** Loads a list of [SledgingTrack] with the provided list of [ids]. */
    public override fun loadSledgingTracks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SledgingTrack> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.SLEDGING_TRACK, SledgingTrack::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.SLEDGING_TRACK, SledgingTrack::class.java, cachingOptions) }
    }

    /**
     * Slope loaders carry slope in their names but load SkiRun and SkiRunSnippet with
     * OoiType.SKI_RUN. No method in this class is named after ski runs.
     */
    public override fun loadSlope(id: String): BaseRequest<SkiRun> = loadSlope(id, null)

    /** Loads a [SkiRun] with the provided [id]. */
    public override fun loadSlope(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiRun> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.SKI_RUN, SkiRun::class.java, cachingOptions)

    public override fun loadSlopeSnippet(id: String): BaseRequest<SkiRunSnippet> = loadSlopeSnippet(id, null)

    /** Loads a [SkiRunSnippet] with the provided [id]. */
    public override fun loadSlopeSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiRunSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.SKI_RUN, SkiRunSnippet::class.java, cachingOptions)

    public override fun loadSlopeSnippets(ids: List<String>): PageableRequest<SkiRunSnippet> = loadSlopeSnippets(ids, null)

    /** Loads a list of [SkiRunSnippet] with the provided list of [ids]. */
    public override fun loadSlopeSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiRunSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.SKI_RUN, SkiRunSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.SKI_RUN, SkiRunSnippet::class.java, cachingOptions) }
    }

    public override fun loadSlopes(ids: List<String>): PageableRequest<SkiRun> = loadSlopes(ids, null)

    /** Loads a list of [SkiRun] with the provided list of [ids]. */
    public override fun loadSlopes(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiRun> {
        // The pager function for slopes also loads SkiRun under SKI_RUN, so a page never switches
        // type or display form.
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.SKI_RUN, SkiRun::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.SKI_RUN, SkiRun::class.java, cachingOptions) }
    }

    /**
     * Numeric trace with an objectCache holding track 11: ids [11, 12, 13] leave [12, 13] after
     * the subtraction, the server blocks fetch them, and cached [11] plus fetched [12, 13] are
     * sorted back to [11, 12, 13].
     */
    public override fun loadSnowShoeingTrack(id: String): BaseRequest<SnowShoeingTrack> = loadSnowShoeingTrack(id, null)

    /** Loads a [SnowShoeingTrack] with the provided [id]. */
    public override fun loadSnowShoeingTrack(id: String, cachingOptions: CachingOptions?): BaseRequest<SnowShoeingTrack> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.SNOW_SHOEING_TRACK, SnowShoeingTrack::class.java, cachingOptions)

    public override fun loadSnowShoeingTrackSnippet(id: String): BaseRequest<SnowShoeingTrackSnippet> = loadSnowShoeingTrackSnippet(id, null)

    /** Loads a [SnowShoeingTrackSnippet] with the provided [id]. */
    public override fun loadSnowShoeingTrackSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SnowShoeingTrackSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.SNOW_SHOEING_TRACK, SnowShoeingTrackSnippet::class.java, cachingOptions)

    public override fun loadSnowShoeingTrackSnippets(ids: List<String>): PageableRequest<SnowShoeingTrackSnippet> = loadSnowShoeingTrackSnippets(ids, null)

    /** Loads a list of [SnowShoeingTrackSnippet] with the provided list of [ids]. */
    public override fun loadSnowShoeingTrackSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SnowShoeingTrackSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.SNOW_SHOEING_TRACK, SnowShoeingTrackSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.SNOW_SHOEING_TRACK, SnowShoeingTrackSnippet::class.java, cachingOptions) }
    }

    public override fun loadSnowShoeingTracks(ids: List<String>): PageableRequest<SnowShoeingTrack> = loadSnowShoeingTracks(ids, null)

    /** Loads a list of [SnowShoeingTrack] with the provided list of [ids]. */
    public override fun loadSnowShoeingTracks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SnowShoeingTrack> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.SNOW_SHOEING_TRACK, SnowShoeingTrack::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.SNOW_SHOEING_TRACK, SnowShoeingTrack::class.java, cachingOptions) }
    }

    /**
     * Every server answer for social groups is read as Response<ContentsAnswer<SocialGroup>,
     * SocialGroup>. Only its contents list is kept by the transform in the block chain; a null
     * answer counts as no contents.
     */
    public override fun loadSocialGroup(id: String): BaseRequest<SocialGroup> = loadSocialGroup(id, null)

    /** Loads a [SocialGroup] with the provided [id]. */
    public override fun loadSocialGroup(id: String, cachingOptions: CachingOptions?): BaseRequest<SocialGroup> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.SOCIAL_GROUP, SocialGroup::class.java, cachingOptions)

    public override fun loadSocialGroupSnippet(id: String): BaseRequest<SocialGroupSnippet> = loadSocialGroupSnippet(id, null)

    /** Loads a [SocialGroupSnippet] with the provided [id]. */
    public override fun loadSocialGroupSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SocialGroupSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.SOCIAL_GROUP, SocialGroupSnippet::class.java, cachingOptions)

    public override fun loadSocialGroupSnippets(ids: List<String>): PageableRequest<SocialGroupSnippet> = loadSocialGroupSnippets(ids, null)

    /** Loads a list of [SocialGroupSnippet] with the provided list of [ids]. */
    public override fun loadSocialGroupSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SocialGroupSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.SOCIAL_GROUP, SocialGroupSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.SOCIAL_GROUP, SocialGroupSnippet::class.java, cachingOptions) }
    }

    public override fun loadSocialGroups(ids: List<String>): PageableRequest<SocialGroup> = loadSocialGroups(ids, null)

    /** Loads a list of [SocialGroup] with the provided list of [ids]. */
    public override fun loadSocialGroups(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SocialGroup> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.SOCIAL_GROUP, SocialGroup::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.SOCIAL_GROUP, SocialGroup::class.java, cachingOptions) }
    }

    /**
     * loadStories is the plural list form. Like the other lists, it hands ids to
     * createPagerRequest unchanged, so the pager sees the caller's ids, including any the server
     * step will later filter out.
     */
    public override fun loadStory(id: String): BaseRequest<Story> = loadStory(id, null)

    /** Loads a [Story] with the provided [id]. */
    public override fun loadStory(id: String, cachingOptions: CachingOptions?): BaseRequest<Story> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.STORY, Story::class.java, cachingOptions)

    public override fun loadStorySnippet(id: String): BaseRequest<StorySnippet> = loadStorySnippet(id, null)

    /** Loads a [StorySnippet] with the provided [id]. */
    public override fun loadStorySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<StorySnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.STORY, StorySnippet::class.java, cachingOptions)

    public override fun loadStorySnippets(ids: List<String>): PageableRequest<StorySnippet> = loadStorySnippets(ids, null)

    /** Loads a list of [StorySnippet] with the provided list of [ids]. */
    public override fun loadStorySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<StorySnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.STORY, StorySnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.STORY, StorySnippet::class.java, cachingOptions) }
    }

    public override fun loadStories(ids: List<String>): PageableRequest<Story> = loadStories(ids, null)

    /** Loads a list of [Story] with the provided list of [ids]. */
    public override fun loadStories(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Story> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.STORY, Story::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.STORY, Story::class.java, cachingOptions) }
    }

    /**
     * The single task form differs from a one-element loadTasks call only in its wrapping:
     * createSingleResultRequest here, the pager there. The loadIntern path underneath is the same.
     */
    public override fun loadTask(id: String): BaseRequest<Task> = loadTask(id, null)

    /** Loads a [Task] with the provided [id]. */
    public override fun loadTask(id: String, cachingOptions: CachingOptions?): BaseRequest<Task> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.TASK, Task::class.java, cachingOptions)

    public override fun loadTaskSnippet(id: String): BaseRequest<TaskSnippet> = loadTaskSnippet(id, null)

    /** Loads a [TaskSnippet] with the provided [id]. */
    public override fun loadTaskSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TaskSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.TASK, TaskSnippet::class.java, cachingOptions)

    public override fun loadTaskSnippets(ids: List<String>): PageableRequest<TaskSnippet> = loadTaskSnippets(ids, null)

    /** Loads a list of [TaskSnippet] with the provided list of [ids]. */
    public override fun loadTaskSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TaskSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.TASK, TaskSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.TASK, TaskSnippet::class.java, cachingOptions) }
    }

    public override fun loadTasks(ids: List<String>): PageableRequest<Task> = loadTasks(ids, null)

    /** Loads a list of [Task] with the provided list of [ids]. */
    public override fun loadTasks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Task> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.TASK, Task::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.TASK, Task::class.java, cachingOptions) }
    }

    /**
     * Team activities declare the list loader first. Declaration order has no effect on overload
     * resolution or on behavior.
     */
    public override fun loadTeamActivities(ids: List<String>): PageableRequest<TeamActivity> = loadTeamActivities(ids, null)

    /** Loads a list of [TeamActivity] with the provided list of [ids]. */
    public override fun loadTeamActivities(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TeamActivity> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.TEAM_ACTIVITY, TeamActivity::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.TEAM_ACTIVITY, TeamActivity::class.java, cachingOptions) }
    }

    public override fun loadTeamActivity(id: String): BaseRequest<TeamActivity> = loadTeamActivity(id, null)

    /** Loads a [TeamActivity] with the provided [id]. */
    public override fun loadTeamActivity(id: String, cachingOptions: CachingOptions?): BaseRequest<TeamActivity> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.TEAM_ACTIVITY, TeamActivity::class.java, cachingOptions)

    public override fun loadTeamActivitySnippet(id: String): BaseRequest<TeamActivitySnippet> = loadTeamActivitySnippet(id, null)

    /** Loads a [TeamActivitySnippet] with the provided [id]. */
    public override fun loadTeamActivitySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TeamActivitySnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.TEAM_ACTIVITY, TeamActivitySnippet::class.java, cachingOptions)

    public override fun loadTeamActivitySnippets(ids: List<String>): PageableRequest<TeamActivitySnippet> = loadTeamActivitySnippets(ids, null)

    /** Loads a list of [TeamActivitySnippet] with the provided list of [ids]. */
    public override fun loadTeamActivitySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TeamActivitySnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.TEAM_ACTIVITY, TeamActivitySnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.TEAM_ACTIVITY, TeamActivitySnippet::class.java, cachingOptions) }
    }

    /**
     * If a configured contentsDataSource returns a request whose result is null or an empty list,
     * that answer counts as nothing found, and all tour ids are then loaded remotely.
     */
    public override fun loadTour(id: String): BaseRequest<Tour> = loadTour(id, null)

    /** Loads a [Tour] with the provided [id]. */
    public override fun loadTour(id: String, cachingOptions: CachingOptions?): BaseRequest<Tour> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.TOUR, Tour::class.java, cachingOptions)

    public override fun loadTourSnippet(id: String): BaseRequest<TourSnippet> = loadTourSnippet(id, null)

    /** Loads a [TourSnippet] with the provided [id]. */
    public override fun loadTourSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TourSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.TOUR, TourSnippet::class.java, cachingOptions)

    public override fun loadTourSnippets(ids: List<String>): PageableRequest<TourSnippet> = loadTourSnippets(ids, null)

    /** Loads a list of [TourSnippet] with the provided list of [ids]. */
    public override fun loadTourSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TourSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.TOUR, TourSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.TOUR, TourSnippet::class.java, cachingOptions) }
    }

    public override fun loadTours(ids: List<String>): PageableRequest<Tour> = loadTours(ids, null)

    /** Loads a list of [Tour] with the provided list of [ids]. */
    public override fun loadTours(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Tour> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.TOUR, Tour::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.TOUR, Tour::class.java, cachingOptions) }
    }

    /**
     * Track ids that fail the digit check and that no configured source or object cache supplies
     * drop out silently. For example, loadTrack with id t1 and no cache ends with an empty list
     * beneath the single-result request.
     */
    public override fun loadTrack(id: String): BaseRequest<Track> = loadTrack(id, null)

    /** Loads a [Track] with the provided [id]. */
    public override fun loadTrack(id: String, cachingOptions: CachingOptions?): BaseRequest<Track> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.TRACK, Track::class.java, cachingOptions)

    public override fun loadTrackSnippet(id: String): BaseRequest<TrackSnippet> = loadTrackSnippet(id, null)

    /** Loads a [TrackSnippet] with the provided [id]. */
    public override fun loadTrackSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TrackSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.TRACK, TrackSnippet::class.java, cachingOptions)

    public override fun loadTrackSnippets(ids: List<String>): PageableRequest<TrackSnippet> = loadTrackSnippets(ids, null)

    /** Loads a list of [TrackSnippet] with the provided list of [ids]. */
    public override fun loadTrackSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TrackSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.TRACK, TrackSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.TRACK, TrackSnippet::class.java, cachingOptions) }
    }

    public override fun loadTracks(ids: List<String>): PageableRequest<Track> = loadTracks(ids, null)

    /** Loads a list of [Track] with the provided list of [ids]. */
    public override fun loadTracks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Track> {
        // Same pager wiring as every list above. The first request covers all track ids, and the
        // function rebuilds a verbose TRACK load for each page.
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.TRACK, Track::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.TRACK, Track::class.java, cachingOptions) }
    }

    /**
     * Each call builds new requests, and this class keeps no earlier results. Reuse of user data
     * therefore depends entirely on the configured source, the object cache and createRequest.
     */
    public override fun loadUser(id: String): BaseRequest<User> = loadUser(id, null)

    /** Loads a [User] with the provided [id]. */
    public override fun loadUser(id: String, cachingOptions: CachingOptions?): BaseRequest<User> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.USER, User::class.java, cachingOptions)

    public override fun loadUserSnippet(id: String): BaseRequest<UserSnippet> = loadUserSnippet(id, null)

    /** Loads a [UserSnippet] with the provided [id]. */
    public override fun loadUserSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<UserSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.USER, UserSnippet::class.java, cachingOptions)

    public override fun loadUserSnippets(ids: List<String>): PageableRequest<UserSnippet> = loadUserSnippets(ids, null)

    /** Loads a list of [UserSnippet] with the provided list of [ids]. */
    public override fun loadUserSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<UserSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.USER, UserSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.USER, UserSnippet::class.java, cachingOptions) }
    }

    public override fun loadUsers(ids: List<String>): PageableRequest<User> = loadUsers(ids, null)

    /** Loads a list of [User] with the provided list of [ids]. */
    public override fun loadUsers(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<User> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.USER, User::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.USER, User::class.java, cachingOptions) }
    }

    /**
     * The WEBCAM raw value becomes the segment between contents and the ids. For loadWebcams with
     * [8, 9], no cache, and both ids in one block, a single GET goes to that path with 8,9 as the
     * last segment.
     */
    public override fun loadWebcam(id: String): BaseRequest<Webcam> = loadWebcam(id, null)

    /** Loads a [Webcam] with the provided [id]. */
    public override fun loadWebcam(id: String, cachingOptions: CachingOptions?): BaseRequest<Webcam> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.WEBCAM, Webcam::class.java, cachingOptions)

    public override fun loadWebcamSnippet(id: String): BaseRequest<WebcamSnippet> = loadWebcamSnippet(id, null)

    /** Loads a [WebcamSnippet] with the provided [id]. */
    public override fun loadWebcamSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<WebcamSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.WEBCAM, WebcamSnippet::class.java, cachingOptions)

    public override fun loadWebcamSnippets(ids: List<String>): PageableRequest<WebcamSnippet> = loadWebcamSnippets(ids, null)

    /** Loads a list of [WebcamSnippet] with the provided list of [ids]. */
    public override fun loadWebcamSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<WebcamSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.WEBCAM, WebcamSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.WEBCAM, WebcamSnippet::class.java, cachingOptions) }
    }

    public override fun loadWebcams(ids: List<String>): PageableRequest<Webcam> = loadWebcams(ids, null)

    /** Loads a list of [Webcam] with the provided list of [ids]. */
    public override fun loadWebcams(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Webcam> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.WEBCAM, Webcam::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.WEBCAM, Webcam::class.java, cachingOptions) }
    }

    /**
     * Last typed group. Like the others, its four caching forms differ only in DisplayOption and
     * class, and its short forms differ only in passing null caching options.
     */
    public override fun loadWinterHikingTrack(id: String): BaseRequest<WinterHikingTrack> = loadWinterHikingTrack(id, null)

    /** Loads a [WinterHikingTrack] with the provided [id]. */
    public override fun loadWinterHikingTrack(id: String, cachingOptions: CachingOptions?): BaseRequest<WinterHikingTrack> =
        loadIntern(id, DisplayOption.VERBOSE, OoiType.WINTER_HIKING_TRACK, WinterHikingTrack::class.java, cachingOptions)

    public override fun loadWinterHikingTrackSnippet(id: String): BaseRequest<WinterHikingTrackSnippet> = loadWinterHikingTrackSnippet(id, null)

    /** Loads a [WinterHikingTrackSnippet] with the provided [id]. */
    public override fun loadWinterHikingTrackSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<WinterHikingTrackSnippet> =
        loadIntern(id, DisplayOption.SNIPPET, OoiType.WINTER_HIKING_TRACK, WinterHikingTrackSnippet::class.java, cachingOptions)

    public override fun loadWinterHikingTrackSnippets(ids: List<String>): PageableRequest<WinterHikingTrackSnippet> = loadWinterHikingTrackSnippets(ids, null)

    /** Loads a list of [WinterHikingTrackSnippet] with the provided list of [ids]. */
    public override fun loadWinterHikingTrackSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<WinterHikingTrackSnippet> {
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.SNIPPET, OoiType.WINTER_HIKING_TRACK, WinterHikingTrackSnippet::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.SNIPPET, OoiType.WINTER_HIKING_TRACK, WinterHikingTrackSnippet::class.java, cachingOptions) }
    }

    public override fun loadWinterHikingTracks(ids: List<String>): PageableRequest<WinterHikingTrack> = loadWinterHikingTracks(ids, null)

    /** Loads a list of [WinterHikingTrack] with the provided list of [ids]. */
    public override fun loadWinterHikingTracks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<WinterHikingTrack> {
        // Final list loader. Like every pager above, its function reuses the caller's caching
        // options and type for each page.
        return RequestFactory.createPagerRequest(
            ids,
            loadIntern(ids, DisplayOption.VERBOSE, OoiType.WINTER_HIKING_TRACK, WinterHikingTrack::class.java, cachingOptions)
        ) { loadIntern(it, DisplayOption.VERBOSE, OoiType.WINTER_HIKING_TRACK, WinterHikingTrack::class.java, cachingOptions) }
    }

    /**
     * Server-backed implementation of ContentsModule.DataSource. As an inner class it calls the
     * outer API's request helpers. loadIntern uses the single instance kept in
     * remoteContentsDataSource both as the configured source's default and as the final fallback.
     */
    inner class RemoteDataSource : ContentsModule.DataSource {

        /**
         * Offers no data source for related contents; this getter always returns null.
         */
        override val relatedDataSource: ContentsRelatedModule.DataSource? get() = null

        /**
         * Ignores defaultDataSource entirely and works in three stages. First comes an optional
         * object-cache lookup, then server requests in sequence for the ids the cache lacked, then
         * a final sort into the order of ids. A null cachingOptions, or one without an
         * objectCache, turns the first stage into an empty list, so every numeric id is fetched
         * from the server.
         */
        override fun <T : OoiSnippet> load(
            defaultDataSource: ContentsModule.DataSource?,
            ids: List<String>,
            displayOption: DisplayOption,
            type: OoiType?,
            classType: Class<T>,
            cachingOptions: CachingOptions?
        ): BaseRequest<List<T>> {
            // Nullable so that the fallback below can fill it when no object cache is present. Its
            // value type allows a null list, which the chain treats like an empty one.
            var cachingRequest: BaseRequest<List<T>?>? = null

            // Read once into a local so the check below smart-casts it, and the lambda captures
            // that same value.
            val objectCache = cachingOptions?.objectCache
            // Both must be non-null, so that objectCache.load below can receive cachingOptions as
            // a non-null argument.
            if (cachingOptions != null && objectCache != null) {
                // Wraps the cache lookup in a block request so its result flows into the same
                // chain as the server requests.
                cachingRequest = createBlockRequest {
                    // The lookup sees the full id list, not only numeric ids; the digit filter
                    // applies later, and only to ids that go to the server.
                    objectCache.load(ids, displayOption, cachingOptions)
                }
            }

            // No object cache, so the chain starts from an empty cached list instead.
            if (cachingRequest == null) {
                cachingRequest = RequestFactory.createResultRequest(emptyList<T>())
            }

            // The !! cannot fail because both branches above leave a value in cachingRequest.
            // cachedItems may still be null, and that is handled like an empty list.
            return cachingRequest!!.chainOptional { cachedItems ->
                // Load the ids the cache could not deliver from the server, one block of ids after the other
                val missingIds = if (cachedItems.isNullOrEmpty()) ids
                else CollectionUtils.subtraction(ids, CollectionUtils.asIdSet(cachedItems), true).toList()
                // Seeds the fold with the cached items. When there are no blocks the request
                // yields just those items; otherwise each block appends its answer after them.
                val initialRequest: BaseRequest<List<T>> = RequestFactory.createResultRequest(cachedItems.orEmpty())
                // fold chains one request per id block onto the previous one, and loadedItems is
                // the running list of cached items plus earlier blocks. Example: cached [5] and
                // blocks [1, 2] and [3] give [5], then [5, 1, 2], then [5, 1, 2, 3], if the server
                // returns every id. Each block goes out as one GET whose path holds the ids joined
                // by commas.
                val loadRequest = prepareIdListBlocks(missingIds, displayOption).fold(initialRequest) { request, idBlock ->
                    request.chainOptional { loadedItems ->
                        this@ContentsApi.createRequest(
                            createOoisRequest(idBlock.joinToString(","), displayOption, type),
                            ResponseContentAnswerTypeReference(classType),
                            cachingOptions
                        ).transform { response -> loadedItems.orEmpty() + response?.contents.orEmpty() }
                    }
                }
                // Keep the order of the requested ids
                loadRequest.transform { items -> ids.mapNotNull { id -> items?.firstOrNull { it.id == id } } }
            }
        }

        /**
         * Builds the GET for one block. The path is the base URI, then the contents segment, then
         * the type's mRawValue only when a type is given, then the comma-joined ids, with
         * displayOption.rawValue as the display query parameter. For loadOois with ids 1 and 2 and
         * no type, the path ends in contents followed by 1,2.
         */
        internal fun createOoisRequest(idList: String, displayOption: DisplayOption, type: OoiType?): Request = createHttpGet(
            getBaseUriBuilder()
                .appendPath("contents").apply { type?.let { appendPath(it.mRawValue) } }
                .appendPath(idList)
                .appendQueryParameter("display", displayOption.rawValue)
        )

        /**
         * Keeps only ids made entirely of ASCII digits, because Regex.matches requires the whole
         * string to match [0-9]+. So 12a and an empty string are dropped, while 007 stays. filter
         * keeps the order of the remaining ids, and CollectionUtils.splitBy then divides them
         * using the block size that Constants gives for the display option.
         */
        fun prepareIdListBlocks(ids: List<String>, displayOption: DisplayOption): List<List<String>> =
            CollectionUtils.splitBy(
                ids.filter { id -> "[0-9]+".toRegex().matches(id) },
                Constants.ooiRequestBlockSize(displayOption)
            )
    }

    /**
     * Jackson TypeReference for Response<ContentsAnswer<T>, T>, where T is known only at runtime.
     * The generic superclass cannot name the element class because T is erased. The class
     * therefore builds the full JavaType from classType and returns it from getType, which Jackson
     * reads when deserializing.
     */
    class ResponseContentAnswerTypeReference<T>(classType: Class<T>) :
        TypeReference<Response<ContentsAnswer<T>, T>>() {

        /**
         * The full parametric type, built once in the constructor and returned by every getType
         * call.
         */
        private val type: JavaType

        init {
            // Builds the type from the inside out: classType as the element type, then
            // ContentsAnswer parameterized by it, then Response taking ContentsAnswer<classType>
            // and classType as its two arguments. For Tour this gives
            // Response<ContentsAnswer<Tour>, Tour>.
            type = TypeFactory.defaultInstance().constructParametricType(
                Response::class.java,
                TypeFactory.defaultInstance().constructParametricType(ContentsAnswer::class.java, TypeFactory.defaultInstance().constructType(classType)),
                TypeFactory.defaultInstance().constructType(classType)
            )
        }

        /**
         * Replaces the type captured from the superclass declaration, which still holds the
         * unresolved variable T.
         */
        override fun getType(): Type {
            return type
        }
    }
}

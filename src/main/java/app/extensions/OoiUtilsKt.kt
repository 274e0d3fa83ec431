/*
 * Collects extension functions that read type-specific fields from OOI snippets and detailed
 * objects by switching on their type and casting to the matching concrete class, returning null,
 * an empty list or a default when that type has no such field. Other helpers read and write extra
 * address keys (state, title, county) and join address parts into display text. Further helpers
 * re-route tour path segments for a routing category and speed, derive metrics from a path
 * summary, and pick the most severe avalanche danger. The functions keep no shared state, and the
 * JvmName annotation sets the name Java callers use for this file's class.
 */
@file:JvmName("OoiUtilsKt")

package app.extensions

import app.avalanche.DistanceHelper
import app.midalor.updateRouting
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.feed.CommentFeedItem
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.SnippetFeedItem
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.OpenTimes
import com.zendelix.sdk.objects.ooi.PriceInfo
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.snippet.WinterSportsTrackOoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.content.verbose.views.OoiAccessibilityView.ImpairmentType
import de.alpstein.alpregio.HistorischesWeserbergland.R
import geocoding.GeocodedAddress
import kotlin.math.roundToInt

/**
 * Returns the [IdObject] from [OoiDetailed] if present for our supported Ooi's
 */
fun OoiDetailed.findLogoImage(): IdObject? {
    // Each branch uses a safe cast, so an object whose type disagrees with its runtime class
    // yields null instead of throwing.
    return when (type) {
        OoiType.POI -> (this as? Poi)?.logoImage
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.logoImage
        OoiType.HUT -> (this as? Hut)?.logoImage
        OoiType.LODGING -> (this as? Lodging)?.logoImage
        OoiType.FACILITY -> (this as? Facility)?.logoImage
        OoiType.TOUR -> (this as? Tour)?.logoImage
        else -> null
    }
}

/**
 * Tours are not covered here, unlike in findLogoImage, and any type without options (or null
 * options) falls back to an empty list, so callers never see null.
 */
fun OoiDetailed.findMapContentOptions(): List<MapContentOption> {
    return when (type) {
        OoiType.POI -> (this as? Poi)?.mapContentOptions
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.mapContentOptions
        OoiType.HUT -> (this as? Hut)?.mapContentOptions
        OoiType.LODGING -> (this as? Lodging)?.mapContentOptions
        OoiType.FACILITY -> (this as? Facility)?.mapContentOptions
        else -> null
    } ?: emptyList()
}

/**
 * Whether the ooi has a current weather or a current risks text to show.
 */
fun OoiDetailed.hasWeatherAndTrailInfo(): Boolean =
    !texts?.weatherDescription.isNullOrEmpty() || !texts?.riskDescription.isNullOrEmpty()

/**
 * A NaN or zero result from DistanceHelper is replaced by 50.0, and any other value, including
 * negative ones, passes through unchanged.
 */
fun OoiDetailed.notificationDistanceOf() = DistanceHelper.notificationDistance(this)
    .takeIf { !it.isNaN() && it != 0.0 }
    ?: 50.0

/**
 * Relies on type matching the runtime class, because the plain casts throw ClassCastException
 * otherwise. NaN, zero and unsupported types become 50, and other values are truncated by toLong,
 * so 49.9 gives 49.
 */
fun OoiSnippet.snippetNotificationDistance(): Long = when (type) {
    OoiType.POI -> (this as PoiSnippet).notificationDistance
    OoiType.GASTRONOMY -> (this as GastronomySnippet).notificationDistance
    OoiType.HUT -> (this as HutSnippet).notificationDistance
    OoiType.LODGING -> (this as LodgingSnippet).notificationDistance
    OoiType.FACILITY -> (this as FacilitySnippet).notificationDistance
    else -> 0.0
}.takeIf { !it.isNaN() && it != 0.0 }?.toLong() ?: 50

/**
 * Covers more types than the other finders (ski runs, tours, tracks, resorts and lifts as well as
 * the POI-like types) and returns null for the rest.
 */
fun OoiSnippet.findOpenState(): OpenState? {
    return when (type) {
        OoiType.POI -> (this as? PoiSnippet)?.openState
        OoiType.GASTRONOMY -> (this as? GastronomySnippet)?.openState
        OoiType.HUT -> (this as? HutSnippet)?.openState
        OoiType.LODGING -> (this as? LodgingSnippet)?.openState
        OoiType.CROSS_COUNTRY_SKI_RUN -> (this as? CrossCountrySkiRunSnippet)?.openState
        OoiType.TOUR -> (this as? TourSnippet)?.openState
        OoiType.TRACK -> (this as? TrackSnippet)?.openState
        OoiType.SKIRESORT -> (this as? SkiResortSnippet)?.openState
        OoiType.MOUNTAIN_LIFT -> (this as? MountainLiftSnippet)?.openState
        else -> null
    }
}

/**
 * Only the four POI-like detailed types carry open times, and every other type returns null.
 */
fun OoiDetailed.findOpenTimes(): OpenTimes? {
    return when (type) {
        OoiType.POI -> (this as? Poi)?.openTimes
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.openTimes
        OoiType.HUT -> (this as? Hut)?.openTimes
        OoiType.LODGING -> (this as? Lodging)?.openTimes
        else -> null
    }
}

/**
 * Organizations are included here but not in findClassifiedPoiContact.
 */
fun OoiDetailed.findPhoneNumber(): String? {
    val contact = when (type) {
        OoiType.POI -> (this as? Poi)?.contact
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact
        OoiType.HUT -> (this as? Hut)?.contact
        OoiType.LODGING -> (this as? Lodging)?.contact
        OoiType.ORGANIZATION -> (this as? Organization)?.contact
        else -> null
    }

    // The landline is preferred, and the cell phone is used only when phone is null. A missing
    // contact gives null.
    return contact?.phone ?: contact?.cellPhone
}

fun OoiSnippet.findPriceInfo(): PriceInfo? {
    return when (type) {
        OoiType.HUT -> (this as? HutSnippet)?.priceInfo
        OoiType.LODGING -> (this as? LodgingSnippet)?.priceInfo
        else -> null
    }
}

/**
 * Reads the extra "state" entry written by Address.Builder.state. A value that is not a String
 * reads as null.
 */
fun Address.findState() = get("state") as? String

/**
 * Unlike the finders above, these branches use plain casts, so a snippet whose type does not match
 * its class throws ClassCastException. Types not listed return null.
 */
fun OoiSnippet.findTeaserText(): String? {
    return when (type) {
        OoiType.POI -> (this as PoiSnippet).teaserText
        OoiType.GASTRONOMY -> (this as GastronomySnippet).teaserText
        OoiType.ORGANIZATION -> (this as OrganizationSnippet).teaserText
        OoiType.TOUR -> (this as TourSnippet).teaserText
        OoiType.WEBCAM -> (this as WebcamSnippet).teaserText
        OoiType.REGION -> (this as RegionSnippet).teaserText
        OoiType.AVALANCHE_REPORT -> (this as AvalancheReportSnippet).teaserText
        OoiType.CONDITION -> (this as ConditionSnippet).teaserText
        OoiType.STORY -> (this as StorySnippet).teaserText
        OoiType.COMMENT -> (this as CommentSnippet).teaserText

        OoiType.USER -> (this as UserSnippet).teaserText
        OoiType.GUIDE -> (this as GuideSnippet).teaserText
        OoiType.CUSTOM_PAGE -> (this as CustomPageSnippet).teaserText
        OoiType.LANDING_PAGE -> (this as LandingPageSnippet).teaserText
        OoiType.KNOWLEDGE_PAGE -> (this as KnowledgePageSnippet).teaserText
        OoiType.OTHER -> (this as OtherSnippet).teaserText

        OoiType.TASK -> (this as TaskSnippet).teaserText
        OoiType.CHALLENGE -> (this as ChallengeSnippet).teaserText
        OoiType.BASKET -> (this as BasketSnippet).teaserText

        else -> null
    }
}

/**
 * Pairs with Address.Builder.title through the same "title" key.
 */
fun Address.findTitle() = get("title") as? String

/**
 * Stores the sync permission flag through SyncUtils on the builder, and the snippet overloads
 * below read it back.
 */
fun Tour.Builder.isRecordedHere(allowed: Boolean): Tour.Builder = SyncUtils.setIsAllowedToSync(this, allowed)

fun Track.Builder.isRecordedHere(allowed: Boolean): Track.Builder = SyncUtils.setIsAllowedToSync(this, allowed)

/**
 * Reads the flag that SyncUtils stored, so a snippet built with isRecordedHere(true) is expected
 * to report true here.
 */
fun TourSnippet.isRecordedHere() = SyncUtils.isAllowedToSync(this)

fun TrackSnippet.isRecordedHere() = SyncUtils.isAllowedToSync(this)

/**
 * True only when one of the five POI-like snippet classes carries the classified label. For any
 * other class every safe cast gives null, and null == true is false.
 */
fun OoiSnippet.isClassifiedPoi() =
    (this as? HutSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
            (this as? LodgingSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
            (this as? GastronomySnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
            (this as? FacilitySnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
            (this as? PoiSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true

/**
 * Both a null and an empty inspection date mean the task is not an inspection.
 */
fun TaskSnippet.isInspection() = !dateOfInspection.isNullOrEmpty()

/**
 * Compares the category id with a fixed string. A snippet without a category is never a notice.
 */
fun ConditionSnippet.isConditionNotice() = category?.id == "8504"

/**
 * Same rule as isConditionNotice, but with a different fixed category id.
 */
fun RegionSnippet.isRegionNotice() = category?.id == "3125"

/**
 * The `is` check also smart-casts this to OtherSnippet so data can be read. A null data makes the
 * result false.
 */
fun OoiSnippet.isOtherOfType(type: OtherSnippetData.Type) =
    this.type == OoiType.OTHER && this is OtherSnippet && data?.type == type

/**
 * This is not simply the negation of isClassifiedPoi, because snippets outside the five POI-like
 * classes give false from both functions.
 */
fun OoiSnippet.isUnclassifiedPoi() =
    (this as? HutSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
            (this as? LodgingSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
            (this as? GastronomySnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
            (this as? FacilitySnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
            (this as? PoiSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false

/**
 * Returns `true` if the given [Segment] is a waypoint
 */
val Segment.isWaypoint: Boolean
    get() = meta?.waypointIcon != null

/**
 * Writes the same "state" key that findState reads, and a null value is passed on to set as is.
 */
fun Address.Builder.state(state: String?): Address.Builder = set("state", state)

/**
 * Writes the same "title" key that findTitle reads.
 */
fun Address.Builder.title(title: String?): Address.Builder = set("title", title)

/**
 * Returns the drawable resource ids of the icons for [impairmentType]
 * if this tag marks full or partial accessibility, in display order
 */
fun Tag.findMatchingIconListFor(impairmentType: ImpairmentType): List<Int> {
    // A tag without a name, or one that is not fully or partially accessible, returns this empty
    // list.
    val icons = ArrayList<Int>()
    name?.let { current ->
        val isFullyAccessible = current == "fullyAccessible"
                || current == "partiallyAccessible"
        // Partially accessible tags get the same icons as fully accessible ones. Cognitive
        // disability adds one icon and other impairment types add none.
        when (impairmentType) {
            ImpairmentType.WALKINGDISABILITY -> if (isFullyAccessible) {
                icons.add(R.drawable.mobilityproblems)
                icons.add(R.drawable.wheelchairusers)
            }
            ImpairmentType.HEARINGIMPAIRMENT -> if (isFullyAccessible) {
                icons.add(R.drawable.hearingimpairment)
                icons.add(R.drawable.deafpeople)
            }
            ImpairmentType.VISUALIMPAIRMENT -> if (isFullyAccessible) {
                icons.add(R.drawable.visualimpairment)
                icons.add(R.drawable.blindpeople)
            }
            ImpairmentType.COGNITIVDISABILITY -> if (isFullyAccessible) {
                icons.add(R.drawable.cognitiveimpairment)
            }
            else -> {}
        }
    }
    return icons
}

fun Segment.routeSegment(routingCategory: CategoryTree, speed: Double): Segment {
    // A segment without main features is merged from an empty list, and the merged feature is then
    // re-routed with the given speed and category.
    val feature = GeoJsonUtils.merge(this.main?.features ?: listOf())
    val routedFeature = feature.updateRouting(speed, routingCategory)
    // The new segment starts from this segment's builder, filled from the re-routed geometry.
    val builder = newBuilder().from(routedFeature)

    // only segments created by routing carry routing meta data
    if (this.meta?.inputType != InputType.ROUTING) {
        // For any other input type the geometry is re-routed, but the routing meta is left as the
        // builder has it.
        return builder.build()
    }

    // A category without its own routing falls back to the category name of DEFAULT_ROUTING.
    val newTempCategoryName = routingCategory.routing?.categoryName
        ?: RoutingModule.DEFAULT_ROUTING.categoryName

    // Only the category name and speed are replaced in the routing meta. All other meta comes from
    // the existing (possibly null) meta builders.
    return builder.meta(
        this.meta.toSegmentMetaBuilder()
            .routing(
                this.meta?.routing.toRoutingBuilder()
                    .categoryName(newTempCategoryName).speed(speed).build()
            )
            .build()
    ).build()
}

/**
 * The receiver may be null, and the default speed is the category's default routing speed, or
 * DEFAULT_ROUTING's default speed when the category has none.
 */
fun TourPath?.routeTourPath(
    routingCategory: CategoryTree,
    speed: Double = routingCategory.routing?.speed?.default
        ?: RoutingModule.DEFAULT_ROUTING.speed.default.toDouble()
): TourPath {
    // Every segment is re-routed with the same category and speed. A null path gives an empty
    // segment list.
    val newSegmentList = this?.segments.orEmpty().map { it.routeSegment(routingCategory, speed) }
    val newTempCategoryName = routingCategory.routing?.categoryName
        ?: RoutingModule.DEFAULT_ROUTING.categoryName

    // The path-level routing meta gets the same category name and speed as its segments, so the
    // two stay in agreement.
    return this.toTourPathBuilder().segments(newSegmentList)
        .meta(
            this?.meta.toTourPathMetaBuilder().routing(
                this?.meta?.routing.toRoutingBuilder().categoryName(newTempCategoryName)
                    .speed(speed).build()
            ).build()
        ).build()
}

/**
 * Uses the default flags of formattedTokens, so county, state and country are all included.
 */
fun Address.toDisplayAddress(separator: String): String {
    return formattedTokens(separator)
}

// joins the non-blank address lines with the given separator
fun Address.formattedTokens(
    separator: String = "\n",
    omitCountyAndState: Boolean = false,
    omitCountry: Boolean = false
): String {
    // The order is street, zip with town, county, state, country. For example, zipcode "12345" and
    // town "Foo" give "12345 Foo", and a blank zipcode leaves just the town. Blank entries are
    // dropped before trimming, so no empty lines are produced.
    return UriBuilder.joinTokens(
        separator,
        listOf(
            streetAddress,
            if (!zipcode.isNullOrBlank()) "$zipcode ${town.orEmpty()}" else town,
            if (!omitCountyAndState) findCounty() else null,
            if (!omitCountyAndState) findState() else null,
            if (!omitCountry) country else null,
        ).filterNot { it.isNullOrBlank() }.mapNotNull { it?.trim() }
    )
}

/**
 * Converts the geocoded result to an Address first so that both kinds of address share one
 * formatting rule.
 */
fun GeocodedAddress.formatOoiAddress(
    separator: String = "\n",
    omitCountyAndState: Boolean = false,
    omitCountry: Boolean = false
): String {
    // The flags are passed through unchanged, and the defaults match those of formattedTokens.
    return this.toAddress().formattedTokens(separator, omitCountyAndState, omitCountry)
}

/**
 * The length comes from either the track distance or the summary length, rounded to whole units
 * (1234.6 gives 1235). Missing min or max altitude becomes 0. roundToInt throws if a summary value
 * is NaN.
 */
fun TourPath.buildMetrics(useTrackDistanceAsLength: Boolean = false): Metrics? {
    meta?.summary?.let { summary ->
        return Metrics.builder()
            .length(
                if (useTrackDistanceAsLength) summary.trackDistance.roundToInt() else summary.length.roundToInt()
            )
            .elevation(
                Elevation.builder().ascent(summary.ascent.roundToInt())
                    .descent(summary.descent.roundToInt())
                    .minAltitude(summary.minAltitude?.roundToInt() ?: 0)
                    .maxAltitude(summary.maxAltitude?.roundToInt() ?: 0).build()
            ).duration(
                Duration.builder().minimal(summary.duration).build()
            )
            .build()
    }
    // A path without meta or summary has no metrics.
    return null
}

/**
 * Writes the "county" key read by findCounty, which formattedTokens places between town and state.
 */
fun Address.Builder.county(county: String?): Address.Builder = set("county", county)

/**
 * The user's title becomes the author name and its primary image id becomes the profile image id.
 */
fun UserSnippet.toAuthor(): Author {
    return Author.builder()
        .id(id)
        .name(title)
        .profileImageId(primaryImage?.id)
        .labels(labels)
        .workflow(meta?.workflow)
        .build()
}

/**
 * Copies only the identifying fields (id, category, point, title, type), so the related entry
 * keeps no snippet details.
 */
fun OoiSnippet.toRelatedOoi(): RelatedOoi {
    return RelatedOoi.builder()
        .id(id)
        .category(category)
        .point(point)
        .title(title)
        .type(type)
        .build()
}

/**
 * Same type switch as findPhoneNumber, but without organizations.
 */
fun OoiDetailed.findClassifiedPoiContact(): Contact? {
    return when (type) {
        OoiType.POI -> (this as? Poi)?.contact
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact
        OoiType.HUT -> (this as? Hut)?.contact
        OoiType.LODGING -> (this as? Lodging)?.contact
        else -> null
    }
}

/**
 * Only snippet and comment feed items carry OOI content, and all others yield null.
 */
fun FeedItem.findFeedContent(): OoiSnippet? = when (this) {
    is SnippetFeedItem -> this.content
    is CommentFeedItem -> this.content
    else -> null
}

/**
 * Reads the "county" key that Address.Builder.county writes.
 */
fun Address.findCounty() = get("county") as? String

/**
 * The video credit string is chosen only when videoInfo exists and reports itself valid, and
 * everything else uses the photo credit.
 */
fun ImageSnippet.findCreditPrefixResId() =
    if (videoInfo?.isValid() == true) com.zendelix.navigation.R.string.video_credit
    else com.zendelix.navigation.R.string.photo_credit

/**
 * Both branches use safe casts, and winter tracks other than the two ski run types give null.
 */
fun WinterSportsTrackOoiSnippet.findDifficulty() = when (type) {
    OoiType.SKI_RUN -> (this as? SkiRunSnippet)?.difficulty
    OoiType.CROSS_COUNTRY_SKI_RUN -> (this as? CrossCountrySkiRunSnippet)?.difficulty
    else -> null
}

/**
 * For a challenge, returns the image of its first profile badge that has one;
 * otherwise, and for all other types, the primaryImage
 */
fun OoiSnippet.findDisplayPrimaryImage(): IdObject? =
    if (this is ChallengeSnippet) (profileBadges?.firstOrNull { it.primaryImage != null })?.primaryImage
        ?: primaryImage else primaryImage

/**
 * Returns `true` if the display image needs an alpha channel:
 * a challenge with a profile badge image, or an organization
 */
@get:JvmName("hasAlphaPrimaryImage")
val OoiSnippet.hasAlphaPrimaryImage: Boolean
    get() {
        // Uses the same first-badge-with-image rule as findDisplayPrimaryImage, so for a challenge
        // this is true exactly when that function returns a badge image.
        return if (this is ChallengeSnippet) {
            profileBadges?.firstOrNull { it.primaryImage != null }?.primaryImage != null
        } else {
            // Organizations always count as needing alpha, whether or not they have an image.
            this is OrganizationSnippet
        }
    }

/**
 * Matches either the segment's own id or the id of the OOI linked in its meta, and the first
 * matching segment wins.
 */
fun TourPath.indexOfSegment(id: String): Int {
    for ((index, segment) in segments.withIndex()) {
        if (segment.id == id) {
            return index
        }

        val segmentOoiId = segment.meta?.ooi?.id
        if (segmentOoiId == id) {
            return index
        }
    }

    // A value of -1 means no segment matched by either id.
    return -1
}

/**
 * A report counts as relevant if it has any texts object or at least one danger, and a missing
 * report is not relevant.
 */
fun AvalancheReportSnippet.hasRelevantReport(): Boolean {
    return report?.texts != null || report?.dangers?.isNotEmpty() == true
}

/**
 * An all-day danger takes precedence over a higher level at another daytime. Otherwise the danger
 * whose larger bound is highest wins, so levels (2,3) and (1,4) select the second, and on a tie
 * maxByOrNull keeps the first. An empty or null list gives null.
 */
fun Report.findHighestRiskDanger(): Danger? {
    return dangers?.firstOrNull { it.daytime == Daytime.ALLDAY }
        ?: dangers?.maxByOrNull {
            maxOf(
                it.dangerLevels.bottom,
                it.dangerLevels.top
            )
        }
}

/**
 * Gives null when the snippet carries no report.
 */
fun AvalancheReportSnippet.findHighestRiskDangerOf() = report?.findHighestRiskDanger()

/**
 * Uses the same five types as findPhoneNumber and returns null for any type without a contact or
 * homepage.
 */
fun OoiDetailed.findHomepage(): String? {
    return when (type) {
        OoiType.POI -> (this as? Poi)?.contact
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact
        OoiType.HUT -> (this as? Hut)?.contact
        OoiType.LODGING -> (this as? Lodging)?.contact
        OoiType.ORGANIZATION -> (this as? Organization)?.contact
        else -> null
    }?.homepage
}

/*
 * Builds OtherSnippet objects from many sources: buddy beacon messages, crossing features, plain
 * and geocoded locations, search suggestions, offline maps, segment points, route segments and
 * waypoints. Each function takes a title, teaser text and point from its input. It wraps the
 * source in a snippet data object for that type, and adds meta timestamps or a category where
 * needed. Ids come from the source, from the list index or from a random UUID. The functions share
 * no state, and offlineMapSnippet and segmentSnippet return null when no bounding box or point can
 * be made.
 */
package app.snippet

import android.content.Context
import app.coordinates.CoordinateHelper
import app.midalor.PlumbSegmentSplitter
import androidx.annotation.Keep
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.pelvanix.PelvaNix
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.TimestampUtils
import formatting.TextFormatter
import geocoding.GeocodedAddress
import strings.normalize
import app.extensions.findCounty
import app.extensions.formatCoordinates
import app.extensions.formatOoiAddress
import app.extensions.formattedTokens
import app.extensions.toAddress
import app.extensions.toCoordinateString
import app.extensions.toCoordinatesItems
import app.extensions.toLocation
import java.util.UUID

@Keep
fun pelvaNixSnippet(pelvaNix: PelvaNix): OoiSnippet {
    // Without a buddy the snippet gets an empty title rather than null.
    val title = pelvaNix.message.buddy?.title ?: ""

    // When the message has no time, the current ISO 8601 time is used, and one value fills all
    // three timestamps so they always match.
    val messageDateTime = ((pelvaNix.message.messageDateTime ?: TimestampUtils.iso8601Timestamp()))

    return OtherSnippet.builder(OtherSnippetData.Type.BUDDY_BEACON)
        .title(title)
        .id(pelvaNix.id)
        .data(PelvaNixSnippetData.builder().pelvaNix(pelvaNix).build())
        .point(pelvaNix.message.point)
        .primaryImage(pelvaNix.message.buddy?.primaryImage)
        .meta(Meta.builder()
            .timestamp(Timestamp.builder()
                .createdAt(messageDateTime)
                .changedByClientAt(messageDateTime)
                .lastModifiedAt(messageDateTime)
                .build()
            ).build()
        ).build()
}

@Keep
fun crossingSnippet(context: Context, id: String, feature: GeoJsonFeature): OoiSnippet {
    // Null properties give a null crossing, and then every later crossing lookup falls back,
    // starting with the point, which comes from the feature itself.
    val crossing = feature.properties?.let { ObjectMappers.getSharedValidatingMapper().convertValue(feature.properties, Crossing::class.java) }
    val point = (crossing?.announcement?.point ?: feature.point)
    // A result of 0 means no string exists for the sign, so the generic start text is shown
    // instead.
    val signResource = NavigationUtils.stringResForSign(crossing?.announcement?.sign).takeIf { it != 0 } ?: R.string.nav_start_short

    // Both speech parts are joined into one clause only when both exist and the sign code is not a
    // mountain pass code. Otherwise the teaser is the at-crossing text alone, or, without it, the
    // point's coordinates separated by "<br>".
    val teaserText =
        if (crossing?.announcement?.speech?.atCrossing != null && crossing.announcement?.speech?.afterCrossing != null &&
            !Sign.Code.MOUNTAINPASS_CODES.contains(crossing.announcement.sign.code)
        ) {
            TextFormatter.TextBuilderFactory
                .create(context, R.string.nav_clause_linkage_full)
                .arg(crossing.announcement?.speech?.atCrossing ?: "")
                .arg(crossing.announcement?.speech?.afterCrossing ?: "")
                .build()
        } else {
            crossing?.announcement?.speech?.atCrossing ?: point.toLocation().formatCoordinates(context, "<br>")
        }

    return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
        .id(id)
        .point(point)
        .title(context.getString(signResource).normalize())
        .teaserText(teaserText)
        .data(
            CrossingSnippetData.builder()
                .crossing(crossing)
                .build()
        )
        .meta(
            Meta.builder()
                .timestamp(
                    Timestamp.builder()
                        .lastModifiedAt(TimestampUtils.iso8601Timestamp(true))
                        .build()
                ).build()
        ).category(
            Category.builder()
                .id(id)
                .ooiType(OoiType.OTHER)
                .build()
        ).build()
}

@Keep
fun crossingSnippets(context: Context, crossingFeatures: List<GeoJsonFeature>): List<OoiSnippet> {
    // Ids come from list position ("crossing_0", "crossing_1", ...), so they are unique only
    // within one call.
    return crossingFeatures.mapIndexed { index, feature ->
        crossingSnippet(context = context, id = "crossing_$index", feature = feature)
    }
}

@Keep
fun locationSnippet(context: Context, location: ApiLocation): OoiSnippet {
    // With no address, the title becomes the manually_waypoint placeholder and the coordinate
    // items come from the location itself.
    return addressLocationSnippet(context = context, location = location)
}

@Keep
fun locationSnippetForAddress(
    context: Context,
    location: ApiLocation,
    address: GeocodedAddress?,
    isOwnPosition: Boolean,
    coordinateItems: List<CoordinatesItem>?,
): OoiSnippet {
    // Extra coordinate items are never injected on this path, because injectExtraCoordinatesItems
    // keeps its default false.
    return addressLocationSnippet(
        context = context,
        location = location,
        address = address,
        isOwnPosition = isOwnPosition,
        coordinateItems = coordinateItems
    )
}

@Keep
fun addressLocationSnippet(
    context: Context,
    location: ApiLocation,
    address: GeocodedAddress? = null,
    isOwnPosition: Boolean = false,
    coordinateItems: List<CoordinatesItem>? = null,
    injectExtraCoordinatesItems: Boolean = false,
): OoiSnippet {
    // Prefers the address's own title, and otherwise the address parts joined with ", ". Both are
    // null when no address is given.
    val title = address?.title ?: address?.formatOoiAddress(", ")
    // Use a placeholder if no title could be derived
    val safeTitle = if (title.isNullOrEmpty()) context.getString(R.string.manually_waypoint) else title

    val nonNullAltitudeLocation = when {
        // Already has an altitude value
        location.hasAltitude() -> location
        // Location has no altitude but the address has one
        location.hasAltitude() || (address != null && address.hasAltitude()) -> {
            val altitude = if (location.hasAltitude()) location.altitude else address?.altitude
            location.newBuilder().altitude(altitude ?: Double.NaN).build()
        }
        // No altitude available
        else -> location
    }

    // Create coordinate items from the location or use a previously passed in object
    val nonNullCoordinateItems =
        (coordinateItems ?: location.toCoordinatesItems(context)).let {
            // The collected items get the altitude-adjusted location, so an altitude taken from
            // the address can appear there.
            if (injectExtraCoordinatesItems) {
                CoordinateHelper.collectCoordinateItems(context, it, nonNullAltitudeLocation)
            } else {
                it
            }
        }

    // A new UUID on every call, shared by the snippet and its category, so the same location gives
    // a different id each time.
    val id = UUID.randomUUID().toString()

    return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
        .id(id)
        .point(nonNullAltitudeLocation)
        .title(safeTitle)
        .teaserText(nonNullCoordinateItems.formatCoordinates(context, "<br>"))
        .data(
            LocationSnippetData.builder()
                .address(address?.toAddress())
                .ownPosition(isOwnPosition)
                .coordinateItems(nonNullCoordinateItems)
                .build()
        )
        .meta(
            Meta.builder()
                .timestamp(
                    Timestamp.builder()
                        .lastModifiedAt(TimestampUtils.iso8601Timestamp(true))
                        .build()
                ).build()
        )
        .category(
            Category.builder()
                .id(id)
                .ooiType(OoiType.OTHER)
                .build()
        ).build()
}

@Keep
fun coordinateSuggestionSnippet(coordinateSuggestion: CoordinateSuggestion): OoiSnippet {
    // Only coordinate suggestions carry LocationSnippetData, with an address whose title is the
    // suggestion title.
    return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
        .id(UUID.randomUUID().toString())
        .point(coordinateSuggestion.point)
        .bbox(coordinateSuggestion.bbox)
        .title(coordinateSuggestion.title)
        .data(
            LocationSnippetData.builder()
                .address(
                    Address.builder()
                        .withTitle(coordinateSuggestion.title)
                        .build()
                ).build()
        ).build()
}

@Keep
fun locationSuggestionSnippet(locationSuggestion: LocationSuggestion): OoiSnippet {
    // No data or meta is attached, and the id is random, so repeated calls for one suggestion
    // never share an id.
    return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
        .id(UUID.randomUUID().toString())
        .point(locationSuggestion.point)
        .bbox(locationSuggestion.bbox)
        .title(locationSuggestion.title)
        .build()
}

@Keep
fun ooiSuggestionSnippet(ooiSuggestion: OoiSuggestion): OoiSnippet {
    // Unlike the other suggestion snippets, the id is taken from the suggestion instead of a new
    // UUID.
    return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
        .id(ooiSuggestion.id)
        .point(ooiSuggestion.point)
        .bbox(ooiSuggestion.bbox)
        .title(ooiSuggestion.title)
        .build()
}

@Keep
fun offlineMapSnippet(
    context: Context,
    offlineMap: OfflineMap,
    localOfflineRegionData: Pair<OfflineRegion, Set<String>>?
): OoiSnippet? {
    val formatter = formatting.TextFormatter.create(context)
        .build()

    // The bbox is computed from the boundingBoxes
    val bbox = BoundingBox.builder()
        .points(
            offlineMap.boundingBoxes.map { listOf(it.northEast, it.southWest) }.flatten()
        )
        .build() ?: return null

    // Both are null when the map has no local region data; the id is the region id as a string.
    val localOfflineMapId = localOfflineRegionData?.first?.id?.toString()
    val regularExpressions = localOfflineRegionData?.second

    // The teaser is the last modification time of the map, formatted by the date formatter.
    return OtherSnippet.builder(OtherSnippetData.Type.OFFLINE_MAP)
        .title(offlineMap.title)
        // 131093: numeric date with year and time
        .teaserText(formatter.dateFormatter().from(offlineMap.meta?.timestamp?.lastModifiedAt).format(131093))
        .id(offlineMap.id)
        .data(
            OfflineMapSnippetData.builder()
                .offlineMap(offlineMap)
                .localOfflineMapId(localOfflineMapId)
                .localOfflineMapSourcesRegularExpressions(regularExpressions?.toList())
                .build()
        )
        .point(bbox.center)
        .meta(offlineMap.meta)
        .bbox(bbox)
        .build()
}

@Keep
fun segmentPointSnippet(context: Context, segmentPointMapping: PlumbSegmentSplitter): OoiSnippet {
    // The nearest endpoint is both the title (as coordinate text) and the point, while
    // isAtEndpoint fills the exists flag.
    val nearestEndpoint = segmentPointMapping.nearestEndpoint()
    return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT_POINT)
        .id(UUID.randomUUID().toString())
        .title(nearestEndpoint.toCoordinateString(context))
        .point(nearestEndpoint)
        .data(
            SegmentPointSnippetData.builder()
                .segmentId(segmentPointMapping.getSegment().id)
                .segmentInputType(segmentPointMapping.getSegment().meta?.inputType)
                .tolerance(segmentPointMapping.getTolerance())
                .exists(segmentPointMapping.isAtEndpoint())
                .build()
        ).build()
}

@Keep
fun segmentSnippet(context: Context, index: Int, segment: Segment): OoiSnippet? {
    // Never create an empty point. Return null here. Consumer must take care of it.
    val point = segment.point ?: return null

    val address = segment.meta?.address
    var title = segment.meta?.title

    // Worked cases: an address without a title gives the address as title and the coordinates as
    // description. An address with a title keeps the address as description. Neither gives the
    // coordinates as title and an empty description.
    var description: String? = null
    if (address != null) {
        // Extract the full address from the address attribute.
        description = address.formattedTokens(", ")
        // Without a title the address becomes the title
        if (title == null) {
            title = description
            description = null
        }
    }
    // An empty but non-null title also lands in the else branch, which replaces any address
    // description with "".
    if (!title.isNullOrEmpty()) {
        // Fall back to the coordinates as description
        if (description == null) {
            description = point.toCoordinateString(context)
        }
    } else {
        // Without a title use the coordinates and leave the description empty
        title = point.toCoordinateString(context)
        description = ""
    }

    // Used as the category title, so every segment snippet shares the manually_waypoint label.
    val manuallyWaypointTitle = context.resources.getString(R.string.manually_waypoint)

    return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT)
        .id(segment.id)
        .title(title)
        .category(
            Category.builder()
                .id(segment.id)
                .ooiType(OoiType.OTHER)
                .title(manuallyWaypointTitle)
                .build()
        )
        .primaryRegion(
            RelatedRegion.builder()
                .id(segment.id)
                .type(RelatedRegion.Type.CUSTOMAREA)
                .title(address?.findCounty() ?: address?.town)
                .build()
        )
        .teaserText(segment.meta?.waypointDescription ?: description)
        .point(point)
        .data(
            SegmentSnippetData.builder()
                .index(index)
                .segmentId(segment.id)
                .segmentInputType(segment.meta?.inputType)
                .waypointTitle(title)
                .waypointDescription(segment.meta?.waypointDescription)
                .waypointIconName(segment.meta?.waypointIcon)
                .build()
        )
        .build()
}

@Keep
fun waypointSnippet(context: Context, id: String, waypoint: Waypoint): OoiSnippet {
    val point = waypoint.point

    return OtherSnippet.builder(OtherSnippetData.Type.WAYPOINT)
        .id(id)
        .category(
            Category.builder()
                .id(id)
                .ooiType(OoiType.OTHER)
                .title(context.resources.getString(R.string.manually_waypoint))
                .build()
        )
        .title(waypoint.title ?: point.toCoordinateString(context))
        .teaserText(waypoint.description)
        .point(point)
        .data(
            WaypointSnippetData.builder()
                .waypoint(waypoint)
                .build()
        )
        .build()
}

@Keep
fun waypointSnippets(context: Context, waypoints: List<Waypoint>): List<OoiSnippet> {
    // Ids follow list order ("waypoint_0", "waypoint_1", ...), so reordering the list changes
    // which waypoint gets which id.
    return waypoints.mapIndexed { index, waypoint ->
        waypointSnippet(context = context, id = "waypoint_$index", waypoint = waypoint)
    }
}

package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.objects.platformdata.ResolvableView

/** The platform's shared data: value lists, coordinate conversions, tags, icons. */
public interface PlatformDataModule : BaseModule {
    /** [location] written in the coordinate systems the platform knows. */
    public fun convertCoordinate(location: ApiLocation): BaseRequest<List<CoordinatesItem>>

    /** The coordinate grids the platform offers for entering a position, each named by its id (e.g. "utm", "swiss"). */
    public fun loadCoordinateGrids(): BaseRequest<List<PlatformDataObject>>

    public fun loadCountryCodes(): BaseRequest<List<PlatformDataObject>>

    public fun loadFavoredSports(): BaseRequest<List<Category>>

    public fun loadFootings(): BaseRequest<List<PlatformDataObject>>

    public fun loadMountings(): BaseRequest<List<PlatformDataObject>>

    public fun loadPoles(): BaseRequest<List<PlatformDataObject>>

    public fun loadReachabilities(): BaseRequest<List<PlatformDataObject>>

    public fun loadTouristicWays(): BaseRequest<List<PlatformDataObject>>

    public fun loadImageLicenses(): BaseRequest<List<PlatformDataObject>>

    public fun loadOutdoorQualifications(): BaseRequest<List<OutdoorQualificationCountry>>

    public fun loadResolvableViews(category: String): BaseRequest<List<ResolvableView>>

    public fun loadTags(category: String): BaseRequest<List<TagGroup>>

    /** The icons a tour's waypoints can carry. */
    public fun loadWaypointIcons(): BaseRequest<List<WaypointIcon>>

    public fun loadWaypointIcons(cachingOptions: CachingOptions?): BaseRequest<List<WaypointIcon>>

    /** The durations a team activity can be planned for. */
    public fun loadTeamActivityDurations(cachingOptions: CachingOptions?): BaseRequest<List<TeamActivityDuration>>

    /** The audio tracks a flight video can be played with. */
    public fun loadFlightVideoAudios(cachingOptions: CachingOptions?): BaseRequest<List<MediaValue>>

    /** The knowledge page snippet named [pageName]. */
    public fun lookupKnowledgePageSnippet(pageName: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePageSnippet>

    /** The URL of the icon-font icon described by [query]. */
    public fun iconFontIconUrl(query: IconFontIconQuery): String
}

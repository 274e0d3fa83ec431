/*
 * Combines the signed-in user's data and the device location into one list of suggestions. User
 * updates rebuild the primary-region entry and the region entries. Region titles load
 * asynchronously, and a generation counter discards responses that a newer reload or a sign-out
 * has made stale. Location updates trigger a single reverse geocode. It yields search suggestions
 * for state, county and town, plus an optional current-location entry. Every publish concatenates
 * region, primary-region and location suggestions in that order.
 */
package app.livedata

import android.app.Application
import android.location.Location
import app.extensions.toApiLocation
import app.extensions.toLocation
import formatting.TextFormatter
import positioning.LocationProvider
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.OAApplication
import geocoding.GeocodedAddress
import geocoding.CoordinateGeocoder
import geocoding.GeocoderChain
import geocoding.NominatimGeocoder

/**
 * A [CompositeLiveData] which emits [Suggestion]s based on the user's
 * regions and on the current location.
 */
internal class SuggestionLiveData(application: Application, includeLocation: Boolean = false,
    includingSuggestionTypes: List<Suggestion.Type> = Suggestion.Type.values().toList()
) : CompositeLiveData<List<Suggestion>>(application) {
    /**
     * Holds at most one entry, the user's primary region, whose id is compared on each user update
     * to detect a change.
     */
    private val primaryRegionSuggestions: MutableList<OoiSuggestion> = ArrayList()
    /**
     * Filled only from loaded snippets; its ordered ids are compared with the user's region ids to
     * decide whether to reload.
     */
    private val regionSuggestions: MutableList<OoiSuggestion> = ArrayList()
    /**
     * Once this list is non-empty, later location updates are ignored, so a non-empty geocode
     * result is kept for the object's lifetime.
     */
    private val locationSuggestions: MutableList<Suggestion> = ArrayList()
    /**
     * True while a reverse geocode is in flight, so overlapping location updates do not start a
     * second request.
     */
    private var locationPending = false
    /**
     * Bumped on every reset or reload. Example: a load starts as generation 3 and the user signs
     * out (now 4), so the late response carrying 3 is dropped.
     */
    private var regionLoadGeneration = 0

    init {
        // Without REGION in the requested types, the user source is never observed and both region
        // lists stay empty.
        if (includingSuggestionTypes.contains(Suggestion.Type.REGION)) {
            addSource(UserDataSource.FACTORY.getInstance(application)) { user: User? ->
                if (user == null) {
                    primaryRegionSuggestions.clear()
                    regionSuggestions.clear()
                    // Bumping here stops an in-flight snippet load from refilling the lists after
                    // sign-out.
                    regionLoadGeneration++
                    value = regionSuggestions + primaryRegionSuggestions + locationSuggestions
                    return@addSource
                }
                // An empty list yields a null id, so a user without a primary region and an empty
                // list count as unchanged.
                if (primaryRegionSuggestions.firstOrNull()?.getId() != user.getPrimaryRegion()?.getId()) {
                    primaryRegionSuggestions.clear()
                    user.getPrimaryRegion()?.let { region ->
                        primaryRegionSuggestions.add(OoiSuggestion.builder().type(Suggestion.Type.REGION)
                            .id(region.getId())
                            .title(region.getTitle())
                            .build())
                    }
                    value = regionSuggestions + primaryRegionSuggestions + locationSuggestions
                }

                // Load the region suggestions if the user regions changed
                val loadedRegionIds =
                    user.getRegions()?.map { it.getId() }
                // A null region list never equals this list, even when it is empty, so such a user
                // clears and republishes without loading.
                val oldRegionIds = regionSuggestions.map { it.getId() }
                if (loadedRegionIds != oldRegionIds) {
                    regionSuggestions.clear()
                    // The list is cleared and published before loading, so outdated regions
                    // disappear at once.
                    val generation = ++regionLoadGeneration
                    value = regionSuggestions + primaryRegionSuggestions + locationSuggestions
                    user.getRegions()?.let { regions ->
                        oax.contents().loadRegionSnippets(regions.map { it.getId() })
                            .async { snippets: List<RegionSnippet>? ->
                                if (generation != regionLoadGeneration) return@async
                                // A null snippet list leaves regions empty but still publishes.
                                if (snippets != null) {
                                    for (regionSnippet in snippets) {
                                        regionSuggestions.add(OoiSuggestion.builder()
                                            .type(Suggestion.Type.REGION)
                                            .id(regionSnippet.getId())
                                            .title(regionSnippet.getTitle())
                                            .build())
                                    }
                                }
                                value = regionSuggestions + primaryRegionSuggestions +
                                    locationSuggestions
                            }
                    }
                }
            }
        }
        // The location source is observed whatever types were requested; the types only filter
        // what the geocode result adds.
        addSource(LocationProvider.getInstance(application)) { currentLocation: Location? ->
            if (locationSuggestions.isEmpty() && !locationPending && currentLocation != null) {
                var location: Location = currentLocation
                val regionConfig = OAApplication.getUserServices(application)?.getRegionBounds()
                val defaultLocation = OAApplication.getUserServices(application)?.getDefaultLocation()
                    // Example: a position outside the bounds is geocoded as the default location
                    // when one exists. With no default location, the real position is geocoded.
                    if (regionConfig != null && !regionConfig.contains(currentLocation.toApiLocation()) && defaultLocation != null) {
                        // If the user's services define region bounds, and the current location
                        // is outside of them, use the user's default location instead.
                        location = defaultLocation.toLocation()
                    }
                locationPending = true
                // Nominatim is added to the chain before the coordinate geocoder.
                val geocoder = GeocoderChain.create()
                    .withGeocoder(NominatimGeocoder(application))
                    .withGeocoder(CoordinateGeocoder())
                // The geocode is passed to block, and its result arrives in the async callback.
                oax.util().block { geocoder.reverseGeocode(location) }
                    .async { address: GeocodedAddress? ->
                        locationSuggestions.clear()
                        // Clearing the flag lets a later location update retry when this result
                        // added nothing.
                        locationPending = false
                        // Entries are added broadest first: state, county, then town, each only if
                        // non-empty.
                        if (address != null && includingSuggestionTypes.contains(Suggestion.Type.SEARCH)) {
                            if (!address.state.isNullOrEmpty()) {
                                locationSuggestions.add(SearchSuggestion.builder()
                                    .title(address.state)
                                    .build())
                            }
                            if (!address.county.isNullOrEmpty()) {
                                locationSuggestions.add(SearchSuggestion.builder()
                                    .title(address.county)
                                    .build())
                            }
                            if (!address.town.isNullOrEmpty()) {
                                locationSuggestions.add(SearchSuggestion.builder()
                                    .title(address.town)
                                    .build())
                            }
                        }
                        if (includeLocation && includingSuggestionTypes.contains(Suggestion.Type.LOCATION)) {
                            // Checks the real position, not the fallback, so no current-location
                            // entry is shown while outside the bounds.
                            if (regionConfig == null || regionConfig.contains(currentLocation.toApiLocation())) {
                                val apiLocation = ApiLocation.builder()
                                    .latitude(currentLocation.getLatitude())
                                    .longitude(currentLocation.getLongitude())
                                    .build()
                                // The title is a fixed string resource, and the subtitle shows the
                                // formatted latitude and longitude.
                                locationSuggestions.add(LocationSuggestion.builder()
                                    .title(application.resources
                                        .getString(R.string.current_location))
                                    .point(apiLocation)
                                    .subtitle(TextFormatter
                                        .create(application)
                                        .coordinates()
                                        .format(currentLocation.getLatitude(),
                                            currentLocation.getLongitude())
                                        .format())
                                    .build())
                            }
                        }
                        // Publishes even when no location suggestions were added, so observers see
                        // the region lists unchanged.
                        value = regionSuggestions + primaryRegionSuggestions +
                            locationSuggestions
                    }
            }
        }
    }
}

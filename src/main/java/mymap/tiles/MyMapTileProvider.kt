/*
 * Supplies a Mapbox custom geometry source with features for saved My Map content and the most
 * recent tracks. For each requested tile, large items become line features and the rest become
 * point markers with category icons. attachToMap binds the provider to a map style and its
 * CustomGeometrySource, and register subscribes to repository broadcasts and preference changes.
 * Each such event calls reloadData, which drops the caches and invalidates the whole world so the
 * source asks for features again. Track GeoJSON and the recent-tracks query result are cached
 * under a lock on geoJsonCache, with a generation counter that keeps loads started before a reload
 * out of the cache.
 */
package mymap.tiles

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.bumptech.glide.request.transition.Transition
import app.offline.MapSelection
import com.google.gson.JsonObject
import com.mapbox.geojson.BoundingBox
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource
import com.mapbox.mapboxsdk.style.sources.GeometryTileProvider
import com.zendelix.navigation.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import app.extensions.toApiLocation
import kotlin.math.max
import com.bumptech.glide.request.target.SimpleTarget

/**
 * Acts as three things at once: the geometry provider for the custom source, a local broadcast
 * receiver and a preference listener. All three paths end in the same reloadData call.
 */
class MyMapTileProvider(
    private val context: Context
) : BroadcastReceiver(), GeometryTileProvider, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by attachToMap. Until then getFeaturesForBounds returns empty collections.
     */
    private var mapboxMap: MapboxMap? = null
    private var style: Style? = null
    /**
     * Only assigned when the style's source is absent or already a CustomGeometrySource, and only
     * that source is invalidated by reloadData.
     */
    private var geometrySource: CustomGeometrySource? = null

    /**
     * Posts work to the main looper. Icon images and region invalidation are always applied
     * through it.
     */
    private val mainHandler = Handler(context.mainLooper)
    /**
     * Holds the my_map_enabled and recent_tracks_enabled switches. The alternative-color switch is
     * read from the default preferences instead.
     */
    private val prefs = context.getSharedPreferences("user_map_content_preferences", Context.MODE_PRIVATE)

    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * Create, update and delete broadcasts for any id ("*") in both the MY_MAP and TRACKS
     * repositories. Each one triggers reloadData through onReceive.
     */
    private val broadcastFilters = arrayOf(
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.MY_MAP, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.MY_MAP, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.MY_MAP, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TRACKS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*")
    )

    /**
     * Tiles requested below this zoom get no features. It is replaced by the layer's minZoom once
     * attachToMap finds the layer.
     */
    private var minZoom = 6.0f
    /**
     * Result of the last recent-tracks query. It is null until first queried and after each
     * reloadData.
     */
    private var recentTracksCache: List<SyncEngineObjectStoreQueryResult>? = null
    /**
     * Track GeoJSON keyed by local id; the pair repeats the id as its first element. The map also
     * serves as the lock for every cache field.
     */
    private val geoJsonCache = HashMap<String, kotlin.Pair<String, String>>()
    /**
     * Bumped by each reloadData. A loader reads it before a slow load and stores its result only
     * if the value is unchanged. For example, it reads 3, a reload makes it 4, and the result is
     * returned but not cached.
     */
    private var cacheGeneration = 0

    /**
     * Attach the MyMapTileProvider to a map instance.
     */
    fun attachToMap(selectedMap: MapSelection, map: MapboxMap) {
        // The map is stored even when the style is not yet fully loaded. That case is only logged.
        mapboxMap = map
        style = map.style
        if (map.style?.isFullyLoaded != true) {
            OA.getSharedConfiguration()?.logger?.e("MyMaoGeometryTileProvider", "Map style has to be fully loaded before attaching the tileProvider")
        }
        // The style callback either reuses an existing source with this id or creates one backed
        // by this provider. Layer and source share the same id string.
        map.getStyle { mapboxStyle ->
            val layerId = "geojson-mymap-custom"
            val sourceId = "geojson-mymap-custom"
            val source = mapboxStyle.getSource(sourceId)
            if (source == null) {
                val newSource = CustomGeometrySource(sourceId, this)
                geometrySource = newSource
                mapboxStyle.removeSource(layerId)
                mapboxStyle.addSource(newSource)
            } else if (source is CustomGeometrySource) {
                geometrySource = source
            }
            // Falls back to 6 when the style has no layer with this id.
            minZoom = mapboxStyle.getLayer(layerId)?.minZoom ?: 6.0f
        }
    }

    /**
     * Call after attachToMap. The closing reloadData then invalidates the attached source so it
     * refetches.
     */
    fun register() {
        for (broadcastFilter in broadcastFilters) {
            localBroadcastManager.registerReceiver(this, broadcastFilter)
        }
        // Listens on both preference files, because onSharedPreferenceChanged checks keys from
        // each of them.
        prefs.registerOnSharedPreferenceChangeListener(this)
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this)
        reloadData()
    }

    /**
     * Undoes register. The same receiver and listener instances must be used so the registrations
     * match.
     */
    fun unregister() {
        for (broadcastFilter in broadcastFilters) {
            localBroadcastManager.unregisterReceiver(this)
        }
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Three early exits give an empty collection: no attached map, zoom below minZoom, or both
     * content switches off. Only an attached style that is not fully loaded yields null.
     */
    override fun getFeaturesForBounds(bounds: LatLngBounds, zoom: Int): FeatureCollection? {
        if (mapboxMap == null) {
            return FeatureCollection.fromFeatures(emptyArray<Feature>())
        }
        if (zoom < minZoom) {
            return FeatureCollection.fromFeatures(emptyArray<Feature>())
        }
        if (!isMyMapEnabled() && !isRecentTracksEnabled()) {
            return FeatureCollection.fromFeatures(emptyArray<Feature>())
        }

        // Features are built before the style check, so the repository queries run even when null
        // is then returned.
        val features = buildFeatures(bounds)
        val boundingBox = BoundingBox.fromLngLats(
                bounds.lonWest,
                bounds.latSouth,
                bounds.lonEast,
                bounds.latNorth
        )
        val currentStyle = this.style
        return if (currentStyle != null && currentStyle.isFullyLoaded) {
            FeatureCollection.fromFeatures(features, boundingBox)
        } else {
            null
        }
    }

    /**
     * Runs in two stages. Both repositories are queried and each hit is classified by
     * getDisplayMode, loading GeoJSON lines for FULL items; then every non-hidden item gets a
     * point marker. Tracks are processed before My Map, so an item present in both is handled as a
     * track.
     */
    fun buildFeatures(bounds: LatLngBounds): List<Feature> {
        // When this preference is on, every line uses the fixed stroke color below instead of the
        // item's category color.
        val useOwnCategoryColor = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_key_app_general_map_alternative_my_map_color), false)

        val sourceBounds = com.zendelix.sdk.objects.BoundingBox.builder()
                .northEast(bounds.northEast.toApiLocation())
                .southWest(bounds.southWest.toApiLocation())
                .build()

        val clipBounds = BoundingBox.fromLngLats(
                bounds.lonWest,
                bounds.latSouth,
                bounds.lonEast,
                bounds.latNorth
        )

        // Widens the viewport by 0.01 degrees on each side. Items just outside the tile still
        // count as visible for hiding decisions.
        val allowedBounds = com.zendelix.sdk.objects.BoundingBox.builder()
                .northEast(ApiLocation.builder()
                        .latitude(sourceBounds.northEast.latitude + 0.01)
                        .longitude(sourceBounds.northEast.longitude + 0.01)
                        .build())
                .southWest(ApiLocation.builder()
                        .latitude(sourceBounds.southWest.latitude - 0.01)
                        .longitude(sourceBounds.southWest.longitude - 0.01)
                        .build())
                .build()

        // The viewport spans are the denominators of the size ratio in getDisplayMode.
        val latSpan = sourceBounds.latitudeSpan
        val lonSpan = sourceBounds.longitudeSpan

        val geoJsonFeatures = ArrayList<Feature>()
        // Clips converted line features to the exact tile bounds, without the 0.01 margin.
        val converter = MapFeatureConverter(clipBounds)
        val detailsMapDisplayModeMap = HashMap<String, SyncEngineObjectStoreQueryResult>()

        // Keyed by backend id when the repository maps the local id, otherwise by the local id
        // itself. This lets one item seen through both repositories be shown once.
        val processedTrackIds = HashSet<String>()
        for (type in listOf(Repository.Type.TRACKS, Repository.Type.MY_MAP)) {
            val results = when (type) {
                Repository.Type.TRACKS -> queryRecentTracks()
                Repository.Type.MY_MAP -> queryMyMap(sourceBounds)
                else -> continue
            }

            val localIds = results.map { it.getString("localId") }.filterNotNull()
            val localToBackendIdMap = RepositoryManager.instance(context).mapLocalIdsToBackendIds(localIds)
            val idsToFetchGeoJson = ArrayList<String>()
            for (result in results) {
                val id = result.getString("localId") ?: continue
                val localBackendId = localToBackendIdMap?.get(id) ?: id
                if (processedTrackIds.contains(localBackendId)) {
                    continue
                }

                processedTrackIds.add(localBackendId)
                val displayMode = getDisplayMode(result, allowedBounds, latSpan, lonSpan)
                if (displayMode == DisplayMode.HIDE) {
                    continue
                }

                // Stored under the local id for both ICON and FULL items. The GeoJSON maps are
                // keyed the same way, which is how stroke colors are looked up.
                detailsMapDisplayModeMap[id] = result
                if (displayMode == DisplayMode.FULL) {
                    idsToFetchGeoJson.add(id)
                }
            }
            if (idsToFetchGeoJson.isEmpty()) {
                continue
            }

            // GeoJSON is fetched only for FULL items, and each repository is queried once with all
            // of its ids.
            val geoJsonMap = when (type) {
                Repository.Type.MY_MAP -> loadMyMapGeoJson(idsToFetchGeoJson)
                Repository.Type.TRACKS -> loadTrackGeoJson(idsToFetchGeoJson)
                else -> emptyMap()
            }

            for ((uniqueIdentifier, geoJson) in geoJsonMap.entries) {
                val features = FeatureCollection.fromJson(geoJson)

                val strokeColor = if (useOwnCategoryColor) {
                    "#0000FF"
                } else {
                    detailsMapDisplayModeMap[uniqueIdentifier]?.getString("snippetJson.category.strokeColor")
                }

                for (feature in features?.features() ?: emptyList()) {
                    // Features without geometry are skipped, and so are those the converter
                    // rejects by returning null.
                    if (feature?.geometry() == null) { continue }
                    geoJsonFeatures.add(converter.convertFeature(feature, uniqueIdentifier, strokeColor) ?: continue)
                }
            }
        }

        // Keyed by icon id, so items that share a category icon schedule a single image load. Each
        // item still gets its own point feature.
        val mapIcons = LinkedHashMap<String, MapIcon>()
        for (result in detailsMapDisplayModeMap.values) {
            // Items without a stored point get no marker, even if their line was drawn.
            val lng = result.getDouble("json.point[0]") ?: continue
            val lat = result.getDouble("json.point[1]") ?: continue
            val point = Point.fromLngLat(lng, lat)
            val markerBox = BoundingBox.fromLngLats(point.longitude(), point.latitude(), point.longitude(), point.latitude())
            val identifier = result.getString("localId")
            val type = result.getString("snippetJson.type")
            val categoryIconUrl = result.getString("snippetJson.category.icon.url")
            val categoryIconColor = result.getString("snippetJson.category.icon.color")

            // Tours use TourMapIcon; tracks and every other type use TrackMapIcon.
            val mapIcon: MapIcon = when {
                type == OoiType.TOUR.mRawValue -> TourMapIcon(categoryIconUrl, categoryIconColor)
                type == OoiType.TRACK.mRawValue -> TrackMapIcon(categoryIconUrl, categoryIconColor)
                else -> TrackMapIcon(categoryIconUrl, categoryIconColor)
            }

            // The same id is written into the feature's marker-symbol property and used as the
            // style image name in loadMapIcon.
            val iconId = mapIcon.getUniqueIdentifier(context)
            val properties = JsonObject()
            properties.addProperty("marker-symbol", iconId)
            properties.addProperty("id", identifier)

            val feature = Feature.fromGeometry(point, properties, identifier, markerBox)
            mapIcons[iconId] = mapIcon
            geoJsonFeatures.add(feature)
        }

        // Icons load asynchronously. The features returned here may reference images that are not
        // on the style yet.
        scheduleMapIcons(mapIcons.values)
        return geoJsonFeatures
    }

    /**
     * Runs on the main thread. A locally drawn bitmap is added at once, then Glide fetches the
     * icon source and MapIconTarget adds that result under the same identifier.
     */
    fun loadMapIcon(mapIcon: MapIcon) {
        mainHandler.post {
            val currentContext = context
            // A destroyed Activity context stops the load before any style or Glide call.
            if (currentContext is Activity && currentContext.isDestroyed) {
                return@post
            }
            val uniqueIdentifier = mapIcon.getUniqueIdentifier(context)
            // An image already on the style means this icon was handled earlier, so nothing is
            // reloaded.
            if (mapboxMap?.style?.getImage(uniqueIdentifier) != null) {
                return@post
            }
            val bitmap = MapIcons.createBitmap(context, mapIcon)
            if (bitmap != null && mapboxMap?.style?.isFullyLoaded == true) {
                mapboxMap?.style?.addImage(uniqueIdentifier, bitmap)
            }
            val size = MapIcons.getIconSize(context, mapIcon)
            // Without an icon source, only the locally drawn bitmap is used.
            val iconSource = mapIcon.getIconSource(context) ?: return@post
            OAGlide.with(context)
                    .asBitmap()
                    .load(iconSource)
                    .override(size, size)
                    .transform(MapIcons.IconTransformation(context, mapIcon))
                    .into(MapIconTarget(size, this, uniqueIdentifier))
        }
    }

    fun scheduleMapIcons(mapIcons: Collection<MapIcon>) {
        for (mapIcon in mapIcons) {
            loadMapIcon(mapIcon)
        }
    }

    /**
     * Returns the request object. Running it is left to the caller.
     */
    fun loadSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>> {
        return OAX(context).contents().loadOoiSnippets(ids)
    }

    /**
     * True when either the My Map or the tracks repository knows the id.
     */
    fun hasId(id: String): Boolean {
        val repositoryManager = RepositoryManager.instance(context)
        return repositoryManager.myMap.hasId(id) || repositoryManager.tracks.hasId(id)
    }

    fun hasAnyId(ids: Collection<String>): Boolean {
        val repositoryManager = RepositoryManager.instance(context)
        val myMap = repositoryManager.myMap
        val tracks = repositoryManager.tracks
        return ids.any { myMap.hasId(it) || tracks.hasId(it) }
    }

    // Load only the minimum set of data required for us to build up a list of map markers and geojson
    fun queryMyMap(
        boundingBox: com.zendelix.sdk.objects.BoundingBox
    ): List<SyncEngineObjectStoreQueryResult> {
        // Returns nothing while My Map is switched off. Otherwise only items whose bbox intersects
        // or whose point lies in the given box are returned.
        if (!isMyMapEnabled()) {
            return listOf()
        }

        val queryBuilder = buildQueryBuilder(boundingBox)
        val query = queryBuilder.build()
        return RepositoryManager.instance(context).myMap.rawQuery(query)
    }

    /**
     * Unlike queryMyMap, this query has no bounds. The same 20 results serve every tile until
     * reloadData clears the cache, and getDisplayMode then filters them per tile.
     */
    fun queryRecentTracks(): List<SyncEngineObjectStoreQueryResult> {
        if (!isRecentTracksEnabled()) {
            return listOf()
        }

        val cached = synchronized(geoJsonCache) { recentTracksCache }
        return cached ?: run {
            val generation = synchronized(geoJsonCache) { cacheGeneration }
            val builder = buildQueryBuilder(null)
            // Limits the query to the 20 newest tracks by creation time.
            val query = builder.count(20)
                    .orderingProperty("snippetJson.meta.timestamp.createdAt")
                    .orderingDescending(true)
                    .build()

            val queryResults = RepositoryManager.instance(context).tracks.rawQuery(query)
            synchronized(geoJsonCache) {
                if (generation == cacheGeneration) recentTracksCache = queryResults
            }
            queryResults
        }
    }

    /**
     * Selects only the fields read by getDisplayMode, bboxFromResult and the marker code. Any new
     * field read from a result must be added here too.
     */
    fun buildQueryBuilder(boundingBox: com.zendelix.sdk.objects.BoundingBox?): SyncEngineObjectStoreQuery.Builder {
        val builder = SyncEngineObjectStoreQuery.builder()
        // The bounds filters apply only when a box is given; the recent-tracks query passes null.
        return (if (boundingBox != null) {
            builder.intersectBoundingBoxProperties(mapOf("json.bbox" to boundingBox))
                    .containedInBoundingBoxProperties(mapOf("json.point" to boundingBox))
        } else builder)
                .selectedDoubleProperties(setOf("json.bbox[0][0]", "json.bbox[0][1]", "json.bbox[1][0]", "json.bbox[1][1]", "json.point[0]", "json.point[1]"))
                .selectedStringProperties(setOf("snippetJson.type", "snippetJson.category.icon.url", "snippetJson.category.icon.color", "snippetJson.category.strokeColor"))
    }

    fun loadMyMapGeoJson(uniqueIdentifiers: List<String>): Map<String, String> {
        if (uniqueIdentifiers.isEmpty()) {
            return emptyMap()
        }

        // The stored geoJson and the local track field are selected here so getGeoJsonFor can
        // decide which path to take.
        val queryBuilder = SyncEngineObjectStoreQuery.builder()
                .anyOfStringProperties(mapOf("localId" to uniqueIdentifiers.toSet()))
                .selectedStringProperties(setOf("json.local_db_field_track", "json.geoJson", "snippetJson.id", "snippetJson.type", "snippetJson.category.strokeColor"))
                .selectedDoubleProperties(setOf("json.point[0]", "json.point[1]"))
        val query = queryBuilder.build()
        val queryResults = RepositoryManager.instance(context).myMap.rawQuery(query)

        val myMapGeoJsonData = HashMap<String, String>()
        for (queryResult in queryResults) {
            val uniqueIdentifier = queryResult.getString("localId") ?: continue
            val geoJson = getGeoJsonFor(uniqueIdentifier, queryResult) ?: continue

            myMapGeoJsonData.put(uniqueIdentifier, geoJson)
        }

        return myMapGeoJsonData
    }

    /**
     * Prefers the geometry stored inline, which costs no extra load. Otherwise, when the local
     * track field is present, it loads the full object synchronously and uses its GeoJSON if it is
     * a Tour or Track. In all other cases it returns null and no line is drawn.
     */
    fun getGeoJsonFor(id: String, queryResult: SyncEngineObjectStoreQueryResult): String? {
        val geometry = queryResult.getString("json.geoJson")
        if (geometry != null) {
            // Wrap the stored geometry into a single-feature collection
            return "{\"features\":[{\"id\":\"" + id + "\",\"geometry\":" + geometry +
                    ",\"properties\":{\"id\":\"" + id + "\"},\"type\":\"Feature\"}],\"type\":\"FeatureCollection\"}"
        }
        if (queryResult.getString("json.local_db_field_track") != null) {
            val detailed = RepositoryManager.instance(context).myMap.load(id).sync() as OoiDetailed?
            if (detailed is Tour) {
                return detailed.getGeoJsonString()
            }
            if (detailed is Track) {
                return detailed.getGeoJsonString()
            }
        }
        return null
    }

    /**
     * Missing ids are loaded one by one with a synchronous call. Ids whose load returns no Track
     * are left out of the result.
     */
    fun loadTrackGeoJson(uniqueIdentifiers: List<String>): Map<String, String> {
        val trackGeoJsonData = HashMap<String, String>()
        for (uniqueIdentifier in uniqueIdentifiers) {
            // The lock is held only for map access, never during the load itself.
            var pair = synchronized(geoJsonCache) { geoJsonCache[uniqueIdentifier] }
            if (pair == null) {
                val generation = synchronized(geoJsonCache) { cacheGeneration }
                val track = RepositoryManager.instance(context).tracks.load(uniqueIdentifier).sync() as Track?
                        ?: continue

                val loaded = kotlin.Pair(uniqueIdentifier, track.getGeoJsonString())
                pair = loaded
                synchronized(geoJsonCache) {
                    if (generation == cacheGeneration) geoJsonCache[uniqueIdentifier] = loaded
                }
            }

            trackGeoJsonData.put(pair.component1(), pair.component2())
        }
        return trackGeoJsonData
    }

    // End lightweight queries

    fun getDisplayMode(
        result: SyncEngineObjectStoreQueryResult,
        allowedBounds: com.zendelix.sdk.objects.BoundingBox,
        latSpan: Double,
        lngSpan: Double
    ): DisplayMode {
        // Items without a point are hidden. When the item has a usable bbox it decides visibility;
        // otherwise the point must lie inside allowedBounds. Only tracks and tours can be FULL;
        // everything else stays ICON.
        val type = result.getString("snippetJson.type")
        val lat = result.getDouble("json.point[1]") ?: return DisplayMode.HIDE
        val lng = result.getDouble("json.point[0]") ?: return DisplayMode.HIDE
        val location = ApiLocation.builder()
                .longitude(lng)
                .latitude(lat)
                .build()

        val boundingBox = bboxFromResult(result)
        // A bbox with any coordinate exactly 0.0 is treated as having no bbox, so its point is
        // tested instead.
        val hasBbox = boundingBox != null &&
                boundingBox.northEast.latitude != 0.0 &&
                boundingBox.northEast.longitude != 0.0 &&
                boundingBox.southWest.latitude != 0.0 &&
                boundingBox.southWest.longitude != 0.0

        if ((boundingBox != null && hasBbox) && !boundingBox.intersects(allowedBounds)) {
            return DisplayMode.HIDE
        } else if (!hasBbox && !allowedBounds.contains(location)) {
            return DisplayMode.HIDE
        }

        // FULL when the bbox is unusable, or when its larger span ratio to the viewport exceeds
        // 0.02. For example, a 0.02 degree track in a 0.5 degree view gives 0.04, so FULL; a 0.005
        // degree track gives 0.01, so ICON.
        if (OoiType.TRACK.mRawValue == type || OoiType.TOUR.mRawValue == type) {
            if (boundingBox == null || !hasBbox) {
                return DisplayMode.FULL
            } else if (max(boundingBox.latitudeSpan / latSpan, boundingBox.longitudeSpan / lngSpan) > 0.02) {
                return DisplayMode.FULL
            }
        }

        return DisplayMode.ICON
    }

    /**
     * Reads the stored corners in [lon, lat] order, with index 0 as the minimum. It returns null
     * if any corner value is missing.
     */
    private fun bboxFromResult(result: SyncEngineObjectStoreQueryResult): com.zendelix.sdk.objects.BoundingBox? {
        val minLat = result.getDouble("json.bbox[0][1]") ?: return null
        val minLon = result.getDouble("json.bbox[0][0]") ?: return null
        val maxLat = result.getDouble("json.bbox[1][1]") ?: return null
        val maxLon = result.getDouble("json.bbox[1][0]") ?: return null
        return com.zendelix.sdk.objects.BoundingBox.create(doubleArrayOf(minLon, minLat, maxLon, maxLat))
    }

    /**
     * Both switches default to off, and with both off getFeaturesForBounds returns nothing.
     */
    fun isMyMapEnabled(): Boolean = prefs.getBoolean("my_map_enabled", false)

    fun isRecentTracksEnabled(): Boolean = prefs.getBoolean("recent_tracks_enabled", false)

    /**
     * Any matching repository broadcast causes a full reload, whatever the changed id.
     */
    override fun onReceive(context: Context, intent: Intent) {
        reloadData()
    }

    /**
     * Only the two content switches and the color key cause a reload. Changes to other keys in
     * either file are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == "my_map_enabled" || key == "recent_tracks_enabled" ||
                key == context.getString(R.string.preference_key_app_general_map_alternative_my_map_color)) {
            reloadData()
        }
    }

    fun reloadData() {
        // The generation is bumped together with the clears, so loads already in flight will not
        // write their results back into the cache.
        synchronized(geoJsonCache) {
            geoJsonCache.clear()
            recentTracksCache = null
            cacheGeneration++
        }

        // Covers the whole world, so every tile of the source is requested again.
        val bounds = LatLngBounds.from(
                90.0, 180.0,
                -90.0, -180.0
        )
        // The invalidation is posted to the main thread. Any exception from it is caught and
        // ignored.
        mainHandler.post {
            try {
                val geometry = geometrySource
                if (geometry != null) {
                    geometry.invalidateRegion(bounds)
                }
            } catch (e: Exception) {
            }
        }
    }

    enum class DisplayMode {
        HIDE,
        ICON,
        FULL
    }

    /**
     * Glide target that adds the downloaded icon to the style. It drops the bitmap if the map is
     * detached or the style is not fully loaded when the load finishes.
     */
    private class MapIconTarget(size: Int, val provider: MyMapTileProvider, val uniqueIdentifier: String) : SimpleTarget<Bitmap>(size, size) {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val map = provider.mapboxMap ?: return
            val style = map.style ?: return
            if (!style.isFullyLoaded) return
            // The map and style are read again inside the post, since they may have changed before
            // it runs.
            provider.mainHandler.post {
                val mapboxMap = provider.mapboxMap ?: return@post
                val currentStyle = mapboxMap.style ?: return@post
                currentStyle.addImage(uniqueIdentifier, resource)
            }
        }
    }
}

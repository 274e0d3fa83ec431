/*
 * Answers whether a map tile is covered by a named tile list, whose index of covered tile ranges
 * is downloaded lazily the first time a tile is checked. The shared map holds one TileList per
 * name; each TileList keeps its parsed index and a loading flag. Until an index arrives, and for
 * names never registered, every tile counts as covered (YES). A load runs asynchronously, and the
 * flag blocks new loads until two seconds after it finishes.
 */
package app.offline

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.map.MapTile
import okhttp3.HttpUrl
import app.snippet.Logger2 as Logger
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

object TileListRegistry {
	private val tileLists = mutableMapOf<String, TileList>()

	enum class TileCoverage {
		YES, NO, EMPTY
	}

	init{
		Logger.log(javaClass.name, "TileList initialized")
	}

	@JvmStatic
	fun register(url: HttpUrl, name: String, boundingBox: BoundingBox?){
		Logger.log(javaClass.name, "Added tileList for $name: ${url.redact()}" )
		// Registering an existing name replaces its TileList, discarding the loaded index so it is
		// fetched again.
		tileLists[name] = TileList(url, name, boundingBox)
	}

	@JvmStatic
	fun visibilityFor(oa: OAX, tile: MapTile, tileListName: String): TileCoverage {
		return tileLists[tileListName]?.coverage(oa, tile) ?: TileCoverage.YES
	}

	private class TileList(val url: HttpUrl, val name: String, val boundingBox: BoundingBox?) {
		private var loading = false
		private var index: TileIndex? = null

		/**
		 * Used when the index lists no range for the tile: EMPTY without a bounding box or when
		 * either tile corner lies in the box, otherwise NO.
		 */
		private fun fallbackCoverage(tile: MapTile, boundingBox: BoundingBox?): TileCoverage {
			return when {
				boundingBox == null -> TileCoverage.EMPTY
				boundingBox.contains(tile.boundingBox.southWest) ||
						boundingBox.contains(tile.boundingBox.northEast) ->
					TileCoverage.EMPTY
				else -> TileCoverage.NO
			}
		}

		fun coverage(oax: OAX, tile: MapTile): TileCoverage {
			// The early return exits coverage, not just run, so the first call yields YES while
			// the load proceeds.
			val existingIndex = index ?: run {
				if (!loading) {
					loading = true
					loadIndex(oax, url, name)
				}
				return TileCoverage.YES
			}
			// An empty index, for instance when the data lacked "all", makes every tile NO, as
			// does a zoom below the index's lowest.
			return if (existingIndex.tileIndex.isNotEmpty() && tile.zoom >= existingIndex.minZoom) {
				var t = tile
				// Tiles deeper than the index are mapped up to their ancestor at maxZoom; the
				// fallback still uses the original tile.
				while (t.zoom > existingIndex.maxZoom) {
					t = t.parent
				}
				// Keys are zoom, then y, as strings; each entry is an inclusive x range. Example:
				// zoom "12", y "5" with [[3,7]] makes x=4 YES and x=8 fall through.
				val xRanges = existingIndex.tileIndex[t.zoom.toString()]?.get(t.y.toString())
				if (xRanges != null ) {
					for (range in xRanges) {
						if (range.size == 2 && t.x >= range.first() && t.x <= range.last()) {
							return TileCoverage.YES
						}
					}
					fallbackCoverage(tile, boundingBox)
				} else {
					fallbackCoverage(tile, boundingBox)
				}
			} else {
				TileCoverage.NO
			}
		}


		fun loadIndex(oa: OAX, tileListUrl: HttpUrl, name: String) {
			val indexRequest = oa.util().tileList(
				tileListUrl,
				CachingOptions.builder()
					.maxStale(TimeUnit.DAYS.toSeconds(14).toInt())
					.allowStaleDataBeforeFailing(true)
					.policy(CachingOptions.Policy.UPDATE_BACKGROUND)
					.tag("TileList:$name")
					.build()
			).chainOptional {
				// Parsing runs inside block, which the index request chains to the fetched node; a
				// null node gives a null result.
				oa.util().block {
					it?.let { objectNode -> parseIndexNode(objectNode) }
				}
			}

			indexRequest.async {
				// A failed or empty result keeps the previous index.
				index = it ?: index
				// a new load may only start after a short delay
				Handler(Looper.getMainLooper()).postDelayed({ resetLoading() }, 2000)
			}
		}

		private fun resetLoading() {
			loading = false
		}

		private fun parseIndexNode(objectNode: ObjectNode): TileIndex {
			val tileIndex = mutableMapOf<String, Map<String, Array<Array<Int>>>>()
			// minZoom starts high and maxZoom low so the first numeric zoom key sets both;
			// non-numeric keys are stored but do not move the bounds.
			var minZoom = 20
			var maxZoom = 0
			objectNode.path("all").let { allZoomNode ->
				if (!allZoomNode.isMissingNode) {
					for ((zoomS, zoomNode) in allZoomNode.fields()) {
						minZoom = min(minZoom, zoomS.toIntOrNull() ?: minZoom)
						maxZoom = max(maxZoom, zoomS.toIntOrNull() ?: maxZoom)
						val zoomIndex = mutableMapOf<String, Array<Array<Int>>>()
						if (zoomNode.isObject) {
							for ((tileS, tileNode) in zoomNode.fields()) {
								val tiles = mutableListOf<Array<Int>>()
								if (tileNode.isArray) {
									for (xNode in tileNode) {
										val xArr = mutableListOf<Int>()
										if (xNode.isArray) {
											for (coordinateNode in xNode) {
												xArr += coordinateNode.asInt()
											}
										}
										// Non-array entries become empty arrays, which coverage
										// skips because it requires exactly two values.
										tiles += xArr.toTypedArray()
									}
								}
								zoomIndex[tileS] = tiles.toTypedArray()
							}
						}
						tileIndex[zoomS] = zoomIndex
					}
				}
			}
			return TileIndex(tileIndex, minZoom, maxZoom)
		}
	}

	private class TileIndex(
		val tileIndex: Map<String, Map<String, Array<Array<Int>>>>,
		val minZoom: Int,
		val maxZoom: Int,
	)
}

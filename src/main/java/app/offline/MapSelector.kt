/*
 * Builds map selections (base map, style, overlays, device language and the configuration's
 * fallback language) from the map configuration, limited by what the current user may use.
 * Selections come from the stored choice, from a best offline-capable map, or from a requested map
 * and style name, and all three paths end in createSelection. hasAccess is the shared gate: it
 * checks a numeric pro level against the user's membership level, or else a pay feature's purchase
 * or subscription state.
 */
package app.offline

import android.content.Context
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.map.PayFeature
import purchase.ProLevel
import java.util.Locale

class MapSelector(val user: User?, private val mapConfiguration: MapConfiguration) {
	val maps: List<BaseMap>
		get() = mapConfiguration.maps

	/**
	 * Returns null when the store has no selected map; the stored style may be null, and overlays
	 * come from the store through createSelection's default argument.
	 */
	fun createDefaultSelection(context: Context): app.offline.MapSelection? {
		val store = MapSelectionStore.getInstance(context)
		val baseMap = store.selectedMap(this) ?: return null
		return createSelection(
			context,
			baseMap,
			store.selectedStyle(this)
		)
	}

	/**
	 * The default overlays argument is computed at each call from the store for this exact map and
	 * style, so callers that pass overlays bypass the stored choice.
	 */
	fun createSelection(context: Context, baseMap: BaseMap, baseMapStyle: BaseMapStyle?, overlays: List<BaseMapOverlay> = MapSelectionStore.getInstance(context).selectedOverlays(this, baseMap, baseMapStyle)): app.offline.MapSelection {
		return MapSelection(
			context,
			Locale.getDefault().getLanguage(),
			mapConfiguration.getFallbackLanguageCode(),
			baseMap,
			baseMapStyle,
			overlays
		)
	}

	fun findMapByName(baseMapName: String?): BaseMap? {
		for (map in maps) {
			if (map.name == baseMapName) {
				return map
			}
		}
		return null
	}

	/**
	 * Sorting ascending on "preselected and accessible" (false before true) and then reversing
	 * puts such maps first; sortedWith is stable, so among equal maps the one listed last in the
	 * configuration wins. Example: offline maps A, B (neither preselected) yield B.
	 */
	fun createOfflineSelection(context: Context): app.offline.MapSelection? {
		val map: BaseMap? = maps.filter { obj: BaseMap -> obj.isAvailableForOffline }
			.sortedWith(Comparator<BaseMap> { valOb1, valObj2 ->
				val valOb1Preselected =
					valOb1.isPreselected && hasAccess(valOb1.proFeature, valOb1.payFeature)
				val valObj2Preselected =
					valObj2.isPreselected && hasAccess(valObj2.proFeature, valObj2.payFeature)
				compareValues(
					valOb1Preselected,
					valObj2Preselected
				)
			})
			.reversed()
			.firstOrNull()
		map ?: return null
		// Only the pro level is checked for styles and overlays, so their pay features are ignored
		// here; with no matching style, overlays are not filtered by style.
		val baseMapStyle =
			map.styles.firstOrNull { it.isAvailableForOffline && hasProLevel(it.proFeature) }
		return createSelection(
			context, map, baseMapStyle,
			map.overlays.filter {
				it.isAvailableForOffline &&
						hasProLevel(it.proFeature) &&
						(baseMapStyle == null || it.isAvailableOnMapStyle(baseMapStyle.styleName))
			}
		)
	}

	fun createSelectionFor(context: Context?, baseMapName: String?, baseMapStyleName: BaseMapStyle.Name?): app.offline.MapSelection? {
		if (context == null || baseMapName == null) {
			return null
		}
		// A named style must exist on the map, but it can still be refused below for pro level,
		// leaving a null style in the selection.
		val baseMap =
			maps.firstOrNull { it.name == baseMapName && hasAccess(it.proFeature, it.payFeature) && (baseMapStyleName == null || it.getStyleWithName(baseMapStyleName) != null) }
				?: return null
		return createSelection(
			context,
			baseMap,
			if (baseMapStyleName != null) {
				baseMap.styles.firstOrNull { style -> style.styleName == baseMapStyleName && hasProLevel(style.proFeature) }
			} else {
				baseMap.styles?.firstOrNull()
			})
	}

	fun getPayFeature(payFeatureId: String?): PayFeature? {
		return mapConfiguration.getPayFeatureForId(payFeatureId)
	}

	fun hasProLevel(proLevel: Int?): Boolean {
		return hasAccess(proLevel, null)
	}

	/**
	 * A non-negative pro level takes precedence over the pay feature. With no user the level
	 * counts as -1, so even pro level 0 is refused.
	 */
	fun hasAccess(proLevel: Int?, payFeatureId: String?): Boolean {
		return if (proLevel != null && proLevel >= 0) {
			val userProLevel =
				user?.membership?.level ?: -1
			userProLevel >= proLevel
		} else if (payFeatureId != null) {
			// An id unknown to the configuration grants access.
			val priceForPayFeature = getPayFeature(payFeatureId)
				?: return true
			if (priceForPayFeature.isPurchased) {
				return true
			}
			val subscriptions= user?.membership?.subscriptions ?: emptyList()
			// Any subscription whose paid content id matches a ProLevel id unlocks every pay
			// feature.
			val proPurchase =
				ProLevel.values().map { proLevel1 -> proLevel1.id }.toSet()
			subscriptions.any { subscription -> proPurchase.contains(subscription?.payedContentId) }
		} else true
	}
}

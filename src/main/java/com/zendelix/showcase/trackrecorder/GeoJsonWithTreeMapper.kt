/*
 * Pairs a navigation GeoJson feature collection with the category given at construction, which may
 * be null, as the transform step after loading navigation GeoJson from a geometry.
 */
package com.zendelix.showcase.trackrecorder

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

class GeoJsonWithTreeMapper internal constructor(private val tree: CategoryTree?) :
    Function1<GeoJsonFeatureCollection, Pair<GeoJsonFeatureCollection, CategoryTree?>> {
    override fun invoke(
        collection: GeoJsonFeatureCollection,
    ): Pair<GeoJsonFeatureCollection, CategoryTree?> {
        return Pair(collection, tree)
    }

}

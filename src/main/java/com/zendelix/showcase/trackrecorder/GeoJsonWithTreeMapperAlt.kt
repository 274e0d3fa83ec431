/*
 * Does the same pairing as GeoJsonWithTreeMapper: the incoming feature collection is returned with
 * the category held since construction, used after loading a template's navigation GeoJson by id.
 */
package com.zendelix.showcase.trackrecorder

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

class GeoJsonWithTreeMapperAlt internal constructor(private val tree: CategoryTree?) :
    Function1<GeoJsonFeatureCollection, Pair<GeoJsonFeatureCollection, CategoryTree?>> {
    override fun invoke(
        collection: GeoJsonFeatureCollection,
    ): Pair<GeoJsonFeatureCollection, CategoryTree?> {
        return Pair(collection, tree)
    }

}

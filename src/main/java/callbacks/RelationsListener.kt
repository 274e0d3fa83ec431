package callbacks

import app.overlay.RecommendedOoiFeatures

/**
 * Told which relations the recommendations of an ooi offer (e.g. "relatedPois", "isRestStop"),
 * together with the categories that were requested, each time the recommendations are loaded.
 */
interface RelationsListener {
    fun onRelationsChanged(relations: List<String>, requestedRelations: List<RecommendedOoiFeatures.RecommendationCategory>)
}

package extensions

import app.extensions.buildMetrics
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Metrics

/** The path's metrics (see [buildMetrics]); a path without summary gets all values 0. */
fun TourPath.buildMetricsWithDefaults(): Metrics {
    return buildMetrics() ?: Metrics.builder()
        .length(0)
        .elevation(Elevation.builder().ascent(0).descent(0).minAltitude(0).maxAltitude(0).build())
        .duration(Duration.builder().minimal(0.0).build())
        .build()
}

// Stand-in for the watch-communication library, which is not served here: the watch asks for the route being followed.
package com.zendelix.wearcommunication.requests

import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.wearcommunication.payloads.Payload

object RouteSyncRequest {

    /**
     * The answer: the route as GeoJSON plus the phone's route change counter, so the watch can tell whether its copy
     * is current.
     */
    class RouteSyncPayload(val route: GeoJsonFeatureCollection, val routeChangedCounter: Int) : Payload {
        override fun toBytes(): ByteArray {
            val mapper = ObjectMappers.getSharedMapper()
            val json = mapper.createObjectNode()
            json.put("routeChangedCounter", routeChangedCounter)
            json.set<com.fasterxml.jackson.databind.JsonNode>("route", mapper.valueToTree(route))
            return mapper.writeValueAsBytes(json)
        }
    }
}

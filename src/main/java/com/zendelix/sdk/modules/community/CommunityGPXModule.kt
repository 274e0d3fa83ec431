package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.gpx.GPXData
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Provides API requests that work with GPX in the community API.
 */
interface CommunityGPXModule : BaseModule {

    /**
     * Import track request.
     *
     * @param gpxData The gpx data to import
     */
    fun importTrack(
        gpxData: GPXData
    ): BaseRequest<ObjectNode>

    /**
     * Import track request.
     *
     * @param gpxData The gpx data to import
     * @param cachingOptions The caching options for this request
     */
    fun importTrack(
        gpxData: GPXData,
        cachingOptions: CachingOptions?
    ): BaseRequest<ObjectNode>

    /**
     * Returns the track as `gpx` xml.
     *
     * @param id The track id
     * @param type Whether the id is pointing to a track or a tour
     *
     * @see GPXData
     */
    fun exportTrack(
        id: String,
        type: OoiType
    ): BaseRequest<GPXData>

    /**
     * Returns the track as `gpx` xml.
     *
     * @param id The track id
     * @param type Whether the id is pointing to a track or a tour
     * @param cachingOptions The caching options for this request
     *
     * @see GPXData
     */
    fun exportTrack(
        id: String,
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<GPXData>
}

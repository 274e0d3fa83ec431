/*
 * Exports a track, tour or POI as GPX data and imports GPX data as a tour, each through a request
 * that needs a user session and sends its token in the headers. Export checks the type, then sends
 * GET {type}/{id}/export/gpx and takes the single element of the list response. Import wraps the
 * data in a JSON body whose type is fixed to TOUR and posts it to tour/gpxToTrack. Default caching
 * uses the UPDATE policy with a max stale value of 300.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityGPXModule
import com.zendelix.sdk.objects.community.gpx.GPXData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import okhttp3.Request

/**
 * API implementation of the [CommunityGPXModule].
 */
@Suppress("unused")
internal class CommunityGPXApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CommunityGPXModule {

    /**
     * With stale data before failing turned off, a failed request is reported as a failure instead
     * of being answered from an old cached copy.
     */
    override fun getDefaultCachingOptions(): CachingOptions {
        return CachingOptions.builder()
            .maxStale(300)
            .policy(CachingOptions.Policy.UPDATE)
            .allowStaleDataBeforeFailing(false).build()
    }

    /* Export */

    override fun exportTrack(id: String, type: OoiType): BaseRequest<GPXData> {
        return exportTrack(id, type, null)
    }

    override fun exportTrack(id: String, type: OoiType, cachingOptions: CachingOptions?): BaseRequest<GPXData> {
        // The type check runs inside the session lambda, so it happens only after a session has
        // been obtained.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            if (type != OoiType.TRACK && type != OoiType.TOUR && type != OoiType.POI) {
                // For example, OoiType.CHALLENGE resolves to this exception and no export request
                // is built.
                return@createSessionBasedRequest RequestFactory.createResultRequest(InvalidParameterException("OoiType must be TRACK, TOUR or POI"))
            }

            RequestFactory.createSingleResultRequest(createBaseRequest(createExportTrackRequest(id, session.token, type), object : TypeReference<List<GPXData>>() {}, cachingOptions))
        }
    }

    /* Import */

    override fun importTrack(gpxData: GPXData): BaseRequest<ObjectNode> {
        return importTrack(gpxData, null)
    }

    override fun importTrack(
        gpxData: GPXData,
        cachingOptions: CachingOptions?
    ): BaseRequest<ObjectNode> {
        // The body is {"gpxData": ..., "type": TOUR raw value}; putPOJO keeps the object itself,
        // and Jackson serializes it only when the body is written.
        val json = ObjectMappers.getSharedMapper().createObjectNode()
        json.putPOJO("gpxData", gpxData)
        json.put("type", OoiType.TOUR.mRawValue)

        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createImportTrackRequest(
                        json,
                        session.token
                    ), object : TypeReference<List<ObjectNode>>() {}, cachingOptions
                )
            )
        }
    }

    /**
     * The type's raw value becomes the first path segment, so one method serves tracks, tours and
     * POIs.
     */
    private fun createExportTrackRequest(id: String, userToken: String, type: OoiType): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath(type.mRawValue)
            .appendPath(id)
            .appendPath("export")
            .appendPath("gpx")

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(userToken = userToken))
    }

    /**
     * The path is fixed to the tour endpoint, matching the TOUR type set in the body.
     */
    private fun createImportTrackRequest(json: ObjectNode, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("tour")
            .appendPath("gpxToTrack")

        return createHttpPost(uriBuilder, RequestFactory.createHeaders(userToken = userToken), json)
    }
}

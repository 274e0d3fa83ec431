/*
 * Declares the map queries for an area given as a MapQuery, each as a pair of overloads where the
 * second takes a nullable CachingOptions. Alerts and audio guides come back as one whole list of
 * OoiDetailed. Webcams and images come as a PageableRequest of snippets. DradeZo and
 * interactive-element queries return only ids.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * What the map shows in an area: alerts, audio guides, webcams, images and the interactive
 * elements of a map overlay.
 */
public interface MapModule : BaseModule {
    public fun loadAlerts(query: MapQuery): BaseRequest<List<OoiDetailed>>
    public fun loadAlerts(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>>
    /**
     * Returns IdListResponse, while loadInteractiveElementIds returns the separate type
     * IdListAnswer, so the two id results are not interchangeable.
     */
    public fun loadDradeZoIds(query: MapQuery): BaseRequest<IdListResponse>
    public fun loadDradeZoIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    public fun loadAudioGuides(query: MapQuery): BaseRequest<List<OoiDetailed>>
    public fun loadAudioGuides(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>>
    /**
     * Returns a PageableRequest of snippets rather than a BaseRequest of one complete list, as
     * loadImageSnippets does too.
     */
    public fun loadWebcamSnippets(query: MapQuery): PageableRequest<WebcamSnippet>
    public fun loadWebcamSnippets(query: MapQuery, cachingOptions: CachingOptions?): PageableRequest<WebcamSnippet>
    public fun loadImageSnippets(query: MapQuery): PageableRequest<ImageSnippet>
    public fun loadImageSnippets(query: MapQuery, cachingOptions: CachingOptions?): PageableRequest<ImageSnippet>
    public fun loadInteractiveElementIds(query: MapQuery): BaseRequest<IdListAnswer>
    public fun loadInteractiveElementIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListAnswer>
}

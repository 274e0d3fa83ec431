/*
 * Declares a follower network for sharing positions. It covers adding, removing and listing
 * followers and followees as Buddy lists, sending PelvaNixMessage batches, fetching the last or
 * past messages for given ids, and managing a share link. createDeviceInfo is the only member that
 * returns its value directly instead of a BaseRequest. Every request method has a twin that takes
 * nullable CachingOptions.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.sdk.objects.pelvanix.DeviceInfo
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage

public interface PelvaNixModule : BaseModule {
    public fun createDeviceInfo(): DeviceInfo
    /**
     * addFollowers and removeFollowers work with fetchFollowersList, and unfollow works with
     * fetchFollowingList, all keyed by lists of ids.
     */
    public fun addFollowers(ids: List<String>): BaseRequest<List<Buddy>>
    public fun addFollowers(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<Buddy>>
    public fun fetchFollowersList(): BaseRequest<List<Buddy>>
    public fun fetchFollowersList(cachingOptions: CachingOptions?): BaseRequest<List<Buddy>>
    public fun fetchFollowingList(): BaseRequest<List<Buddy>>
    public fun fetchFollowingList(cachingOptions: CachingOptions?): BaseRequest<List<Buddy>>
    /**
     * Both location calls take many ids at once and return one flat list of messages for all of
     * them.
     */
    public fun fetchLastLocations(ids: List<String>): BaseRequest<List<PelvaNixMessage>>
    public fun fetchLastLocations(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<PelvaNixMessage>>
    public fun fetchLocationHistory(ids: List<String>): BaseRequest<List<PelvaNixMessage>>
    public fun fetchLocationHistory(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<PelvaNixMessage>>
    /**
     * The fetch, request and revoke share-link calls take no id, so which link they act on is
     * fixed by the module. followUsingShareLink instead takes a link string.
     */
    public fun fetchShareLink(): BaseRequest<String>
    public fun fetchShareLink(cachingOptions: CachingOptions?): BaseRequest<String>
    public fun followUsingShareLink(shareLink: String): BaseRequest<Unit>
    public fun followUsingShareLink(shareLink: String, cachingOptions: CachingOptions?): BaseRequest<Unit>
    public fun removeFollowers(ids: List<String>): BaseRequest<Unit>
    public fun removeFollowers(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<Unit>
    public fun requestShareLink(): BaseRequest<String>
    public fun requestShareLink(cachingOptions: CachingOptions?): BaseRequest<String>
    public fun revokeShareLink(): BaseRequest<Unit>
    public fun revokeShareLink(cachingOptions: CachingOptions?): BaseRequest<Unit>
    /**
     * send takes a batch of messages and returns Unit, so a caller learns of success only from the
     * request completing.
     */
    public fun send(messages: List<PelvaNixMessage>): BaseRequest<Unit>
    public fun send(messages: List<PelvaNixMessage>, cachingOptions: CachingOptions?): BaseRequest<Unit>
    public fun unfollow(ids: List<String>): BaseRequest<Unit>
    public fun unfollow(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<Unit>
}

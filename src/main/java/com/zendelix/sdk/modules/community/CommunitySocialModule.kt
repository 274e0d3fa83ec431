/*
 * Declares the community social operations. follow, unfollow, block, unblock and removeFollower
 * each yield a BaseRequest of Unit, while loadSocialFeed pages FeedItem values for a
 * SocialFeedQuery, with or without CachingOptions.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem

public interface CommunitySocialModule : BaseModule {
    public fun block(userId: String): BaseRequest<Unit>
    public fun follow(id: String): BaseRequest<Unit>
    public fun loadSocialFeed(query: SocialFeedQuery, cachingOptions: CachingOptions?): PageableRequest<FeedItem>
    public fun loadSocialFeed(query: SocialFeedQuery): PageableRequest<FeedItem>
    public fun removeFollower(id: String): BaseRequest<Unit>
    public fun unblock(userId: String): BaseRequest<Unit>
    public fun unfollow(id: String): BaseRequest<Unit>

    public interface DataSource {
        // Unlike loadSocialFeed, this yields one BaseRequest wrapping a ContentsIdDataListAnswer
        // instead of a PageableRequest, and it takes a nullable DataSource of its own type as its
        // first argument.
        public fun loadSocialFeedRequest(defaultDataSource: CommunitySocialModule.DataSource?, query: SocialFeedQuery, cachingOptions: CachingOptions?): BaseRequest<ContentsIdDataListAnswer<FeedItem>>
    }
}

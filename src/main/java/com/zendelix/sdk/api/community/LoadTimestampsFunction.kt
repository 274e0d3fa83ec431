/*
 * Builds, for a session, a request for the timestamps of a fixed id list: the ids are split by the
 * block size, each id list gets its own timestamps request with the session token, and the
 * combined result is converted to an IdListAnswer by TimestampsToIdListAnswer.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils

internal class LoadTimestampsFunction(
    private val ids: List<String>,
    private val api: CommunitySynchronizationApi
) : (Session) -> BaseRequest<IdListAnswer> {

    override fun invoke(session: Session): BaseRequest<IdListAnswer> {
        return api.createBaseRequest(
            CollectionUtils.splitBy(ids, TIMESTAMP_REQUEST_BLOCK_SIZE)
                .map { idList -> api.createLoadTimestampsRequest(idList, session.token) },
            TimestampsRequestResult(),
            api.defaultCachingOptions
        ).transform(TimestampsToIdListAnswer)
    }

    //region Constants

    private companion object {
        /**
         * Block size handed to splitBy for timestamp requests, unlike LoadOfflineMapsFunction,
         * which takes its size from Constants.
         */
        const val TIMESTAMP_REQUEST_BLOCK_SIZE = 100
    }

    //endregion
}

/*
 * Turns a session into a request that loads content items for a fixed id list through a
 * caller-supplied provider, using the contents API reconfigured with headers built from the
 * session token, the default caching options and, for editable loads, an extra edit parameter.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.mutate
import com.zendelix.sdk.objects.community.authentication.Session

internal class LoadOoisWithTokenFunction(
    private val editable: Boolean,
    private val provider: CommunitySynchronizationApi.OoiRequestProvider<*>,
    private val api: CommunitySynchronizationApi,
    private val ids: List<String>
) : (Session) -> BaseRequest<*> {
    override fun invoke(session: Session): BaseRequest<*> {
        val unknownParameters = hashMapOf<String, String>()
        if (editable) {
            unknownParameters["edit"] = "true"
        }

        // A provider that returns null yields a request that carries a NoResultException instead
        // of failing here.
        return provider.provideRequest(
            api.oa.contents().mutate(
                RequestFactory.createHeaders(session.token),
                unknownParameters,
                api.defaultCachingOptions,
                true
            ), ids
        ) ?: RequestFactory.createResultRequest<List<Any?>>(NoResultException())
    }
}

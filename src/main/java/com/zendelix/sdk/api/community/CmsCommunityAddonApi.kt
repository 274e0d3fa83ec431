/*
 * Implements CMS community-addon operations for facilities and tasks, the responsibles list and
 * the logon organization. Most calls build HTTP requests through the community synchronization API
 * and run them with the active session's token. Create and update responses arrive as lists and
 * are reduced to one SyncAnswer by RequestFactory.createSingleResultRequest. Deletes, id lists and
 * bulk loads are delegated to the synchronization API and only reshaped here. Changing the logon
 * organization hands the authentication response to the community user API, which produces the
 * updated Session.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.transform
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.NoActiveSessionException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule
import com.zendelix.sdk.objects.community.authentication.AuthenticateResponse
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

internal class CmsCommunityAddonApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration),
    CmsCommunityAddonModule {

    /**
     * Shares the synchronization API's defaults, so addon writes are cached the same way as
     * synchronization calls.
     */
    override fun getDefaultCachingOptions(): CachingOptions =
        communitySynchronizationApi.getDefaultCachingOptions()

    /**
     * Looked up on every access and cast to the concrete class; a differently implemented module,
     * such as a mock, makes the cast throw ClassCastException.
     */
    private val communitySynchronizationApi: CommunitySynchronizationApi
        get() = oa.community().synchronization() as CommunitySynchronizationApi

    private val communityUserApi: CommunityUserApi
        get() = oa.community().user() as CommunityUserApi

    /**
     * POSTs the JSON as a facility with the session token; the list response is reduced to a
     * single SyncAnswer.
     */
    override fun createFacility(json: ObjectNode): BaseRequest<SyncAnswer<Facility>> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    communitySynchronizationApi.createPostContentRequest(
                        OoiType.FACILITY,
                        json,
                        session.token
                    ),
                    object : TypeReference<List<SyncAnswer<Facility>>>() {},
                    getDefaultCachingOptions()
                )
            )
        }
    }

    override fun createTask(json: ObjectNode): BaseRequest<SyncAnswer<Task>> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    communitySynchronizationApi.createPostContentRequest(
                        OoiType.TASK,
                        json,
                        session.token
                    ),
                    object : TypeReference<List<SyncAnswer<Task>>>() {},
                    getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * The non-null assertion throws NullPointerException if the synchronization API yields no
     * request; transform discards the body so callers only see success or failure.
     */
    override fun deleteFacility(id: String): BaseRequest<Unit> {
        return communitySynchronizationApi.deleteContentRequest(
            OoiType.FACILITY,
            id
        )!!.transform { }
    }

    override fun deleteTask(id: String): BaseRequest<Unit> {
        return communitySynchronizationApi.deleteContentRequest(
            OoiType.TASK,
            id
        )!!.transform { }
    }

    /**
     * Uses its own options, UPDATE policy and maxStale 1800, instead of the shared defaults.
     */
    override fun fetchResponsibles(): BaseRequest<List<User>> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            createBaseRequest(
                createFetchResponsiblesRequest(session.token),
                object : TypeReference<List<User>>() {},
                CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(1800)
                    .build()
            )
        }
    }

    /**
     * loadOoisWithToken supplies a contents module and id list to the lambda; both the request and
     * its value are asserted non-null.
     */
    override fun loadFacilities(ids: List<String>): BaseRequest<List<Facility>> {
        return communitySynchronizationApi.loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadFacilities(idList)
        }!!.transform { it!! }
    }

    /**
     * Same non-null assertions as the loads, for the facility id list.
     */
    override fun loadFacilityIds(): BaseRequest<IdListAnswer> {
        return communitySynchronizationApi.loadContentIds(OoiType.FACILITY)!!.transform { it!! }
    }

    override fun loadTaskIds(): BaseRequest<IdListAnswer> {
        return communitySynchronizationApi.loadContentIds(OoiType.TASK)!!.transform { it!! }
    }

    override fun loadTasks(ids: List<String>): BaseRequest<List<Task>> {
        return communitySynchronizationApi.loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadTasks(idList)
        }!!.transform { it!! }
    }

    /**
     * Uses the optional-session variant but throws NoActiveSessionException itself when no session
     * exists.
     */
    override fun setLogonOrganization(
        logonOrganizationId: String,
    ): BaseRequest<Session> {
        return RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
            if (session == null) throw NoActiveSessionException()

            val request = createBaseRequest(
                createSetLogonOrganizationRequest(
                    logonOrganizationId,
                    session.token
                ),
                object : TypeReference<AuthenticateResponse>() {},
                getDefaultCachingOptions()
            ).let { RequestFactory.createSingleResultRequest(it) }

            // The current username and the pending authentication request go to the user API,
            // whose request for the updated Session is returned.
            communityUserApi.handleSessionUpdate(
                username = session.username,
                authenticateResponseRequest = request
            )
        }
    }

    /**
     * Like createFacility but PUTs to the given id.
     */
    override fun updateFacility(id: String, json: ObjectNode): BaseRequest<SyncAnswer<Facility>> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    communitySynchronizationApi.createPutContentRequest(
                        OoiType.FACILITY,
                        id,
                        json,
                        session.token
                    ),
                    object : TypeReference<List<SyncAnswer<Facility>>>() {},
                    getDefaultCachingOptions()
                )
            )
        }
    }

    override fun updateTask(id: String, json: ObjectNode): BaseRequest<SyncAnswer<Task>> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    communitySynchronizationApi.createPutContentRequest(
                        OoiType.TASK,
                        id,
                        json,
                        session.token
                    ),
                    object : TypeReference<List<SyncAnswer<Task>>>() {},
                    getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * GET cms/<projectId>/setLogonOrg?logonOrgId=<id>, authenticated by the token headers.
     */
    private fun createSetLogonOrganizationRequest(
        logonOrganizationId: String,
        token: String
    ): Request {
        val uriBuilder: UriBuilder = getBaseUriBuilder(false)
            .appendPath("cms").appendPath(configuration.projectId).appendPath("setLogonOrg")
            .appendQueryParameter("logonOrgId", logonOrganizationId)

        return createHttpGet(uriBuilder, headers = RequestFactory.createHeaders(token))
    }

    /**
     * GET on the fixed path cms/alpcms/facility/responsibles with the user's token headers.
     */
    private fun createFetchResponsiblesRequest(userToken: String): Request {
        val uriBuilder: UriBuilder = getBaseUriBuilder(false)
            .appendPath("cms").appendPath("alpcms").appendPath("facility").appendPath("responsibles")

        return createHttpGet(uriBuilder, headers = RequestFactory.createHeaders(userToken))
    }
}

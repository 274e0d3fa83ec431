/*
 * Manages the community login state: it builds portal web URLs, sends login, logout, single
 * sign-on, activation-email and token-validation requests, and saves the resulting session.
 * Session fields go to a key-value store through getValue and setValue, and the password goes to
 * encryptedDataStore. storeSession writes that state and restoreSession reads it back, and
 * getActiveSession and sessionLogin build on restoreSession. Password and single sign-on logins
 * pass through finishLogin, which saves a new session or, on non-authentication failures, may
 * return a stored one. The login paths log out any other active session before the new login runs.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.chainResult
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.api.AccountNotActivatedException
import com.zendelix.sdk.api.AuthenticateApiException
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.InvalidSessionException
import com.zendelix.sdk.api.LogoutException
import com.zendelix.sdk.api.MissingCredentialsException
import com.zendelix.sdk.api.NoActiveSessionException
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResendActivationEmailException
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.objects.community.authentication.AuthenticateResponse
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request
import java.math.BigInteger
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * API module that provides methods to authenticate the current session
 * and handle the session.
 *
 * @see CommunityUserModule
 */
internal class CommunityUserApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CommunityUserModule {

    /**
     * State kept here is shared by every CommunityUserApi instance, so the background token
     * renewal and the login secret are per process rather than per instance.
     */
    companion object {
        private const val KEY_ACCOUNT_ID = "account_id"
        private const val KEY_LAST_AUTHENTICATION_AT = "last_authentication_at"
        /**
         * Older key for the last authentication time. It is only read as a fallback when
         * KEY_LAST_AUTHENTICATION_AT is absent, and storeSession clears it every time a session is
         * stored.
         */
        private const val KEY_LAST_LOGIN = "last_login"
        private const val KEY_LOGON_ORG_ID = "logon_org_id"
        private const val KEY_PASSWORD = "user_password"
        private const val KEY_TOKEN = "user_token"
        private const val KEY_TOKEN_EXPIRES_AT = "token_expires_at"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"

        // Whether the token has already been renewed in the background
        private var didRenewToken = false

        /**
         * Cached after the first call to generateCommunitySecret, so every login and single
         * sign-on request in the process sends the same value.
         */
        private var secret: String? = null

        /**
         * Converts 130 random bits to a base-32 string, appends a fixed padding literal and keeps
         * the first 8 characters. The padding guarantees at least 8 characters even when leading
         * zero bits make the base-32 string short, so substring never throws.
         */
        private fun generateCommunitySecret(): String {
            if (secret == null) {
                secret = BigInteger(130, SecureRandom()).toString(32) + "mybuffer"
                secret = secret!!.substring(0, 8)
            }
            return secret!!
        }
    }

    /**
     * Every request built here with defaultCachingOptions bypasses the cache, so login, logout and
     * validation responses are never served stale.
     */
    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

    /**
     * Tries to auto-login with the active session or saved user credentials.
     *
     * @see CommunityUserModule.autoLogin
     */
    override fun autoLogin(): BaseRequest<Session> = autoLogin(false)

    /**
     * @see CommunityUserModule.canAutoLogin
     */
    override fun canAutoLogin(): BaseRequest<Unit> {
        // Makes no server call. It succeeds with Unit when a stored session is still active, or
        // when loadUsernameAndPassword yields credentials, and otherwise it fails with
        // MissingCredentialsException.
        return sessionLogin().chainOptional { session ->
            if (session != null) {
                return@chainOptional RequestFactory.createResultRequest(Unit)
            }

            // Follows the same credential rules as autoLogin, so a true result here means
            // autoLogin will at least attempt a login rather than fail on missing credentials.
            loadUsernameAndPassword().chainOptional { pair ->
                pair?.let { RequestFactory.createResultRequest(Unit) }
                    ?: RequestFactory.createResultRequest(MissingCredentialsException())
            }
        }
    }

    /**
     * @see CommunityUserModule.getActiveSession
     */
    override fun getActiveSession(): Session? = getActiveSession(null)

    /**
     * @see CommunityUserModule.getDirectEmailRegistrationUrl
     */
    override fun getDirectEmailRegistrationUrl(
        showNavigation: Boolean,
        showOnboarding: Boolean
    ): String {

        // All the register URL builders share this pattern: fixed path, navigation flag, an
        // optional next=skipOnboarding when onboarding is hidden, and a country parameter only
        // when the configuration has one.
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("register.html")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("forceEmail", "true")

        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        configuration.country?.let {
            builder.appendQueryParameter("country", it)
        }

        return builder.build().toString()
    }

    /**
     * @see CommunityUserModule.getDirectSingleSignOnUrl
     */
    override fun getDirectSingleSignOnUrl(
        showNavigation: Boolean,
        singleSignOnProvider: SingleSignOnProvider,
        showOnboarding: Boolean
    ): String {

        // The chosen provider's raw value goes in signOnSubmit, alongside enableSso=true, to
        // select single sign-on directly.
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("register.html")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("enableSso", "true")
            .appendQueryParameter("signOnSubmit", singleSignOnProvider.mRawValue)

        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        configuration.country?.let {
            builder.appendQueryParameter("country", it)
        }

        return builder.build().toString()
    }

    /**
     * @see CommunityUserModule.getExitInterviewUrl
     */
    override fun getExitInterviewUrl(userToken: String): String {
        return basePortalUriBuilder
            .appendPath("mypage")
            .appendPath("exit-interview.html")
            .appendQueryParameter("token", userToken)
            .build()
            .toString()
    }

    /**
     * @see CommunityUserModule.getLoginUrl
     */
    override fun getLoginUrl(email: String): String {
        // Unlike the other builders, the email is not passed through appendQueryParameter and is
        // concatenated after build() with a hand-encoded value.
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("sign-in.html")

        // URLEncoder.encode replaces whitespaces with '+',
        // so we replace them manually with %20
        val additionalParams = URLEncoder.encode(email, "utf-8")
            .replace("+", "%20")

        configuration.country?.let { nonNullCountry ->
            builder.appendQueryParameter("country", nonNullCountry)
        }

        val url = builder.build().toString()
        // The separator depends on whether the country parameter already added a query. Example:
        // ".../sign-in.html?country=DE" gets "&email=...", while a URL with no country gets
        // "?email=...".
        return url + (if (url.contains('?')) "&" else "?") + "email=" + additionalParams
    }

    /**
     * @see CommunityUserModule.getLostPasswordUrl
     */
    override fun getLostPasswordUrl(showNavigation: Boolean): String {
        return basePortalUriBuilder
            .appendPath("community")
            .appendPath("lostpassword.html")
            .appendQueryParameter("navigation", showNavigation.toString())
            .build()
            .toString()
    }

    /**
     * @see CommunityUserModule.getNativeSingleSignOnUrl
     */
    override fun getNativeSingleSignOnUrl(
        showNavigation: Boolean,
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        showOnboarding: Boolean
    ): String {
        // Passes the provider token as the idToken query parameter and derives lang from the
        // configured locale through getLanguageFromLocale.
        val builder = basePortalUriBuilder
            .appendPath("community.sso.tokenLogin.ctrl")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("ssoProvider", singleSignOnProvider.mRawValue)
            .appendQueryParameter("idToken", idToken)
            .appendQueryParameter("lang", getLanguageFromLocale(configuration.locale))

        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        configuration.country?.let {
            builder.appendQueryParameter("country", it)
        }

        return builder.build().toString()
    }

    /**
     * @see CommunityUserModule.getOnboardingUrl
     */
    override fun getOnboardingUrl(showNavigation: Boolean, userToken: String): String {
        return basePortalUriBuilder
            .appendPath("mypage")
            .appendPath("onboarding.html")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("token", userToken)
            .build()
            .toString()
    }

    /**
     * @see CommunityUserModule.getProfileDeletionUrl
     */
    override fun getProfileDeletionUrl(): BaseRequest<String> {
        // The path is built from the session's username and userId followed by profile-edit.html,
        // with the session token in the query.
        return RequestFactory.createSessionBasedRequest(getOA()) {
            val url = basePortalUriBuilder
                .appendPath(it.username)
                .appendPath(it.userId)
                .appendPath("profile-edit.html")
                .appendQueryParameter("token", it.token)
                .appendQueryParameter("isWebview", "true")
                .build()
                .toString()

            RequestFactory.createResultRequest(url)
        }
    }

    /**
     * @see CommunityUserModule.getRegistrationUrl
     */
    override fun getRegistrationUrl(
        showNavigation: Boolean,
        enableSingleSignOn: Boolean,
        nativeSingleSingOnProviders: Set<SingleSignOnProvider>?,
        showOnboarding: Boolean
    ): String {
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("register.html")
            .appendQueryParameter("navigation", showNavigation.toString())

        // The three single sign-on parameters are only added when at least one native provider is
        // given, so enableSingleSignOn has no effect for a null or empty set. signOnSort always
        // lists GOOGLE, FACEBOOK, APPLE in that order, whatever the set holds.
        if (!nativeSingleSingOnProviders.isNullOrEmpty()) {
            builder.appendQueryParameter(
                "enableSso",
                enableSingleSignOn.toString()
            ).appendQueryParameter(
                "signOnNative",
                nativeSingleSingOnProviders.joinToString(",") { it.mRawValue }
            ).appendQueryParameter(
                "signOnSort",
                listOf(
                    SingleSignOnProvider.GOOGLE.mRawValue,
                    SingleSignOnProvider.FACEBOOK.mRawValue,
                    SingleSignOnProvider.APPLE.mRawValue
                ).joinToString(",")
            )
        }

        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        configuration.country?.let {
            builder.appendQueryParameter("country", it)
        }

        return builder.build().toString()
    }

    /**
     * @see CommunityUserModule.getResetPasswordUrl
     */
    override fun getResetPasswordUrl(showNavigation: Boolean, token: String): String {
        return basePortalUriBuilder
            .appendPath("community.forgottenPasswordAction.ctrl")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("token", token)
            .appendQueryParameter("isWebview", "true")
            .build()
            .toString()
    }

    /**
     * @see CommunityUserModule.getUserName
     */
    override fun getUserName(): String? {
        return getValue(KEY_USER_NAME)
    }

    /**
     * @see CommunityUserModule.login
     */
    override fun login(username: String, password: String): BaseRequest<Session> {
        // If the stored session is active and belongs to this same username, it is returned
        // without any server call.
        return sessionLogin(username).chainOptional { savedSession ->
            if (savedSession != null) {
                return@chainOptional RequestFactory.createResultRequest(savedSession)
            }

            // Only a successful web login reaches storage, through finishLogin. The password is
            // passed along so it is saved with the session, or kept for an account that is not yet
            // activated.
            val loginRequest = webLogin(username, password).chainResult {
                finishLogin(it, username, password)
            }

            // This second check uses no username filter. An active session of a different user is
            // logged out before the new login runs, so only one user's data stays stored.
            sessionLogin().chainOptional { session ->
                if (session != null) {
                    val logoutRequest = logout()

                    return@chainOptional logoutRequest.chain {
                        loginRequest
                    }
                }

                loginRequest
            }
        }
    }

    /**
     * @see CommunityUserModule.logout
     */
    override fun logout(): BaseRequest<Unit> {
        // The token is read from the stored active session before anything is cleared, because
        // clearSessionAndCaches removes it from storage.
        return sessionLogin().chainOptional { session ->
            val token = session?.token

            if (token != null) {
                val logoutRequest = webLogout(token)

                // Local values and the saved password are cleared first, and then the server
                // logout runs with the token captured above.
                val result = clearSessionAndCaches().chainOptional {
                    logoutRequest
                }

                return@chainOptional result
            }

            // With no active session there is no server call. Local storage is still cleared, so a
            // stale or expired session does not remain.
            val clearRequest = clearSessionAndCaches()

            val result = clearRequest.chainOptional {
                RequestFactory.createResultRequest(Unit)
            }

            result
        }
    }

    /**
     * @see CommunityUserModule.prepareLogin
     */
    override fun prepareLogin(username: String, password: String) {
        setValue(KEY_USER_NAME, username)
        // Saves the raw password to encryptedDataStore so that loadUsernameAndPassword and
        // autoLogin can use it later.
        storePassword(password)
    }

    /**
     * @see CommunityUserModule.prepareLogin
     */
    override fun prepareLogin(username: String) {
        setValue(KEY_USER_NAME, username)
    }

    /**
     * @see CommunityUserModule.prepareLogin
     */
    override fun prepareLogin(session: Session?, autoLogin: Boolean): BaseRequest<Session> {
        // A null session and an inactive session fail with different exception types, and both
        // fail before anything is stored.
        if (session == null) {
            return RequestFactory.createResultRequest(InvalidSessionException("Session parameter is null"))
        }

        if (!session.isActive()) {
            return RequestFactory.createResultRequest(NoActiveSessionException("Session is expired"))
        }

        // Goes through finishLogin as a success with a null password, so the session is stored and
        // any previously saved password is left unchanged.
        val loginRequest = finishLogin(Result.success(session), session.username, null)

        return if (autoLogin) {
            loginRequest.chain {
                // Passing true makes autoLogin validate the just-stored token against the server
                // instead of trusting it.
                this.autoLogin(true)
            }
        } else {
            loginRequest
        }
    }

    /**
     * @see CommunityUserModule.resendActivationEmail
     */
    override fun resendActivationEmail(username: String): BaseRequest<Unit> {
        val request = object : TypeReference<AuthenticateResponse>() {}
        val requestBuilder = createResendActivationEmailRequest(username)

        // Only a response code of exactly "ok_100" counts as success. Any other code, or a null
        // response, becomes ResendActivationEmailException carrying the code and message, which
        // may both be null.
        return RequestFactory.createSingleResultRequest(createBaseRequest(requestBuilder, request, defaultCachingOptions))
            .chainOptional { result ->
                if (result?.code == "ok_100") {
                    RequestFactory.createResultRequest(Unit)
                } else {
                    RequestFactory.createResultRequest(ResendActivationEmailException(result?.code, result?.i18nMsg))
                }
            }
    }

    /**
     * @see CommunityUserModule.singleSignOnLogin
     */
    override fun singleSignOnLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String
    ): BaseRequest<Session> = singleSignOnLogin(singleSignOnProvider, idToken, true)

    /**
     * @see CommunityUserModule.singleSignOnLogin
     */
    override fun singleSignOnLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): BaseRequest<Session> {
        // On failure the username is null, so in finishLogin restoreSession accepts whichever user
        // is stored and may return that session as a fallback.
        val loginRequest = singleSignOnWebLogin(singleSignOnProvider, idToken, autoCreateAccount).chainResult {
            finishLogin(it, it.getOrNull()?.username, null)
        }

        // Any currently active session is logged out before the single sign-on login result is
        // used, in the same way as in the password login.
        return sessionLogin().chainOptional { session ->
            if (session != null) {
                return@chainOptional logout().chain {
                    loginRequest
                }
            }

            loginRequest
        }
    }

    /**
     * @see CommunityUserModule.validateToken
     */
    override fun validateToken(username: String, token: String): BaseRequest<Session> {
        val request = object : TypeReference<AuthenticateResponse>() {}
        val requestBuilder = createValidateTokenRequest(token)

        // The response is handed to handleSessionUpdate, which stores the returned session under
        // the given username.
        val baseRequest = RequestFactory.createSingleResultRequest(
            createBaseRequest(requestBuilder, request, defaultCachingOptions)
        )

        return handleSessionUpdate(username, baseRequest)
    }

    /**
     * @see CommunityUserModule.autoLogin
     */
    override fun autoLogin(validateToken: Boolean): BaseRequest<Session> {
        // Tries the stored session first and falls back to a full password login with the stored
        // credentials only when there is no active session.
        return sessionLogin().chainOptional { session ->
            if (session != null) {
                if (validateToken) {
                    // Makes a server round trip and may re-login when the token is rejected; see
                    // validateActiveSession.
                    return@chainOptional validateActiveSession(session)
                }

                // Without validation, the stored session is returned at once and validation may
                // run in the background at most once per process.
                renewTokenInBackground(session)
                return@chainOptional RequestFactory.createResultRequest(session)
            }

            loadUsernameAndPassword().chainOptional { pair ->
                return@chainOptional if (pair != null) {
                    login(pair.first, pair.second)
                } else {
                    RequestFactory.createResultRequest(MissingCredentialsException())
                }
            }
        }
    }

    private fun clearPassword() {
        // Writes null under this class's name, which clears the saved password. If
        // encryptedDataStore is null, nothing happens.
        encryptedDataStore?.setValue(CommunityUserApi::class.java.name, KEY_PASSWORD, null)
    }

    private fun clearSessionAndCaches(): BaseRequest<Nothing?> {
        // Runs as a request so that logout can chain the server call after it. Both the plain
        // key-value store and the encrypted password are cleared.
        return createBlockRequest {
            clearValues()
            clearPassword()
            null
        }
    }

    private fun createLoginRequest(username: String, password: String): Request {
        // The JSON body carries username, password and the cached process secret, and is posted to
        // community/login.
        val jNode = ObjectMappers.getSharedMapper().createObjectNode()
        jNode.put("username", username)
            .put("password", password)
            .put("secret", generateCommunitySecret())
        val builder = loginUriBuilder
        return createHttpPost(builder, jNode)
    }

    private fun createLogoutRequest(token: String): Request {
        val jNode = ObjectMappers.getSharedMapper().createObjectNode()
        jNode.put("token", token)
        val builder = logoutUriBuilder
        return createHttpPost(builder, jNode)
    }

    private fun createResendActivationEmailRequest(userName: String): Request {
        val jNode = ObjectMappers.getSharedMapper().createObjectNode()
        jNode.put("username", userName)
        val builder = getBaseUriBuilder().appendPath("community").appendPath("resendactivationemail")
        return createHttpPost(builder, jNode)
    }

    private fun createSingleSignOnLoginRequest(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): Request {
        val jNode = ObjectMappers.getSharedMapper().createObjectNode()
        // Google and Apple tokens are sent as idToken and Facebook tokens as accessToken. Any
        // other provider sends only the secret.
        when (singleSignOnProvider) {
            SingleSignOnProvider.GOOGLE,
            SingleSignOnProvider.APPLE ->
                jNode.put("idToken", idToken)
            SingleSignOnProvider.FACEBOOK ->
                jNode.put("accessToken", idToken)
            else -> {}
        }
        jNode.put("secret", generateCommunitySecret())

        val builder =
            getBaseUriBuilder()
                .appendPath("community")
                .appendPath(singleSignOnProvider.mRawValue)
                .appendPath("login")
                .appendQueryParameter("autoCreateAccount", autoCreateAccount.toString())
        return createHttpPost(builder, jNode)
    }

    private fun createValidateTokenRequest(token: String): Request {
        val builder = getBaseUriBuilder(false).appendPath("token").appendPath("validation")
        // This is the only GET request in the class, and the token is sent through the headers
        // built by RequestFactory.createHeaders instead of in a body.
        return createHttpGet(builder, RequestFactory.createHeaders(token))
    }

    internal fun finishLogin(
        loginResult: Result<Session>,
        username: String?,
        password: String?
    ): BaseRequest<Session> {
        // On success, the session is stored and the OA cache is cleared so no data cached for a
        // previous user is returned. The password is saved only when it is non-null.
        return createBlockRequest {
            val error = loginResult.exceptionOrNull()

            val result = if (loginResult.isSuccess) {
                val session = loginResult.getOrThrow()
                storeSession(session, password)
                getOA().clearCache()
                session
            } else {
                // Authentication errors are always rethrown by the getOrThrow below. The only side
                // effect is that, for a not-activated account with both credentials known, the
                // credentials are stored so a later login can reuse them.
                if (error is AuthenticateApiException) {
                    if (error is AccountNotActivatedException && username != null && password != null) {
                        // "prepareLogin" stores the username and password in the internal storage,
                        // the failed login result is passed on as is
                        prepareLogin(username, password)
                    }
                } else {
                    // For other failures, such as network errors, a stored session of the same
                    // user, or of any stored user when the username is null, is returned if it was
                    // authenticated within 180 days. This check does not require the session to be
                    // active. Example: last authentication 30 days ago returns the stored session,
                    // while 200 days ago rethrows the error.
                    val session = restoreSession(username)
                    if (session != null && isValidLoginInterval(session.lastAuthenticationAt)) {
                        return@createBlockRequest session
                    }

                    // A failed Result always has an exception, so NoResultException is only a
                    // fallback for a null error.
                    throw (error ?: NoResultException())
                }
                loginResult.getOrThrow()
            }
            result
        }
    }

    /**
     * Built freshly on each access, so appending to one builder never changes another request's
     * URL.
     */
    private val loginUriBuilder: UriBuilder
        get() = getBaseUriBuilder().appendPath("community").appendPath("login")

    private val logoutUriBuilder: UriBuilder
        get() = getBaseUriBuilder().appendPath("community").appendPath("logout")

    private fun isValidLoginInterval(lastLogin: String?): Boolean {
        // A null timestamp becomes 0, which makes the difference from now far larger than 180
        // days, so the result is false. Example: 179 days ago gives true. A timestamp in the
        // future gives a negative difference and also returns true.
        val time = lastLogin?.let { TimestampUtils.millisFromIso8601Timestamp(it) } ?: 0L
        return System.currentTimeMillis() - time < TimeUnit.DAYS.toMillis(180)
    }

    private fun loadPassword(): String? {
        return encryptedDataStore?.getValue(CommunityUserApi::class.java.name, KEY_PASSWORD)
    }

    /**
     * Returns null when the username or password is missing or blank, or when a recorded last
     * login is older than 180 days.
     */
    internal fun loadUsernameAndPassword(): BaseRequest<Pair<String, String>?> {
        return createBlockRequest {
            val username = getValue(KEY_USER_NAME)
            if (username.isNullOrBlank()) {
                return@createBlockRequest null
            }

            val password = loadPassword()
            if (password.isNullOrBlank()) {
                return@createBlockRequest null
            }

            val lastLogin = getValue(KEY_LAST_AUTHENTICATION_AT) ?: getValue(KEY_LAST_LOGIN)
            // Unlike isValidLoginInterval, a missing last-login time is accepted here, so
            // credentials without any stored timestamp are still returned.
            if (lastLogin == null || isValidLoginInterval(lastLogin)) {
                username to password
            } else {
                null
            }
        }
    }

    internal fun renewTokenInBackground(session: Session) {
        // Renew the token once if the session asks for validation
        if (!didRenewToken && session.shouldValidate()) {
            // The flag is set before the request is sent, so even a failed renewal is not retried
            // in this process.
            didRenewToken = true

            // abs makes a timestamp in the future still log a positive day count. Example: a last
            // authentication 40.5 days ago logs 40, because toDays truncates.
            val daysOld = TimeUnit.MILLISECONDS.toDays(
                abs(System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(session.lastAuthenticationAt))
            )

            configuration.logger.d(CommunityUserModule::class.java.name, "Renewing the token after $daysOld days (background)")

            // The session is stored as a side effect of validateToken through handleSessionUpdate.
            // The result here is only logged, and failures do not clear the session.
            val validateTokenRequest = validateToken(session.username, session.token)
            validateTokenRequest.asyncResult {
                if (it.isSuccess) {
                    configuration.logger.d(CommunityUserModule::class.java.name, "Renewing the token succeeded")
                } else {
                    val error = it.exceptionOrNull()
                    configuration.logger.d(CommunityUserModule::class.java.name, "Renewing the token failed, error: ${error?.message}")
                }
            }
        }
    }

    private fun restoreSession(username: String?): Session? {
        // Only load the user's session if the username matches
        val storedUserName = getValue(KEY_USER_NAME)
        // A null username means any stored user. Otherwise the stored name must match exactly, or
        // the stored session is ignored.
        if (storedUserName == null || (username != null && username != storedUserName)) {
            return null
        }

        val userId = getValue(KEY_USER_ID)
        val accountId = getValue(KEY_ACCOUNT_ID)
        val logonOrgId = getValue(KEY_LOGON_ORG_ID)
        // The legacy KEY_LAST_LOGIN is used when KEY_LAST_AUTHENTICATION_AT is absent, which keeps
        // the 180-day fallback working for data written under the old key.
        val lastAuthAt = getValue(KEY_LAST_AUTHENTICATION_AT) ?: getValue(KEY_LAST_LOGIN)
        val tokenExpiresAt = getValue(KEY_TOKEN_EXPIRES_AT)
        val token = getValue(KEY_TOKEN)

        // userId, accountId, logonOrgId and the token must all be non-blank. The last
        // authentication time and the expiry may be null, and whether such a session counts as
        // active is left to Session.isActive.
        if (!userId.isNullOrBlank()
            && !accountId.isNullOrBlank()
            && !logonOrgId.isNullOrBlank()
            && !token.isNullOrBlank()
        ) {
            return Session(
                storedUserName,
                userId,
                accountId,
                logonOrgId,
                lastAuthAt,
                token,
                tokenExpiresAt
            )
        }

        return null
    }

    private fun sessionLogin(username: String? = null): BaseRequest<Session> {
        // Turns the absence of an active stored session into a failed request, so callers can
        // branch through chainOptional.
        return createBlockRequest {
            getActiveSession(username)
                ?: throw NoActiveSessionException("No active session")
        }
    }

    private fun singleSignOnWebLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): BaseRequest<Session> {
        val request = object : TypeReference<AuthenticateResponse>() {}
        val singleSignOnLoginRequest = createSingleSignOnLoginRequest(singleSignOnProvider, idToken, autoCreateAccount)

        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                singleSignOnLoginRequest,
                request,
                defaultCachingOptions
            )
        ).transformOptional { authenticateResponse ->
            val creator = authenticateResponse?.data?.user ?: "-"
            Session.tryCreate(authenticateResponse, creator)
        }
    }

    private fun storePassword(password: String?) {
        // A null password clears any saved password. Note that storeSession never calls this with
        // null, so stored sessions do not erase a saved password.
        if (password == null) {
            clearPassword()
            return
        }
        encryptedDataStore?.setValue(CommunityUserApi::class.java.name, KEY_PASSWORD, password)
    }

    private fun storeSession(session: Session?, password: String?) {
        if (session == null) {
            return
        }

        // Every session field is overwritten at once. Nullable fields such as tokenExpiresAt are
        // written as null as well, so values from an older session do not survive.
        setValues(
            mapOf(
                KEY_USER_NAME to session.username,
                KEY_USER_ID to session.userId,
                KEY_ACCOUNT_ID to session.accountId,
                KEY_LOGON_ORG_ID to session.logonOrgId,
                KEY_LAST_AUTHENTICATION_AT to session.lastAuthenticationAt,
                KEY_TOKEN_EXPIRES_AT to session.tokenExpiresAt,
                KEY_TOKEN to session.token
            )
        )
        // The legacy key is cleared whenever a session is stored.
        setValue(KEY_LAST_LOGIN, null)

        password?.also(::storePassword)
    }

    /**
     * Validation errors other than authentication errors are returned to the caller; authentication
     * errors fall back to a login with the stored credentials. For authentication errors, a category
     * is logged first: missing expiry (the parsed timestamp is 0), not yet expired, or expired.
     */
    internal fun validateActiveSession(session: Session): BaseRequest<Session> {
        // A successful validation returns the session produced by validateToken and stored by
        // handleSessionUpdate, not the session passed in.
        return validateToken(session.username, session.token).chainResult {
            val error = it.exceptionOrNull()
            if (error == null) {
                return@chainResult RequestFactory.createResultRequest(it.getOrThrow())
            }

            if (error is AuthenticateApiException) {
                // The category depends on the stored expiry. Example: a parse result of 0 logs
                // "missing_tokenExpiresAt", an expiry one hour ahead logs "token_not_expired", and
                // any past expiry logs "token_expired", each prefixed with the error code.
                val expiresTimestamp = TimestampUtils.millisFromIso8601Timestamp(session.tokenExpiresAt)
                val errorType = when {
                    expiresTimestamp == 0L -> "missing_tokenExpiresAt"
                    (System.currentTimeMillis() < expiresTimestamp) -> "token_not_expired"
                    else -> "token_expired"
                }
                configuration.logger.e("oasdk_token_validation_failed", "${error.code}_$errorType")
                // For authentication errors, a fallback login with the stored credentials is returned
                val validatedSession = loadUsernameAndPassword().chainOptional { pair ->
                    if (pair == null || session.username != pair.first) {
                        return@chainOptional RequestFactory.createResultRequest(
                            MissingCredentialsException("Session validation failed and fallback login not possible due to missing credentials")
                        )
                    }

                    // logout clears the stored password, but the pair was read before that, so the
                    // following login still has the credentials and stores the password again on
                    // success.
                    val logoutRequest = logout()
                    logoutRequest.chainOptional {
                        login(pair.first, pair.second)
                    }
                }
                return@chainResult validatedSession
            }

            // Non-authentication errors, such as network failures, are returned as they are,
            // without logging out or re-logging in.
            RequestFactory.createResultRequest(error)
        }
    }

    private fun webLogin(username: String, password: String): BaseRequest<Session> {
        val request = object : TypeReference<AuthenticateResponse>() {}
        val loginRequest = createLoginRequest(username, password)

        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                loginRequest,
                request,
                defaultCachingOptions
            )
        ).transformOptional { authenticateResponse ->
            Session.tryCreate(authenticateResponse, username)
        }
    }

    private fun webLogout(token: String): BaseRequest<Unit> {
        val request = object : TypeReference<AuthenticateResponse>() {}

        return RequestFactory.createSingleResultRequest(createBaseRequest(createLogoutRequest(token), request, defaultCachingOptions))
            .chainOptional {
                // Only the response code "ok_101" counts as a successful logout. Anything else,
                // including a null response, becomes LogoutException with the response code and
                // message, which may both be null.
                if (it?.code == "ok_101") RequestFactory.createResultRequest(Unit) else {
                    RequestFactory.createResultRequest(
                        LogoutException(
                            it?.code,
                            it?.i18nMsg
                        )
                    )
                }
            }
    }

    fun handleSessionUpdate(
        username: String?,
        authenticateResponseRequest: BaseRequest<AuthenticateResponse>
    ): BaseRequest<Session> {
        // it.getOrThrow() inside the block rethrows an upstream failure, so a failed validation
        // propagates unchanged and nothing is stored.
        return authenticateResponseRequest.chainResult {
            createBlockRequest {
                val session = Session.tryCreate(it.getOrThrow(), username)
                // The session is stored with a null password, so a saved password is kept
                // unchanged. When tryCreate returns null, nothing is stored.
                if (session != null) storeSession(session, null)

                session
            }
        }
    }

    /**
     * Active means restoreSession found complete stored data for the matching user and
     * Session.isActive accepts it.
     */
    private fun getActiveSession(username: String?): Session? = restoreSession(username)?.takeIf { it.isActive() }
}

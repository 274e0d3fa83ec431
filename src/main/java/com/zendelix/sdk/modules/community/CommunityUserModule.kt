/*
 * Declares the community account and session contract. login, autoLogin, single sign-on, token
 * validation and the last prepareLogin overload return a BaseRequest of Session, while logout,
 * canAutoLogin and resendActivationEmail return a BaseRequest of Unit. Most URL getters return a
 * String directly; getProfileDeletionUrl alone returns a BaseRequest of String. getActiveSession
 * and getUserName answer synchronously and may yield null.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

public interface CommunityUserModule : BaseModule {
    public fun autoLogin(): BaseRequest<Session>
    public fun canAutoLogin(): BaseRequest<Unit>
    public fun getActiveSession(): Session?
    public fun getDirectEmailRegistrationUrl(showNavigation: Boolean, showOnboarding: Boolean): String
    public fun getDirectSingleSignOnUrl(showNavigation: Boolean, singleSignOnProvider: SingleSignOnProvider, showOnboarding: Boolean): String
    public fun getExitInterviewUrl(userToken: String): String
    public fun getLoginUrl(email: String): String
    public fun getLostPasswordUrl(showNavigation: Boolean): String
    public fun getNativeSingleSignOnUrl(showNavigation: Boolean, singleSignOnProvider: SingleSignOnProvider, idToken: String, showOnboarding: Boolean): String
    public fun getOnboardingUrl(showNavigation: Boolean, userToken: String): String
    public fun getProfileDeletionUrl(): BaseRequest<String>
    public fun getRegistrationUrl(showNavigation: Boolean, enableSingleSignOn: Boolean, nativeSingleSingOnProviders: Set<SingleSignOnProvider>?, showOnboarding: Boolean): String
    public fun getResetPasswordUrl(showNavigation: Boolean, token: String): String
    public fun getUserName(): String?
    public fun login(username: String, password: String): BaseRequest<Session>
    public fun logout(): BaseRequest<Unit>
    /**
     * The first two prepareLogin overloads return nothing. Only the overload taking a nullable
     * Session and an autoLogin flag returns a BaseRequest of Session.
     */
    public fun prepareLogin(username: String, password: String)
    public fun prepareLogin(username: String)
    public fun prepareLogin(session: Session?, autoLogin: Boolean): BaseRequest<Session>
    public fun resendActivationEmail(username: String): BaseRequest<Unit>
    public fun singleSignOnLogin(singleSignOnProvider: SingleSignOnProvider, idToken: String): BaseRequest<Session>
    public fun singleSignOnLogin(singleSignOnProvider: SingleSignOnProvider, idToken: String, autoCreateAccount: Boolean): BaseRequest<Session>
    public fun validateToken(username: String, token: String): BaseRequest<Session>
    /**
     * autoLogin is declared twice, once with no argument and once with a validateToken flag, and
     * both forms return a BaseRequest of Session.
     */
    public fun autoLogin(validateToken: Boolean): BaseRequest<Session>
}

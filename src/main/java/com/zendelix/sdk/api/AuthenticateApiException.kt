/*
 * Authentication failure exception that carries an optional code.
 */
package com.zendelix.sdk.api

open class AuthenticateApiException(val code: String?, message: String? = null) :
    CommunityUserApiException("code: $code, message: $message")

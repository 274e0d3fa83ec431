package com.zendelix.sdk.api

/** A community request failed because of the user's login or session. */
open class CommunityUserApiException @JvmOverloads constructor(message: String? = null) : ApiException(message, null, 0)

/** The session given to a request is not usable. */
class InvalidSessionException @JvmOverloads constructor(message: String? = null) : CommunityUserApiException(message)

/** No user is logged in, or the stored session has expired. */
class NoActiveSessionException @JvmOverloads constructor(message: String? = null) : CommunityUserApiException(message)

/** No stored username and password to log in with. */
class MissingCredentialsException @JvmOverloads constructor(message: String? = null) : CommunityUserApiException(message)

/** The login was refused because the account has not been activated yet. */
class AccountNotActivatedException(code: String?, message: String? = null) : AuthenticateApiException(code, message)

/** The activation e-mail could not be sent again. */
class ResendActivationEmailException(code: String?, message: String? = null) : AuthenticateApiException(code, message)

/** The logout was not confirmed by the server. */
class LogoutException(code: String?, message: String? = null) : AuthenticateApiException(code, message)

package com.zendelix.sdk.api

/**
 * A request failed at the API: the server answered with an error, or the answer could not be used.
 * [httpCode] is the HTTP status of the answer, 0 when the failure did not come from a status.
 */
open class ApiException @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null,
    val httpCode: Int = 0
) : Exception(message, cause)

/** A request completed without a result. */
open class NoResultException @JvmOverloads constructor(message: String? = null) : ApiException(message)

/** A request was asked for with a parameter the API cannot take. */
open class InvalidParameterException(message: String?) : ApiException(message)

/** A purchase could not be validated by the server. */
class ValidatePurchaseException(message: String?, cause: Throwable?) : ApiException(message, cause)

/** The request was canceled before it completed. */
class CanceledException @JvmOverloads constructor(message: String? = "Request was canceled") : Exception(message)
